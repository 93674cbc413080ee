/*
 * Serializes a refresh-token request: Jackson writes refresh_token from the annotated private
 * field and a fixed grant_type from its getter.
 */
package vc.bjn.helios.security.web.auth.oauth;

import com.fasterxml.jackson.annotation.JsonProperty;

/** OAuth refresh-token grant. */
public class RefreshTokenOauthRequest {
    @JsonProperty("refresh_token")
    private String refreshToken;

    @JsonProperty("grant_type")
    public String getGrantType() {
        return "refresh_token";
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
