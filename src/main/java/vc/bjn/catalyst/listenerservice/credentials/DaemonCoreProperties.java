package vc.bjn.catalyst.listenerservice.credentials;

/**
 * What CredentialsManagerImpl keeps in its credentials file: the encrypted tokens and the access token's
 * expiry in UTC milliseconds.
 */
public class DaemonCoreProperties {
    private String accessToken;
    private String refreshToken;
    /**
     * Stays 0 when never set, which lies before any current time in milliseconds.
     */
    private long expirationTimeMillis;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpirationTimeMillis() {
        return expirationTimeMillis;
    }

    public void setExpirationTimeMillis(long expirationTimeMillis) {
        this.expirationTimeMillis = expirationTimeMillis;
    }
}
