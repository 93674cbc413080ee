package vc.bjn.catalyst.listenerservice.service.encryption;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * Reads passwords stored in the form {@code --encrypt-password} prints, keyed on their user name.
 */
@Service
@Profile({ Profiles.DEFAULT, Profiles.SETUP, Profiles.WEBSTOMP, Profiles.EXCHANGE_AUTODISCOVER })
public class PasswordDecryptionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordDecryptionService.class);

    private final AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();

    /**
     * Decrypts the password with the user name as key; a password that is not in the encrypted form
     * is returned unchanged.
     *
     * @throws EncryptionException if the password is encrypted but not with this user name
     */
    public String decryptPassword(String password, String username) throws EncryptionException {
        // A null or plain-text password is returned unchanged.
        if (password == null || !encrypter.isEncryptedPassword(password)) {
            // An unset or empty password gives no warning.
            if (password != null && !password.isEmpty()) {
                LOGGER.warn("Password of {} is not stored in an encrypted format!", username);
            }
            return password;
        }
        // The key is the UTF-8 bytes of the user name, so the user name must match the one used
        // when encrypting.
        return encrypter.decrypt(password, (username == null ? "" : username).getBytes(StandardCharsets.UTF_8));
    }
}
