package vc.bjn.catalyst.listenerservice.service.encryption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * Creates the RSA key pair of the listener service: the private key stays in a local file, the public
 * key goes to the caller.
 */
@Service
@Profile(Profiles.KEYPAIR)
public class RSAKeyPairService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RSAKeyPairService.class);

    private static final String ALGORITHM = "RSA";
    /**
     * The RSA modulus length in bits.
     */
    private static final int KEY_SIZE = 2048;

    /**
     * Generates a new key pair and writes its private key (PKCS#8, DER) to the given file, which must
     * not exist yet.
     *
     * @param privateKeyFile where the private key is written
     * @return the public key, X.509 encoded
     * @throws java.nio.file.FileAlreadyExistsException when the file already exists; nothing is written
     * @throws InvalidKeyException when this Java installation cannot use a key of this strength
     * @throws NoSuchAlgorithmException when this Java installation has no RSA
     * @throws IOException when the file cannot be written
     */
    public byte[] createKeyPair(File privateKeyFile) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
        generator.initialize(KEY_SIZE);
        // A fresh pair on every call. If the write below fails, the pair is dropped and nothing is
        // returned.
        KeyPair keyPair = generator.generateKeyPair();
        // CREATE_NEW fails with FileAlreadyExistsException, so an existing key is never overwritten.
        Files.write(privateKeyFile.toPath(), keyPair.getPrivate().getEncoded(), StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE);
        LOGGER.info("Wrote private key to {}", privateKeyFile.getAbsolutePath());
        // The public key is returned only after its private half has been stored. It is
        // DER-encoded SubjectPublicKeyInfo.
        return keyPair.getPublic().getEncoded();
    }
}
