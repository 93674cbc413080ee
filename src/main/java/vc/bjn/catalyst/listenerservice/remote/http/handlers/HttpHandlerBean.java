package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import org.glassfish.grizzly.http.server.HttpHandler;

/**
 * A Grizzly {@code HttpHandler} that HttpServerConfig registers on the HTTPS listener under the URL
 * pattern it names.
 */
public abstract class HttpHandlerBean extends HttpHandler {

    /**
     * @return the URL pattern this handler serves, e.g. {@code /EWS/Exchange.asmx}
     */
    public abstract String getMapping();
}
