package vc.bjn.catalyst.listenerservice.logging;

import java.nio.charset.StandardCharsets;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.http.HttpPacket;
import org.glassfish.grizzly.http.HttpProbe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Grizzly HTTP probe that writes the bytes the HTTP server receives and sends to an SLF4J logger
 * at TRACE. It is on when that logger is at TRACE, which {@code log.http=true} sets.
 */
public class Slf4jGrizzlyHttpWireProbe extends HttpProbe.Adapter {

    /**
     * A fixed logger name lets the wire log be set to TRACE on its own, apart from this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("org.glassfish.grizzly.http.wire");

    public static boolean isEnabled() {
        return LOGGER.isTraceEnabled();
    }

    @Override
    public void onDataReceivedEvent(Connection connection, Buffer buffer) {
        LOGGER.trace("{} << {}", connection.getPeerAddress(), toText(buffer));
    }

    @Override
    public void onDataSentEvent(Connection connection, Buffer buffer) {
        LOGGER.trace("{} >> {}", connection.getPeerAddress(), toText(buffer));
    }

    @Override
    public void onErrorEvent(Connection connection, HttpPacket packet, Throwable error) {
        // With one placeholder and the Throwable last, SLF4J logs the error with its stack trace.
        LOGGER.trace("{} !! error", connection.getPeerAddress(), error);
    }

    /**
     * ISO 8859-1 turns every byte into one char, so binary bodies never fail to decode.
     */
    private static String toText(Buffer buffer) {
        // Read without moving the buffer's position, as the HTTP filter still has to parse it.
        return buffer.toStringContent(StandardCharsets.ISO_8859_1);
    }
}
