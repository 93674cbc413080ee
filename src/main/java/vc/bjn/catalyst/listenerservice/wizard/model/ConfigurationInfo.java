package vc.bjn.catalyst.listenerservice.wizard.model;

/**
 * The settings the setup wizard asks for: the enterprise user name, its password (as entered,
 * in plain text), the listener service ID and the transport.
 */
public class ConfigurationInfo {
    /**
     * All fields stay null until the wizard sets them; SetupWizard.start needs the user name set
     * before it can encrypt the password.
     */
    private String username;
    /**
     * Plain text; only the written file holds it encrypted.
     */
    private String password;
    private String listenerServiceId;
    private String transport;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getListenerServiceId() {
        return listenerServiceId;
    }

    public void setListenerServiceId(String listenerServiceId) {
        this.listenerServiceId = listenerServiceId;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }
}
