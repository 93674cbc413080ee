/*
 * Holds a macro's title, version, configuration text and script, and packs the first three into
 * the macro name so they can be read back from the name alone. getName joins them with " - " and
 * Base64-encodes the configuration; setName splits such a name back into the fields.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

import com.fasterxml.jackson.core.Base64Variant;
import com.fasterxml.jackson.core.Base64Variants;

import java.nio.charset.StandardCharsets;

@SuppressWarnings("WeakerAccess")
public class ConfigurableMacro extends Macro {

	private static final Base64Variant BASE64 = Base64Variants.MODIFIED_FOR_URL;
	private static final String NAME_SEPARATOR = " - ";

	private String title;
	private String version;
	private String configuration;
	private String script;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String contents) {
		this.script = contents;
	}

	@Override
	public String getName() {
		StringBuilder nameBuilder = new StringBuilder();
		nameBuilder.append(getTitle());
		nameBuilder.append(NAME_SEPARATOR);
		nameBuilder.append(getVersion());
		nameBuilder.append(NAME_SEPARATOR);
		nameBuilder.append(BASE64.encode(getConfiguration().getBytes(StandardCharsets.UTF_8)));
		// Every dot becomes an underscore here, so version 1.4.0 appears as 1_4_0.
		return nameBuilder.toString().replaceAll("[^a-zA-Z 0-9-_]","_");
	}

	@Override
	public void setName(String name) {
		String[] split = name.split(NAME_SEPARATOR);
		setTitle(split[0]);
		// Turns those underscores back into dots; a name with fewer than three parts makes this
		// line throw.
		setVersion(split[1].replaceAll("_", "."));
		setConfiguration(new String(BASE64.decode(split[2]), StandardCharsets.UTF_8));
	}
}
