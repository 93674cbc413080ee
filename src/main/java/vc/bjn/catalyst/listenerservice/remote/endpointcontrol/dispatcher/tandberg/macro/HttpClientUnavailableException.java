package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro;

/**
 * The endpoint has no HTTP client, so a macro that makes HTTP requests cannot work on it.
 */
public class HttpClientUnavailableException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Has only a fixed message and no cause.
	 */
	public HttpClientUnavailableException() {
		super("The endpoint has no HTTP client");
	}
}
