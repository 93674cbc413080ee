package vc.bjn.catalyst.listenerservice.service.systemproxycheck;

import java.net.URI;

/** The proxy to reach the API server through, in the terms of the proxy.relay and proxy.uri settings. */
public class ProxyInfo {
    /**
     * SystemProxyCheckService sets this true only together with proxyUri. Otherwise it is false
     * and proxyUri is null.
     */
    private boolean proxyRelay;
    private URI proxyUri;

    public boolean isProxyRelay() {
        return proxyRelay;
    }

    public void setProxyRelay(boolean proxyRelay) {
        this.proxyRelay = proxyRelay;
    }

    public URI getProxyUri() {
        return proxyUri;
    }

    public void setProxyUri(URI proxyUri) {
        this.proxyUri = proxyUri;
    }
}
