package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.VersionComparator;
import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.EndpointValidatePasscodes;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergApiClient;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergCommands;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.TandbergEndpointState;
import vc.bjn.catalyst.listenerservice.remote.http.security.CertificateUtilities;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.helios.common.marshal.XmlUtils;

/**
 * Installs Ghost Dance - the Cisco in-room passcode validation macro.
 *
 * This macro is installed only if validatePasscodes is enabled on the endpoint, otherwise it is removed.
 *
 * The macro runs a JavaScript script in the endpoint's macro runtime. If the macro runtime is not enabled ('Macros Mode'
 * is not 'On', e.g. because the endpoint software is older than CE9.2.1 or the endpoint model does not support macros),
 * the macro is not installed.
 *
 * The macro uses the endpoint's HTTP client to send join flow requests to Storm. The HTTP client is only present on
 * CE9.6.1 and above; if it is present but disabled, it is enabled.
 *
 * If a hostname whitelist is in place (i.e. the list of allowed hostnames is non-empty), Storm's hostname is added to
 * the whitelist. The root certificate authority of Storm's TLS certificate chain is added to the endpoint's trusted
 * CA list.
 */
@Component
@Profile(Profiles.DEFAULT)
public class GhostDanceMacroInstaller implements CiscoMacroInstaller {
	private static final Logger LOGGER = LoggerFactory.getLogger(GhostDanceMacroInstaller.class);

	private static final VersionComparator VERSION_COMPARATOR = new VersionComparator();

	private static final int CONFIGURATION_VERSION = 1;
	private static final String GHOST_DANCE_MACRO_TITLE = "Blue Jeans Passcode Validator";

	/**
	 * Matches regex metacharacters so a hostname like "a.b.com" becomes "a\.b\.com" for the
	 * endpoint's hostname whitelist.
	 */
	private static final Pattern REGEX_SPECIAL_CHARACTERS = Pattern.compile("[-/\\^$*+?.()|[\\\\]{}]");
	private static final String DEFAULT_API_ROOT = "https://relay.example/api/";
	private static final String GHOST_DANCE_MACRO_FILENAME = "ghostdance-1.js";
	private static final String STORM_TLS_ROOT_CA_DER_FILENAME = "DigiCertHighAssuranceEVRootCA.crt";

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private TandbergApiClient tandbergApiClient;

	@Autowired
	private TandbergCommands tandbergCommands;

	@Autowired
	private CiscoMacroLoader macroLoader;

	@Autowired
	private CertificateUtilities certificateUtilities;

	@Value("${api.uri:" + DEFAULT_API_ROOT + "}")
	private URI stormApiRoot;

	@Override
	public void installMacro(Client client, Endpoint endpoint, TandbergEndpointState endpointState, DialStyle dialStyle)
			throws ExternalSystemException {

		// Checks run in order, and each early return leaves the endpoint untouched: runtime off,
		// then passcodes disabled (uninstall), then manually deactivated, then HTTP client
		// unusable, then download failure.
		InstallationTarget target = new InstallationTarget(client, endpoint, endpointState);

		// if the macro runtime is not enabled, don't make any changes.
		if (!isMacroRuntimeEnabled(target)) {
			LOGGER.info("Macro runtime has not been enabled on endpoint {}, so not installing macro. " +
					"Set 'xconfiguration Macros Mode: On' to check passcodes when joining BJN meetings from " +
					"the Cisco touch screen. Macros may also be unavailable because the endpoint software" +
					" is older than CE9.2.1, or because the endpoint model does not support macros (e.g. SX10).",
					endpoint.getName());
			return;
		}

		// if passcode validation is not enabled, remove the Ghost Dance macro from the endpoint.
		if (endpoint.getValidatePasscodes() != EndpointValidatePasscodes.ENABLED) {
			LOGGER.info("Blue Jeans Passcode Validator Macro has not been enabled on endpoint {}. " +
					"Any installed Macros will be removed. The Macro can be enabled from the Admin UI website.",
					endpoint.getName());
			uninstallMacro(client, endpoint, endpointState);
			return;
		}

		// if the macro has been installed but manually deactivated, don't make any changes.
		ConfigurableMacro existingMacro = findExistingInstalledGhostDanceMacro(target);
		// An inactive existing macro is treated as a user choice, so it is never reactivated or
		// upgraded here.
		if (existingMacro != null && !existingMacro.isActive()) {
			LOGGER.info("Blue Jeans Passcode Validator macro has been manually deactivated on endpoint {}. " +
					"This means you want to use other macros and Push Meetings to Endpoint, but don't want " +
					"to use the Blue Jeans Passcode Validator, so not installing this macro.",
					endpoint.getName());
			return;
		}

		// check if the HTTP client is present and set it up for requests to Storm.
		// versions of CE software before 9.6.1 don't have an HTTP client.
		boolean isHttpClientAvailable = configureEndpointHttpClient(target);
		if (!isHttpClientAvailable) {
			LOGGER.warn("HttpClient is not available on endpoint {}, possibly because the endpoint software is " +
					"older than CE9.6.1." +
					" Blue Jeans Passcode Validator macro requires HttpClient to send meetings.joinflow " +
					"requests to Storm, and won't work without it, so not installing macro.",
					endpoint.getName());
			return;
		}

		DownloadedMacro macroDownloadedFromStorm;
		try {
			macroDownloadedFromStorm = macroLoader.getMacro(GHOST_DANCE_MACRO_FILENAME);
		} catch (WebApplicationException | ProcessingException | GeneratedStormClientException e) {
			LOGGER.error("Failed to download macro script from Storm, not installing Ghost Dance on {}", endpoint.getName(), e);
			return;
		}

		ConfigurableMacro macroToInstall = new ConfigurableMacro();
		macroToInstall.setActive(true);
		macroToInstall.setTitle(GHOST_DANCE_MACRO_TITLE);
		macroToInstall.setVersion(macroDownloadedFromStorm.getVersion());
		// The configuration is embedded in the macro name, so a changed dial style or API root
		// changes the name and triggers a rename in updateExistingMacro.
		macroToInstall.setConfiguration(serializeConfiguration(endpoint.getAddressStyle(), dialStyle, stormApiRoot));
		macroToInstall.setScript(macroDownloadedFromStorm.getScript());

		if (existingMacro == null) {
			LOGGER.info("Blue Jeans Passcode Validator is not already installed on {}, installing now.", endpoint.getName());
			addNewMacro(target, macroToInstall);
		} else {
			LOGGER.info("Blue Jeans Passcode Validator is already installed on {}, " +
					"ensuring macro configuration is up-to-date.", endpoint.getName());
			updateExistingMacro(target, existingMacro, macroToInstall);
		}
	}

	@Override
	public void uninstallMacro(Client client, Endpoint endpoint, TandbergEndpointState endpointState)
			throws ExternalSystemException {
		InstallationTarget target = new InstallationTarget(client, endpoint, endpointState);

		ConfigurableMacro existingMacro = findExistingInstalledGhostDanceMacro(target);
		if (existingMacro != null) {
			// Removing a script does not stop it, so the runtime is restarted afterwards.
			tandbergApiClient.sendCommand(client, endpoint, tandbergCommands.removeMacro(existingMacro.getName(), endpointState));
			tandbergApiClient.sendCommand(target.client, target.endpoint, tandbergCommands.restartMacroRuntime(target.endpointState));
		}
	}

	public ConfigurableMacro findExistingInstalledGhostDanceMacro(InstallationTarget target) throws ExternalSystemException {
		// get the list of macros installed on the endpoint. if GhostDance is installed, its name starts with
		// "Blue Jeans Passcode Validator - ", see {@link ConfigurableMacro} for details.
		Document existingMacros = tandbergApiClient.sendCommand(target.client, target.endpoint, tandbergCommands.listMacros(target.endpointState));

		// The XPath prefix must stay in step with GHOST_DANCE_MACRO_TITLE plus the " - " separator
		// in ConfigurableMacro; only the first match is used if several exist.
		List<Node> ghostDanceNode = XmlUtils.findNodesByXPath(existingMacros,
				"/Command/MacroGetResult/Macro[starts-with(Name, \"Blue Jeans Passcode Validator - \")]", false);

		if (!ghostDanceNode.isEmpty()) {
			Element ghostDanceEl = (Element) ghostDanceNode.get(0);

			ConfigurableMacro existingMacro = new ConfigurableMacro();
			// Only the exact text "True" counts as active; anything else, including "true", reads
			// as inactive.
			existingMacro.setActive("True".equals(ghostDanceEl.getElementsByTagName("Active").item(0).getTextContent()));
			// Parsing the name fills title, version and configuration; the script is not fetched,
			// so it stays null.
			existingMacro.setName(ghostDanceEl.getElementsByTagName("Name").item(0).getTextContent());

			return existingMacro;
		} else {
			return null;
		}
	}

	public boolean isMacroRuntimeEnabled(InstallationTarget target) {
		Document macroModeResponse = tandbergApiClient.fetchState(target.client, target.endpoint, "/Configuration/Macros/Mode");
		// Only the exact value 'On' counts as enabled.
		return !XmlUtils.findNodesByXPath(macroModeResponse, "/Configuration/Macros/Mode[text() = 'On']", false).isEmpty();
	}

	public boolean configureEndpointHttpClient(InstallationTarget target) throws ExternalSystemException {
		try {
			Document allowedHostnamesResponse = enableHttpClientAndGetAllowedHostnames(target);
			addAllowedHostnamesIfNecessary(target, allowedHostnamesResponse);
			// The result is false when the HTTP client is missing or when adding the root CA
			// fails; a hostname whitelist failure throws instead.
			return installTrustedRootCertificateAuthority(target);
		} catch(HttpClientUnavailableException e) {
			return false;
		}
	}

	private Document enableHttpClientAndGetAllowedHostnames(InstallationTarget target)
			throws ExternalSystemException, HttpClientUnavailableException {
		// if Http client is present / enabled, return its registered hostnames.
		Document getAllowedHostnamesRequest = tandbergCommands.getHttpClientAllowedHostnames(
				target.endpointState
		);
		Document allowedHostnamesResponse = tandbergApiClient.sendCommand(
				target.client,
				target.endpoint,
				getAllowedHostnamesRequest
		);
		// An empty response element is taken to mean the command is unknown, meaning there is no
		// HTTP client on this software.
		if (!allowedHostnamesResponse.getDocumentElement().hasChildNodes()) {
			LOGGER.info("Endpoint {} does not have HttpClient, so not installing Ghost Dance. " +
					"HttpClient is only present in CE \u2265 9.6.1.", target.endpoint.getName());
			throw new HttpClientUnavailableException();
		}

		// check Http client is enabled.
		if (!XmlUtils.findNodesByXPath(
				allowedHostnamesResponse, "/Command/HostnameListResult[@status = 'Error']/Reason[text() = 'Http use disabled']", false).isEmpty()) {
			LOGGER.info("Endpoint {} has its HttpClient disabled, enabling it so the Ghost Dance macro can make " +
					"join flow requests to Storm.",
					target.endpoint.getName());

			// enable http use, then retry the request for the list of allowed hostnames:
			tandbergApiClient.sendCommand(
					target.client,
					target.endpoint,
					tandbergCommands.setHttpClientEnabled(true, target.endpointState)
			);

			// The list is re-fetched so the whitelist check runs against the real list, not the
			// error response.
			allowedHostnamesResponse = tandbergApiClient.sendCommand(target.client, target.endpoint, getAllowedHostnamesRequest);
		}
		return allowedHostnamesResponse;
	}

	private void addAllowedHostnamesIfNecessary(InstallationTarget target, Document allowedHostnamesResponse)
			throws ExternalSystemException {
		// if hostnames are enforced, add Storm's hostname if it isn't already present:
		boolean shouldAllowStormHostname = false;
		List<Node> allowedHostnames = XmlUtils.findNodesByXPath(allowedHostnamesResponse,
				"/Command/HostnameListResult/HostName/Expression/text()", false);

		// Stored entries are compared as escaped regex text, so an entry written differently but
		// matching the same host is not recognised and a duplicate gets added.
		String allowedHostnameExpression = escapeRegExPattern(stormApiRoot.getHost());
		// An empty whitelist allows all hosts; adding Storm would start enforcement and block
		// every other host, so it is left alone.
		if (!allowedHostnames.isEmpty()) {
			// the whitelist is enforced, so check whether Storm's hostname is already allowed:
			shouldAllowStormHostname = true;
			for (Node allowedHostnameNode : allowedHostnames) {
				if (allowedHostnameNode.getTextContent().equals(allowedHostnameExpression)) {
					LOGGER.debug("The desired hostname {} is already allowed on {}, there is no need to allow it again.",
							stormApiRoot.getHost(), target.endpoint.getName());
					shouldAllowStormHostname = false;
					break;
				}
			}
		} else {
			// hostname restriction isn't being enforced, so don't modify the whitelist.
			shouldAllowStormHostname = false;
			LOGGER.debug("All hostnames are allowed for HttpClient requests from {} because the whitelist is empty, not whitelisting Storm.",
					target.endpoint.getName());
		}

		if (shouldAllowStormHostname) {
			LOGGER.info("Adding Storm hostname pattern \"{}\" to HttpClient whitelist on endpoint {} because the " +
					"whitelist was non-empty and therefore being enforced.", allowedHostnameExpression,
					target.endpoint.getName());

			tandbergApiClient.sendCommand(
					target.client,
					target.endpoint,
					tandbergCommands.addHttpClientAllowedHostname(allowedHostnameExpression, target.endpointState));
		}
	}

	private boolean installTrustedRootCertificateAuthority(InstallationTarget target)
			throws ExternalSystemException {
		// Fetch the list of trusted root certificate authorities. Bail out before installing the root CA certificate
		// if it is already present:
		Document trustedRootCertificateAuthorities = tandbergApiClient.sendCommand(
				target.client,
				target.endpoint,
				tandbergCommands.listTrustedRootCertificateAuthorities(target.endpointState));

		try {
			// convert the DER file contents into a hex-encoded SHA1 fingerprint as well as a PEM format certificate:
			byte[] rootAuthorityBytes = Resources.toByteArray(
					Resources.getResource(STORM_TLS_ROOT_CA_DER_FILENAME));

			byte[] rootAuthorityFingerprintSha1Bytes = certificateUtilities.calculateCertificateFingerprint(rootAuthorityBytes);
			// Lowercase hex with no separators, for example "0a1b...", must match the endpoint's
			// Fingerprint text exactly, or the CA is added again on every run.
			String rootAuthorityFingerprintSha1String = BaseEncoding.base16().lowerCase().encode(rootAuthorityFingerprintSha1Bytes);
			// Parsed before the presence check, so an unreadable resource fails even when the CA
			// is already installed.
			X509Certificate rootAuthorityCertificate = certificateUtilities.readCertificate(rootAuthorityBytes);

			// check if the presented certificate fingerprint is already present in the list of trusted root CAs,
			// bailing out early if no change needs to be made:
			if (!XmlUtils.findNodesByXPath(
					trustedRootCertificateAuthorities,
					"/Command/CAShowResult/Details[Fingerprint = '"
							+ rootAuthorityFingerprintSha1String
							+ "']", false
			).isEmpty()) {
				return true;
			}

			// if we are here, Storm's root certificate authority is not in the list of trusted
			// root certificate authorities. add it via the API:
			String rootAuthorityCertificatePem = certificateUtilities.convertCertificateToPem(rootAuthorityCertificate);
			LOGGER.info(
					"Adding root certificate authority of Storm servers' certificate chains to trusted CA list on " +
							"endpoint {}, since this list is empty by default.",
					target.endpoint.getName()
			);
			Document response = tandbergApiClient.sendCommand(
					target.client,
					target.endpoint,
					tandbergCommands.addTrustedRootCertificateAuthority(
							rootAuthorityCertificatePem, target.endpointState)
			);
			List<Node> errorReasons = XmlUtils.findNodesByXPath(response, "/Command/CAAddResult[@status='Error']/Reason", false);
			// Only the first error reason is logged; a response with no Error status counts as
			// success.
			if (!errorReasons.isEmpty()) {
				LOGGER.error(
						"Failed to install root CA certificate on endpoint {} due to error \"{}\". This means " +
								"the endpoint would fail to make TLS connections to Storm with the " +
								"error message \"SSL peer certificate or SSH remote key was not OK\"",
						target.endpoint.getName(),
						errorReasons.get(0).getTextContent());

				return false;
			}
			return true;
		} catch (IOException | CertificateException e) {
			LOGGER.error(
					"Failed to read root CA certificate from DER file {} in listenerservice.jar while adding " +
							"Storm TLS server's trusted CA to endpoint {}, which would fail to make " +
							"TLS connections to Storm with the error message \"SSL peer certificate " +
							"or SSH remote key was not OK\"",
					STORM_TLS_ROOT_CA_DER_FILENAME,
					target.endpoint.getName(),
					e
			);
			return false;
		}
	}

	/**
	 * Order matters: the script must exist before it can be activated, and the restart makes the
	 * runtime load it.
	 */
	public void addNewMacro(InstallationTarget target, ConfigurableMacro newMacro) throws ExternalSystemException {
		// install the new macro's script, set it to active, and kick the runtime to execute it:
		tandbergApiClient.sendCommand(
				target.client,
				target.endpoint,
				tandbergCommands.createOrUpdateMacroScript(
						newMacro.getName(), newMacro.getScript(), target.endpointState)
		);

		tandbergApiClient.sendCommand(
				target.client,
				target.endpoint,
				tandbergCommands.setMacroActive(
						newMacro.getName(), true, target.endpointState)
		);

		tandbergApiClient.sendCommand(
				target.client,
				target.endpoint,
				tandbergCommands.restartMacroRuntime(target.endpointState)
		);

		LOGGER.info("Ghost Dance installed and activated on {}.", target.endpoint.getName());
	}

	public void updateExistingMacro(
			InstallationTarget target, ConfigurableMacro existingMacro, ConfigurableMacro newMacro)
			throws ExternalSystemException {
		// A rename happens whenever the configuration changed, even with the same script version.
		if (!StringUtils.equals(existingMacro.getName(), newMacro.getName())) {
			// name mismatch - rename the existing macro to match the new macro's name:
			tandbergApiClient.sendCommand(target.client, target.endpoint, tandbergCommands.setMacroName(existingMacro.getName(), newMacro.getName(), target.endpointState));
		}
		
		// Only a strictly newer downloaded version replaces the script; an equal or older one
		// leaves the script and runtime alone.
		int versionComparison = VERSION_COMPARATOR.compare(existingMacro.getVersion(), newMacro.getVersion());
		if (versionComparison < 0) {
			LOGGER.info(
					"Macro script is out-of-date on {}, upgrading from {} to {} and restarting runtime",
					target.endpoint.getName(), existingMacro.getVersion(), newMacro.getVersion());
			tandbergApiClient.sendCommand(
					target.client,
					target.endpoint,
					tandbergCommands.createOrUpdateMacroScript(
							newMacro.getName(), newMacro.getScript(), target.endpointState)
			);

			// restart macro runtime to pick up new code.
			tandbergApiClient.sendCommand(
					target.client,
					target.endpoint, tandbergCommands.restartMacroRuntime(target.endpointState)
			);
		} else {
			LOGGER.debug("Macro script is already up-to-date on {}, not upgrading from {} and not restarting runtime.",
					target.endpoint.getName(), existingMacro.getVersion());
		}
	}

	protected String serializeConfiguration(AddressStyle addressStyle, DialStyle dialStyle, URI apiRoot) {
		List<Object> configurationData = new ArrayList<>();
		configurationData.add(CONFIGURATION_VERSION);
		// Any address style other than IP_ADDRESS becomes "H".
		configurationData.add(addressStyle == AddressStyle.IP_ADDRESS ? "I" : "H");
		configurationData.add(compressDialStyleFormat(dialStyle.getFormatWithPasscode()));
		configurationData.add(compressDialStyleFormat(dialStyle.getFormatWithoutPasscode()));
		// The default root is sent as "Z" to keep the name short; a URI differing only by a
		// trailing slash does not match. Example output: [1,"H","A","a","Z"].
		configurationData.add(URI.create(DEFAULT_API_ROOT).equals(apiRoot) ? "Z" : apiRoot.toString());

		try {
			return objectMapper.writeValueAsString(configurationData);
		} catch (JsonProcessingException e) {
			// shouldn't ever happen...
			throw new RuntimeException(e);
		}
	}

	/**
	 * Compress Blue Jeans' built-in dialstyles to a single character.
	 * Converts {meetingid} to {m}, {passcode} to {p}, {host} to {h}
	 *
	 * @param dialStyleFormat the format to be compressed. If this isn't a BJN-builtin dialstyle,
	 *                        perform tokenized string replacement
	 */
	private static String compressDialStyleFormat(String dialStyleFormat) {
		// Built-in formats shrink to one letter, upper case for the format with a passcode and
		// lower case for the one without; matching is exact string equality.
		if (dialStyleFormat.equals(BuiltInDialStyles.ANNEX_O.dialStyle.getFormatWithPasscode())) {
			return "A";
		} else if (dialStyleFormat.equals(BuiltInDialStyles.ANNEX_O.dialStyle.getFormatWithoutPasscode())) {
			return "a";
		} else if (dialStyleFormat.equals(BuiltInDialStyles.IP_PLUS.dialStyle.getFormatWithPasscode())) {
			return "I";
		} else if (dialStyleFormat.equals(BuiltInDialStyles.IP_PLUS.dialStyle.getFormatWithoutPasscode())) {
			return "i";
		} else {
			// Custom formats only get their tokens shortened, for example
			// "{meetingid}.{passcode}@{host}" becomes "{m}.{p}@{h}".
			return dialStyleFormat
					.replaceAll("\\{meetingid\\}", "{m}")
					.replaceAll("\\{passcode\\}", "{p}")
					.replaceAll("\\{host\\}", "{h}");
		}
	}

	private static final String escapeRegExPattern(String pattern) {
		// "$0" is the whole match, so each metacharacter gets a single backslash in front of it.
		return REGEX_SPECIAL_CHARACTERS.matcher(pattern).replaceAll("\\\\$0");
	}

	/**
	 * Groups the three values every endpoint call needs; it is built per call and not shared.
	 */
	private static final class InstallationTarget {
		public Client client;
		public Endpoint endpoint;
		public TandbergEndpointState endpointState;

		public InstallationTarget(Client client, Endpoint endpoint, TandbergEndpointState endpointState) {
			this.client = client;
			this.endpoint = endpoint;
			this.endpointState = endpointState;
		}
	}
}
