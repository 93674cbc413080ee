package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

/**
 * A macro on an endpoint: its name and whether it is active.
 */
public class Macro {

	private String name;
	/**
	 * False until set, and name is null until set.
	 */
	private boolean active;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
