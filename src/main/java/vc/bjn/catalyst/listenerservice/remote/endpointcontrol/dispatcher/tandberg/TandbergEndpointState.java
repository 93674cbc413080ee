package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import org.w3c.dom.Document;

/**
 * The state documents fetched from a Tandberg endpoint for one operation.
 */
public class TandbergEndpointState {
    /**
     * The {@code /Status} document; its root element tells the firmware apart.
     */
    public Document status;

    /**
     * The {@code /Configuration} document, fetched only for firmwares that keep the microphone mute
     * state there; null otherwise.
     */
    public Document configuration;
}
