package vc.bjn.catalyst.listenerservice.service.systemproxycheck;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * Finds the proxy that Java's system proxy selector picks for the API server. The default selector
 * honours the https.proxyHost/https.proxyPort properties and, with java.net.useSystemProxies, the
 * proxy settings of the operating system.
 */
@Service
@Profile(Profiles.PROXYCHECK)
public class SystemProxyCheckService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemProxyCheckService.class);

    @Value("${api.uri:https://relay.example/api/}")
    private URI apiUri;

    /**
     * @return the HTTP proxy for the API server, or null when it is reached directly
     */
    public ProxyInfo getSystemProxyInfo() {
        ProxySelector proxySelector = ProxySelector.getDefault();
        // The default selector can be null once it has been cleared with setDefault(null).
        if (proxySelector == null) {
            return null;
        }
        // The https scheme of the API URI decides which proxy settings the selector applies.
        List<Proxy> proxies = proxySelector.select(apiUri);
        // The first usable proxy in the selector's order wins.
        for (Proxy proxy : proxies) {
            // Only an HTTP proxy with an address can be used; DIRECT means no proxy and SOCKS is not
            // supported by the relay connections.
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                ProxyInfo proxyInfo = new ProxyInfo();
                proxyInfo.setProxyRelay(true);
                proxyInfo.setProxyUri(URI.create("http://" + address.getHostString() + ":" + address.getPort()));
                LOGGER.debug("System proxy for {} is {}", apiUri, proxyInfo.getProxyUri());
                return proxyInfo;
            }
        }
        LOGGER.debug("No system proxy for {}", apiUri);
        // Also returned when the selector offers only DIRECT or SOCKS entries.
        return null;
    }
}
