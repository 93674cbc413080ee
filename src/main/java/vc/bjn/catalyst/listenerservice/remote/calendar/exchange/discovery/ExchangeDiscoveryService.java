/*
 * Finds a user's EWS address by Exchange POX autodiscover and checks it with a single GetFolder
 * request for the calendar. Both public methods build a fresh authenticated client through
 * createClient, send XML through post, and close the client in a finally block. post turns every
 * transport, status and parse failure into ExchangeDiscoveryException; this lets
 * autodiscoverSoapUri log the failure and go on to the next host, while testExchangeClient passes
 * it on. The password may arrive encrypted and is decrypted before any request is sent.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.inject.Provider;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.wizard.model.ExchangeInfo;
import vc.bjn.helios.spring.config.HttpClientConfig;

/**
 * Finds a user's Exchange Web Services address by autodiscover (POX), and tests a connection to it
 * with one EWS request on the user's calendar.
 */
@Service
@Profile(Profiles.EXCHANGE_AUTODISCOVER)
public class ExchangeDiscoveryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeDiscoveryService.class);

    /**
     * String.format puts the username in place of %s as the EMailAddress; the response schema
     * asked for is the one whose answers carry EwsUrl elements.
     */
    private static final String AUTODISCOVER_REQUEST =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/requestschema/2006\">"
            + "<Request><EMailAddress>%s</EMailAddress>"
            + "<AcceptableResponseSchema>http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a"
            + "</AcceptableResponseSchema></Request></Autodiscover>";

    /**
     * IdOnly asks for only the folder id, so the answer stays small; the request just shows that
     * the address and credentials can reach the calendar.
     */
    private static final String GET_CALENDAR_FOLDER_REQUEST =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
            + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"
            + "<soap:Header><t:RequestServerVersion Version=\"Exchange2010_SP2\"/></soap:Header>"
            + "<soap:Body><m:GetFolder><m:FolderShape><t:BaseShape>IdOnly</t:BaseShape></m:FolderShape>"
            + "<m:FolderIds><t:DistinguishedFolderId Id=\"calendar\"/></m:FolderIds></m:GetFolder></soap:Body>"
            + "</soap:Envelope>";

    /**
     * Each call takes its own client from the provider and closes it when done.
     */
    @Autowired
    @Qualifier("httpClient")
    private Provider<Client> httpClientProvider;

    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    /**
     * Asks {@code https://<mail domain>/autodiscover/autodiscover.xml}, then
     * {@code https://autodiscover.<mail domain>/autodiscover/autodiscover.xml}, for the user's EWS address.
     *
     * @param username the user's e-mail address
     * @param password the password, plain or in the {@code --encrypt-password} form keyed on username
     * @param domain the logon domain, or null
     * @throws ListenerServiceException.ExchangeDiscoveryException if no server answers with an EWS address
     * @throws EncryptionException if the password is encrypted but not for this user
     */
    public ExchangeDiscoveryResult autodiscoverSoapUri(String username, String password, String domain)
            throws ListenerServiceException.ExchangeDiscoveryException, EncryptionException {
        String mailDomain = username.substring(username.indexOf('@') + 1);
        String request = String.format(AUTODISCOVER_REQUEST, username);
        // Built before any request, so an EncryptionException from decryption reaches the caller
        // without a network call.
        Client client = createClient(username, password, domain);
        try {
            // The first host whose answer has an EwsUrl wins, and the second host is asked only if
            // the first fails or has none.
            for (String host : new String[] { mailDomain, "autodiscover." + mailDomain }) {
                URI autodiscoverUri = URI.create("https://" + host + "/autodiscover/autodiscover.xml");
                try {
                    NodeList ewsUrls = post(client, autodiscoverUri, request)
                            .getElementsByTagNameNS("*", "EwsUrl");
                    if (ewsUrls.getLength() > 0) {
                        // The first EwsUrl in any namespace is used; a text that is not a valid
                        // URI makes URI.create throw IllegalArgumentException, which is caught
                        // below so the next host is tried.
                        return new ExchangeDiscoveryResult(URI.create(ewsUrls.item(0).getTextContent().trim()));
                    }
                    LOGGER.debug("No EWS address in the autodiscover answer of {}", autodiscoverUri);
                } catch (ListenerServiceException.ExchangeDiscoveryException | IllegalArgumentException e) {
                    // Failures are logged at debug level only, and the loop moves on to the next
                    // host.
                    LOGGER.debug("Autodiscover failed at {}", autodiscoverUri, e);
                }
            }
        } finally {
            // Runs on both the return and the fall-through, so the client is closed on every path.
            client.close();
        }
        // Reached only after both hosts failed or gave no EwsUrl.
        throw new ListenerServiceException.ExchangeDiscoveryException("Unable to autodiscover Exchange server for " + username);
    }

    /**
     * Reads the user's calendar folder from the EWS address.
     *
     * @throws ListenerServiceException.ExchangeDiscoveryException unless the server answers with the folder
     */
    public void testExchangeClient(String username, String password, String domain, URI soapUri)
            throws ListenerServiceException.ExchangeDiscoveryException {
        Client client;
        try {
            // Wraps the decryption failure, so callers of this method handle only
            // ExchangeDiscoveryException.
            client = createClient(username, password, domain);
        } catch (EncryptionException e) {
            throw new ListenerServiceException.ExchangeDiscoveryException("Unable to decrypt the Exchange password", e);
        }
        try {
            NodeList messages = post(client, soapUri, GET_CALENDAR_FOLDER_REQUEST)
                    .getElementsByTagNameNS("*", "GetFolderResponseMessage");
            // Success needs a GetFolderResponseMessage whose first occurrence has ResponseClass
            // "Success"; a missing element or any other value fails.
            if (messages.getLength() == 0
                    || !"Success".equals(((Element) messages.item(0)).getAttribute("ResponseClass"))) {
                throw new ListenerServiceException.ExchangeDiscoveryException("Exchange server at " + soapUri
                        + " did not return the calendar folder");
            }
        } finally {
            client.close();
        }
    }

    /** A client that sends the user's credentials, the password decrypted if it is encrypted. */
    private Client createClient(String username, String password, String domain) throws EncryptionException {
        // Decryption is keyed on the username, matching how the password was encrypted.
        String plainPassword = passwordDecryptionService.decryptPassword(password, username);
        Client client = httpClientProvider.get();
        // Only the Office 365 host is always verified; other unspecified hosts are not.
        HttpClientConfig.getTrustVerifier(client)
                .configureVerifyUnspecifiedHosts(false)
                .configureVerifyAlways(ExchangeInfo.ServiceVersion.OFFICE365.getDefaultServiceUri().getHost());
        client.register(HttpAuthenticationFeature.basic(domain == null ? username : domain + "\\" + username, plainPassword));
        return client;
    }

    /** Posts the XML text and returns the XML answer of a 200 response. */
    private static Document post(Client client, URI uri, String xml)
            throws ListenerServiceException.ExchangeDiscoveryException {
        // try-with-resources closes the response after the body has been parsed.
        try (Response response = client.target(uri).request(MediaType.TEXT_XML_TYPE)
                .post(Entity.entity(xml, MediaType.TEXT_XML_TYPE.withCharset("utf-8")))) {
            // Only exactly 200 is accepted; any other status, including other 2xx codes, becomes
            // an exception.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new ListenerServiceException.ExchangeDiscoveryException(uri + " answered " + response.getStatus());
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS("*", ...) to match elements
            // by local name whatever prefix the server uses.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(response.readEntity(InputStream.class));
        } catch (ProcessingException | IOException | SAXException | ParserConfigurationException e) {
            // Folding every failure into one exception type lets the autodiscover loop catch it
            // and try the next host.
            throw new ListenerServiceException.ExchangeDiscoveryException(uri + " could not be reached or read", e);
        }
    }
}
