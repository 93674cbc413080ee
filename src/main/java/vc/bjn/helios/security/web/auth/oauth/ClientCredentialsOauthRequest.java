/*
 * Serializes an OAuth client-credentials request to JSON: Jackson writes client_id and scope from
 * the annotated private fields, and grant_type from the getter.
 */
package vc.bjn.helios.security.web.auth.oauth;

import com.fasterxml.jackson.annotation.JsonProperty;

/** OAuth client-credentials grant; the client's secret travels as HTTP basic auth. */
public class ClientCredentialsOauthRequest {
    @JsonProperty("client_id")
    private String clientId;
    @JsonProperty("scope")
    private String scope;

    /**
     * This has no backing field, so grant_type is always client_credentials.
     */
    @JsonProperty("grant_type")
    public String getGrantType() {
        return "client_credentials";
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
