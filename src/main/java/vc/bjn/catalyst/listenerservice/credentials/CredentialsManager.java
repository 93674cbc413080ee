package vc.bjn.catalyst.listenerservice.credentials;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;

/** The credentials the listener service uses towards the API server and the message broker. */
public interface CredentialsManager {

    JwtAccessToken getJwt();

    boolean hasJwt();

    String getMessagingUsername();

    /**
     * Throws EncryptionException when the stored password cannot be decrypted;
     * WebStompSessionHolder passes it on as it is.
     */
    String getMessagingPassword() throws EncryptionException;

    String getApiUsername();

    String getApiPassword() throws EncryptionException;
}
