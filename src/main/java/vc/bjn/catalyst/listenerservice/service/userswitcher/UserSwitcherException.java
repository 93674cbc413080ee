package vc.bjn.catalyst.listenerservice.service.userswitcher;

/**
 * Thrown when a user or group cannot be looked up, or the process cannot switch to it.
 */
public class UserSwitcherException extends Exception {

    /**
     * Fixed so that the serialized form stays compatible when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public UserSwitcherException(String message) {
        super(message);
    }
}
