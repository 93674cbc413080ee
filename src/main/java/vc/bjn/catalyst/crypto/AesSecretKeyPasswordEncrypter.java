package vc.bjn.catalyst.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts (passwords, tokens) with AES in GCM mode. The AES key is the SHA-256 digest of
 * the given key bytes; the result is {@code {AES}} followed by the Base64 of a random nonce and the
 * cipher text with its tag, so decrypting with another key fails instead of giving garbage.
 */
public class AesSecretKeyPasswordEncrypter {

    private static final String PREFIX = "{AES}";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A new random 12-byte nonce is made for every call, so the same text encrypted twice gives
     * different results.
     */
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    public String encrypt(String text, byte[] key) throws EncryptionException {
        if (text == null) {
            // Null is refused. Empty text is allowed and encrypts to exactly the 28-byte minimum.
            throw new EncryptionException("Nothing to encrypt");
        }
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, nonce));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is the nonce, then the cipher text with its 16-byte tag appended. For
            // "abc": 12 + 3 + 16 = 31 bytes, which is 44 Base64 characters, or 49 with the prefix.
            byte[] result = new byte[NONCE_LENGTH + sealed.length];
            System.arraycopy(nonce, 0, result, 0, NONCE_LENGTH);
            System.arraycopy(sealed, 0, result, NONCE_LENGTH, sealed.length);
            return PREFIX + Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Encryption failed", e);
        }
    }

    public String decrypt(String text, byte[] key) throws EncryptionException {
        byte[] data = decode(text);
        if (data == null) {
            throw new EncryptionException("Not an encrypted text");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The nonce is read back from the first 12 bytes. A wrong key or changed byte fails
            // the tag check with a GeneralSecurityException.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
            byte[] plain = cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Decryption failed: wrong key or damaged text", e);
        }
    }

    /** True for text in the form {@link #encrypt} gives, false for plain text. */
    public boolean isEncryptedPassword(String text) {
        // This checks the form only, not the key. True does not mean decrypt will succeed.
        return decode(text) != null;
    }

    private static byte[] decode(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return null;
        }
        try {
            // Whitespace around the Base64 is tolerated. Malformed Base64 means plain text, not an
            // error.
            byte[] data = Base64.getDecoder().decode(text.substring(PREFIX.length()).trim());
            // Less than 28 bytes (nonce plus tag) cannot come from encrypt, so such text counts as
            // plain.
            return data.length >= NONCE_LENGTH + TAG_BITS / 8 ? data : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static SecretKeySpec secretKey(byte[] key) throws GeneralSecurityException {
        if (key == null) {
            throw new GeneralSecurityException("No key");
        }
        // A key of any length is hashed to 32 bytes, which makes it an AES-256 key.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }
}
