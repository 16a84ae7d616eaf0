/*
 * Wraps an SSLSocketFactory so that every socket it creates gets a fixed set of enabled protocols.
 * Each createSocket overload forwards to the delegate and passes the result through enable, while
 * the cipher-suite queries go straight to the delegate. The protocol array is copied once at
 * construction, so later changes to the caller's array do not reach sockets made afterwards.
 */
package com.torrotix.commons.httpcomponentsutil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL socket factory that hands every call to another one and enables the given
 * protocols on each socket it makes.
 */
public class FlexibleSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    private final String[] protocols;

    public FlexibleSSLSocketFactory(SSLSocketFactory delegate, String[] protocols) {
        this.delegate = delegate;
        // Cloning keeps the caller's array apart from the one applied to each socket; a null array
        // fails here with a NullPointerException.
        this.protocols = protocols.clone();
    }

    private Socket enable(Socket socket) {
        // Only SSLSocket instances are changed; any other socket the delegate returns comes back
        // as it is.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket gets its protocols before any connect or handshake can take place
        // on it.
        return enable(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers over an existing socket s, and autoClose is passed to the delegate
        // unchanged.
        return enable(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return enable(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return enable(delegate.createSocket(address, port, localAddress, localPort));
    }
}
