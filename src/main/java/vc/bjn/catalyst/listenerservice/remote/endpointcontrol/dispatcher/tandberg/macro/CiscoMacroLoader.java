package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;

/**
 * Downloads macro scripts from the API server ({@code GET {api.uri}macros/{file name}}).
 */
@Component
@Profile(Profiles.DEFAULT)
public class CiscoMacroLoader {

	/**
	 * Supplies the API server's base target; the macro path is resolved against it.
	 */
	@Autowired
	private StormClient stormClient;

	/**
	 * Downloads the macro with the given file name.
	 *
	 * @throws javax.ws.rs.WebApplicationException when the server answers with an error
	 * @throws javax.ws.rs.ProcessingException     when the server cannot be reached or the answer read
	 */
	public DownloadedMacro getMacro(String fileName) throws GeneratedStormClientException {
		// The file name is appended as is; a slash in it adds path segments.
		return stormClient.target()
				.path("macros/" + fileName)
				.request(MediaType.APPLICATION_JSON_TYPE)
				.get(DownloadedMacro.class);
	}
}
