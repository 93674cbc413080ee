package vc.bjn.catalyst.data.entity;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;

/**
 * Why the server side closed the connection: the forced action and the message that came with it.
 */
public class ConnectionShutdownReason {
    /**
     * Both fields are final and set only here. Either may be null, and toString prints it as
     * "null".
     */
    private final ConnectionForcedType action;
    private final String message;

    public ConnectionShutdownReason(ConnectionForcedType action, String message) {
        this.action = action;
        this.message = message;
    }

    public ConnectionForcedType getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ConnectionShutdownReason[action=" + action + ", message=" + message + "]";
    }
}
