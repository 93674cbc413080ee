/*
 * Checks delivery rules that need no broker: that generated consumer tags and queue names fit
 * AMQP's 255-byte short strings, how close text is parsed into a forced action and its exit code,
 * and that a failing handler yields an error reply only when the command has a reply-to.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.ValueWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.data.message.command.HelloRequest;
import vc.bjn.catalyst.listenerservice.handler.Handler;
import vc.bjn.catalyst.listenerservice.listener.delivery.amqp.TenaciousConsumerManager;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

class DeliveryRulesTest {

    @Test
    void cutConsumerTagAndQueueNameStillFitAnAmqpShortString() throws Exception {
        // Starts from 300 characters; the client's ValueWriter rejects short strings over 255
        // bytes, so the writes below pass only if the generated names were cut to fit.
        String tag = AmqpConnectionParams.generateConsumerTag(this, "t".repeat(300));
        ValueWriter writer = new ValueWriter(new DataOutputStream(new ByteArrayOutputStream()));
        writer.writeShortstr(tag);
        // Starts at 255 characters, already the limit before anything generateQueueName adds.
        writer.writeShortstr(AmqpConnectionParams.generateQueueName("q".repeat(255)));
    }

    @Test
    void closeTextNamesTheForcedActionAndExitCode() {
        ConnectionShutdownReasonParser parser = new ConnectionShutdownReasonParser();
        // The text after "RESTART:" becomes the message; RESTART maps to exit code 2.
        ConnectionShutdownReason restart = parser.parseDisconnectString("CONNECTION_FORCED - RESTART: new version");
        assertEquals(ConnectionForcedType.RESTART, restart.getAction());
        assertEquals("new version", restart.getMessage());
        assertEquals(2, restart.getAction().getExitCode());
        ConnectionShutdownReason shutdown = parser.parseDisconnectString("CONNECTION_FORCED - SHUTDOWN: bye: now");
        assertEquals(ConnectionForcedType.SHUTDOWN, shutdown.getAction());
        // Only the colon after the action splits the text, so "bye: now" stays whole; SHUTDOWN
        // maps to exit code 0.
        assertEquals("bye: now", shutdown.getMessage());
        assertEquals(0, shutdown.getAction().getExitCode());
        // An unknown action, no action, a missing CONNECTION_FORCED prefix, empty text and null
        // all parse to NONE.
        for (String other : new String[] { "CONNECTION_FORCED - UPGRADE: soon", "CONNECTION_FORCED - broker forced",
                "RESTART: no prefix", "", null }) {
            assertEquals(ConnectionForcedType.NONE, parser.parseDisconnectString(other).getAction(), other);
        }
        // A connection lost without a close frame (a broken socket) has no close text and asks for no action.
        new TenaciousConsumerManager().onConnectionShutdown(new ShutdownSignalException(true, false, null, null));
    }

    @Test
    void failingCommandGetsErrorReplyAndNoReplyToGetsNone() throws Exception {
        // The handler always throws, with the message boom.
        DeliveryHandler deliveryHandler = new DeliveryHandler(new Handler<HelloRequest, Object>() {
            @Override
            public Object handle(HelloRequest command) throws Exception {
                throw new IllegalStateException("boom");
            }

            @Override
            public Class<HelloRequest> getCommandClass() {
                return HelloRequest.class;
            }
        }, new ObjectMapper());
        List<String> replies = new ArrayList<>();
        // Records each reply as queue, correlation id and body in one string.
        deliveryHandler.setReplyProvider((queue, correlationId, response) ->
                replies.add(queue + " " + correlationId + " " + new String(response, StandardCharsets.UTF_8)));

        // First delivery has reply-to "reply" and correlation id c1; the second has no reply-to.
        deliveryHandler.onDelivery("tag", "id.HelloRequest", 1, "reply", "c1", "{}".getBytes(StandardCharsets.UTF_8));
        deliveryHandler.onDelivery("tag", "id.HelloRequest", 2, null, "c2", "{}".getBytes(StandardCharsets.UTF_8));

        // Only the first delivery is answered: the one without reply-to fails the same way, but no
        // reply is sent.
        assertEquals(1, replies.size());
        // The error reply is JSON carrying the exception message under "error".
        assertEquals("reply c1 {\"error\":\"boom\"}", replies.get(0));
    }
}
