package vc.bjn.helios.security.web.auth.jwt;

/** A bearer token for the API server and the broker, with its expiry in UTC milliseconds. */
public class JwtAccessToken {
    private String token;
    /**
     * An absolute instant in UTC milliseconds since the epoch, not a lifetime. It reads 0 until
     * set.
     */
    private long expirationTimeMillis;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpirationTimeMillis() {
        return expirationTimeMillis;
    }

    public void setExpirationTimeMillis(long expirationTimeMillis) {
        this.expirationTimeMillis = expirationTimeMillis;
    }
}
