package org.glassfish.jersey.client;

import javax.ws.rs.client.Client;

/**
 * A JAX-RS client usable in try-with-resources. (The project's own type, kept in Jersey's client package.)
 */
public interface AutoCloseableClient extends Client, AutoCloseable {

    /** Closes the client; unlike {@link AutoCloseable#close()} it throws no checked exception. */
    @Override
    void close();
}
