package vc.bjn.catalyst.listenerservice.remote.http.security;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * Reads X.509 certificates and writes their fingerprints and PEM text.
 */
@Component
@Profile(Profiles.DEFAULT)
public class CertificateUtilities {

    private static final String PEM_BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String PEM_END = "-----END CERTIFICATE-----";

    /**
     * Returns the SHA-1 digest of the certificate's DER bytes.
     */
    public byte[] calculateCertificateFingerprint(byte[] derCertificate) {
        try {
            // A new MessageDigest per call, so concurrent callers share no digest state. The
            // result is always 20 bytes.
            return MessageDigest.getInstance("SHA-1").digest(derCertificate);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-1
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a DER-encoded X.509 certificate.
     */
    public X509Certificate readCertificate(byte[] derCertificate) throws CertificateException {
        // The cast holds for an X.509 factory. Malformed bytes give a CertificateException.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(derCertificate));
    }

    /**
     * Writes the certificate as PEM text, Base64 in lines of 64 characters.
     */
    public String convertCertificateToPem(X509Certificate certificate) throws CertificateEncodingException {
        // The MIME encoder puts no separator after the last line, so the newline before PEM_END is
        // added by hand. For example, 1000 DER bytes become 1336 characters in 21 lines, the last
        // one 56 long.
        String base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(certificate.getEncoded());
        return PEM_BEGIN + "\n" + base64 + "\n" + PEM_END + "\n";
    }
}
