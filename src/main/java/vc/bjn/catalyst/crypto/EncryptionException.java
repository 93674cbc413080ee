package vc.bjn.catalyst.crypto;

/**
 * A password or token could not be encrypted or decrypted (wrong key, damaged text). Unchecked, so that
 * bean factory methods such as the proxy set-up of the HTTP clients can pass it on to the context start.
 */
public class EncryptionException extends RuntimeException {

    /**
     * For failures with no underlying exception, such as null input.
     */
    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
