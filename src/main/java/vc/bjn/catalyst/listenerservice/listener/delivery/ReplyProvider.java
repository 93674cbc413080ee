package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.io.IOException;

/**
 * Sends the reply to a command back over the transport the command arrived on.
 */
public interface ReplyProvider {

    /**
     * @param queueName the request's reply-to, used as the routing key on the listener exchange
     * @param correlationId the request's correlation id
     * @param response the JSON body of the reply
     */
    void reply(String queueName, String correlationId, byte[] response) throws IOException;
}
