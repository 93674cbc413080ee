package vc.bjn.catalyst.listenerservice.service.authentication;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.listenerservice.config.HttpListenerSettings;
import vc.bjn.catalyst.listenerservice.config.HttpServerConfig;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.remote.http.handlers.HttpHandlerBean;

/**
 * Receives the OAuth redirect on the local code-receiver listener (127.0.0.1:49374) and prints the
 * authorization code it carries.
 */
@Service
@Profile(Profiles.CODE_RECEIVE)
public class AuthCodeReceiverService extends HttpHandlerBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthCodeReceiverService.class);

    private static final String CODE_PARAMETER = "code";

    private static final String RECEIVED_PAGE = "<!DOCTYPE html>\n<html><head><title>Listener Service</title></head>"
            + "<body><p>The authorization code was received. You may close this window.</p></body></html>\n";

    /**
     * Can be completed only once. The first code wins, and later requests get the page but change
     * nothing.
     */
    private final CompletableFuture<String> code = new CompletableFuture<>();

    @Autowired
    private HttpListenerSettings codeReceiverSettings;

    // Looked up only when waiting starts: the HTTP server is built with this handler, so it cannot
    // be injected into it.
    @Autowired
    private ObjectProvider<HttpServerConfig> httpServerConfig;

    @Override
    public String getMapping() {
        // The handler serves every path on the code-receiver listener.
        return "/";
    }

    @Override
    public void service(Request request, Response response) throws Exception {
        String receivedCode = request.getParameter(CODE_PARAMETER);
        // hasText rejects null, empty and whitespace-only values. The future stays incomplete, so
        // the waiter keeps waiting.
        if (!StringUtils.hasText(receivedCode)) {
            LOGGER.debug("Request {} carries no {}", request.getRequestURI(), CODE_PARAMETER);
            response.sendError(400, "Missing " + CODE_PARAMETER);
            return;
        }
        response.setContentType("text/html; charset=UTF-8");
        Writer writer = response.getWriter();
        writer.write(RECEIVED_PAGE);
        // The page is sent before the waiter is woken up, as the process ends right after that.
        response.finish();
        code.complete(receivedCode);
    }

    /**
     * Waits until a request with a code arrives and prints the code on its own line.
     *
     * @throws IOException when the code-receiver port could not be opened
     */
    public void waitForCode() throws IOException {
        int port = codeReceiverSettings.getPort();
        // Fails at once instead of waiting forever on a port that never opened.
        if (!httpServerConfig.getObject().getSuccessfulListeningPorts().contains(port)) {
            throw new IOException("Not listening on port " + port);
        }
        LOGGER.info("Waiting for an authorization code on http://{}:{}{}", codeReceiverSettings.getHost(), port,
                getMapping());
        String receivedCode;
        try {
            // Blocks with no timeout until a code arrives.
            receivedCode = code.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for the code", e);
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        }
        // The code alone goes to standard output, apart from the log output.
        System.out.println(receivedCode);
    }
}
