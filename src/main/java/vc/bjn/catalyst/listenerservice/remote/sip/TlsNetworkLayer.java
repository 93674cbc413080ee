package vc.bjn.catalyst.listenerservice.remote.sip;

import gov.nist.core.net.NetworkLayer;
import gov.nist.javax.sip.MergedSystemProperties;
import gov.nist.javax.sip.SipStackImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * JAIN SIP network layer whose TLS sockets come from the {@code SSLContext} given in the stack
 * properties under {@link #SSL_CONTEXT_PROPERTY}. Plain sockets are made as JAIN SIP's default
 * network layer makes them. The stack creates it by class name
 * ({@code gov.nist.javax.sip.NETWORK_LAYER}) and then calls {@link #setSipStack(SipStackImpl)}.
 */
public class TlsNetworkLayer implements NetworkLayer {

    /** The stack property holding the {@code SSLContext} object. */
    public static final String SSL_CONTEXT_PROPERTY = TlsNetworkLayer.class.getName() + ":sslContext";

    /**
     * Both factories are null until setSipStack runs, so TLS sockets can only be made after the
     * stack has called it.
     */
    private SSLServerSocketFactory sslServerSocketFactory;

    private SSLSocketFactory sslSocketFactory;

    @Override
    public void setSipStack(final SipStackImpl sipStack) {
        // Read as a raw object because the value is an SSLContext, not a string.
        final Object sslContext = getStackProperties(sipStack).get(SSL_CONTEXT_PROPERTY);
        // Also rejects a missing property.
        if (!(sslContext instanceof SSLContext)) {
            throw new IllegalArgumentException("Stack property " + SSL_CONTEXT_PROPERTY + " holds no SSLContext");
        }
        this.sslServerSocketFactory = ((SSLContext) sslContext).getServerSocketFactory();
        this.sslSocketFactory = ((SSLContext) sslContext).getSocketFactory();
    }

    /**
     * The properties the stack was created with. The stack keeps them wrapped in a
     * {@code MergedSystemProperties}, whose {@code get} reads them back through
     * {@code getProperty}, which yields only strings; so the wrapped properties are read directly.
     */
    private static Properties getStackProperties(final SipStackImpl sipStack) {
        final Properties properties = sipStack.getConfigurationProperties();
        // Properties that are not wrapped are returned as they are.
        if (!(properties instanceof MergedSystemProperties)) {
            return properties;
        }
        try {
            // Reads the private field "parent" by reflection. If the field is missing or cannot be
            // opened, setting up the stack fails with IllegalStateException.
            final Field parent = MergedSystemProperties.class.getDeclaredField("parent");
            parent.setAccessible(true);
            return (Properties) parent.get(properties);
        }
        catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read the SIP stack properties", e);
        }
    }

    @Override
    public ServerSocket createServerSocket(final int port, final int backlog, final InetAddress bindAddress) throws IOException {
        // Plain TCP sockets do not use the SSLContext.
        return new ServerSocket(port, backlog, bindAddress);
    }

    @Override
    public SSLServerSocket createSSLServerSocket(final int port, final int backlog, final InetAddress bindAddress) throws IOException {
        return (SSLServerSocket) this.sslServerSocketFactory.createServerSocket(port, backlog, bindAddress);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port) throws IOException {
        return new Socket(address, port);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress myAddress) throws IOException {
        // Local port 0 lets the operating system pick one.
        return createSocket(address, port, myAddress, 0);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress myAddress, final int myPort)
            throws IOException {
        // With neither the local address nor the port given, the operating system chooses both.
        if (myAddress == null && myPort == 0) {
            return new Socket(address, port);
        }
        final Socket socket = new Socket();
        // The local address must be bound before connecting. A null address with a non-zero port
        // binds that port on all local addresses.
        socket.bind(new InetSocketAddress(myAddress, myPort));
        socket.connect(new InetSocketAddress(address, port));
        return socket;
    }

    @Override
    public SSLSocket createSSLSocket(final InetAddress address, final int port) throws IOException {
        return (SSLSocket) this.sslSocketFactory.createSocket(address, port);
    }

    @Override
    public SSLSocket createSSLSocket(final InetAddress address, final int port, final InetAddress myAddress) throws IOException {
        // Without a local address, the operating system picks one and a local port.
        if (myAddress == null) {
            return createSSLSocket(address, port);
        }
        return (SSLSocket) this.sslSocketFactory.createSocket(address, port, myAddress, 0);
    }

    @Override
    public DatagramSocket createDatagramSocket() throws SocketException {
        return new DatagramSocket();
    }

    @Override
    public DatagramSocket createDatagramSocket(final int port, final InetAddress bindAddress) throws SocketException {
        // A null bind address listens on all local addresses.
        return bindAddress == null ? new DatagramSocket(port) : new DatagramSocket(port, bindAddress);
    }
}
