/*
 * Holds the token response that Jackson reads from JSON. Unknown members are skipped, and the
 * annotated private fields are filled directly because the class has no setters.
 */
package vc.bjn.helios.security.web.auth.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The API server's answer to an OAuth grant; expires_in is in seconds. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OauthResponse {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("refresh_token")
    private String refreshToken;
    /**
     * A Long, so an absent expires_in stays null rather than 0.
     */
    @JsonProperty("expires_in")
    private Long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }
}
