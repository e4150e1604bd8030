/*
 * Makes TLS sockets that accept only server certificates chaining to the CAs in the given key
 * store, not those the system trusts. The constructor builds trust managers from that store, sets
 * up a TLS context with them and keeps its socket factory; every method then hands over to that
 * factory unchanged.
 */
package com.vallenex.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A socket factory for servers whose certificates chain to the CAs of a key store (the old
 * self-signed back-office certificates) instead of the system's.
 */
public class UrlSslCertificateFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public UrlSslCertificateFactory(KeyStore trusted) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with the key store is what limits the trusted CAs to that store's
        // certificates.
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered; null for the random source leaves
        // the platform default.
        context.init(null, tmf.getTrustManagers(), null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Suites come from the TLS context built above, so this factory offers the same ones the
        // delegate does.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; with autoClose the underlying socket closes
        // with it.
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
