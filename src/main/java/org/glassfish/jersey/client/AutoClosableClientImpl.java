package org.glassfish.jersey.client;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.UriBuilder;

/**
 * An AutoCloseableClient delegating to the given client; closing it closes that client. (The project's
 * own type, kept in Jersey's client package.)
 */
public class AutoClosableClientImpl implements AutoCloseableClient {

    /**
     * The wrapped client. Every call is passed to it, and close() closes it, so this wrapper owns
     * the client from construction on.
     */
    private final Client delegate;

    /**
     * Nothing checks for null. A null delegate fails only at the first call made through the
     * wrapper.
     */
    public AutoClosableClientImpl(Client delegate) {
        this.delegate = delegate;
    }

    @Override
    public void close() {
        // Passed on unchanged. Whether a second close does anything is up to the delegate.
        delegate.close();
    }

    @Override
    public WebTarget target(String uri) {
        return delegate.target(uri);
    }

    @Override
    public WebTarget target(URI uri) {
        return delegate.target(uri);
    }

    @Override
    public WebTarget target(UriBuilder uriBuilder) {
        return delegate.target(uriBuilder);
    }

    @Override
    public WebTarget target(Link link) {
        return delegate.target(link);
    }

    @Override
    public Invocation.Builder invocation(Link link) {
        return delegate.invocation(link);
    }

    @Override
    public SSLContext getSslContext() {
        return delegate.getSslContext();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    public Configuration getConfiguration() {
        return delegate.getConfiguration();
    }

    /**
     * Each configuration method returns this wrapper, not the delegate's own result. That way
     * chained calls keep the AutoCloseableClient type and stay usable in try-with-resources.
     */
    @Override
    public AutoCloseableClient property(String name, Object value) {
        delegate.property(name, value);
        return this;
    }

    @Override
    public AutoCloseableClient register(Class<?> componentClass) {
        delegate.register(componentClass);
        return this;
    }

    @Override
    public AutoCloseableClient register(Class<?> componentClass, int priority) {
        delegate.register(componentClass, priority);
        return this;
    }

    @Override
    public AutoCloseableClient register(Class<?> componentClass, Class<?>... contracts) {
        delegate.register(componentClass, contracts);
        return this;
    }

    @Override
    public AutoCloseableClient register(Class<?> componentClass, Map<Class<?>, Integer> contracts) {
        delegate.register(componentClass, contracts);
        return this;
    }

    @Override
    public AutoCloseableClient register(Object component) {
        delegate.register(component);
        return this;
    }

    @Override
    public AutoCloseableClient register(Object component, int priority) {
        delegate.register(component, priority);
        return this;
    }

    @Override
    public AutoCloseableClient register(Object component, Class<?>... contracts) {
        delegate.register(component, contracts);
        return this;
    }

    @Override
    public AutoCloseableClient register(Object component, Map<Class<?>, Integer> contracts) {
        delegate.register(component, contracts);
        return this;
    }
}
