package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A macro script as the API server serves it, with its version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DownloadedMacro {

	/**
	 * Both fields stay null when the JSON lacks them; unknown JSON fields are ignored.
	 */
	private String version;
	private String script;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
