package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * Reads the close text the broker sends when the server side force-closes the connection, which
 * has the form {@code CONNECTION_FORCED - <ACTION>: <message>}.
 */
@Component
@Profile({ Profiles.AMQP, Profiles.WEBSTOMP })
public class ConnectionShutdownReasonParser {
    // find() lets text come before the prefix, DOTALL lets the message span lines, and the space
    // after the colon is optional.
    private static final Pattern FORCED = Pattern.compile("CONNECTION_FORCED - ([A-Za-z_]+): ?(.*)", Pattern.DOTALL);

    /**
     * @param disconnectString the close text, may be null
     * @return the named action with its message; any text that does not name a
     *         {@link ConnectionForcedType} gives {@link ConnectionForcedType#NONE} with the whole text
     */
    public ConnectionShutdownReason parseDisconnectString(String disconnectString) {
        if (disconnectString != null) {
            Matcher matcher = FORCED.matcher(disconnectString);
            if (matcher.find()) {
                for (ConnectionForcedType type : ConnectionForcedType.values()) {
                    // The comparison is exact and case-sensitive: "CONNECTION_FORCED - foo: bye"
                    // names nothing unless a constant is spelled "foo".
                    if (type.name().equals(matcher.group(1))) {
                        return new ConnectionShutdownReason(type, matcher.group(2));
                    }
                }
            }
        }
        // A null input gives NONE with a null message.
        return new ConnectionShutdownReason(ConnectionForcedType.NONE, disconnectString);
    }
}
