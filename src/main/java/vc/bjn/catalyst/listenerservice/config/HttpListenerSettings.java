package vc.bjn.catalyst.listenerservice.config;

/** One network listener of the HTTP server: its name, address, port and whether it speaks TLS. */
public class HttpListenerSettings {
    private String name;
    private String host;
    /**
     * Stays 0 when never set.
     */
    private int port;
    /**
     * Stays false when never set, which means plain HTTP.
     */
    private boolean secure;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
