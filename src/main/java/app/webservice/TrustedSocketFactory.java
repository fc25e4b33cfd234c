/*
 * Wraps one SSLSocketFactory built in the constructor and passes each overridden method straight
 * to it, so every trust decision comes from the trust managers set up there.
 */
package app.webservice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The socket factory WebServiceClient sets on HTTPS connections: TLS that trusts the certificate
 * authorities of the platform's trust store (the project holds no certificate of its own). When it
 * cannot be built, WebServiceClient logs the error and keeps the connection's default factory.
 */
public class TrustedSocketFactory extends SSLSocketFactory {

    /**
     * The delegate that every override below calls.
     */
    private final SSLSocketFactory factory;

    public TrustedSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException,
            CertificateException, IOException {
        // AndroidCAStore is the platform keystore of system and user-installed CA certificates; it
        // must be loaded before use, and load(null, null) reads no stream.
        KeyStore trusted = KeyStore.getInstance("AndroidCAStore");
        trusted.load(null, null);
        // Trust managers of the platform's default algorithm, fed only from that store.
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // With null key managers the client offers no certificate of its own; a null SecureRandom
        // uses the default source.
        context.init(null, trustManagers.getTrustManagers(), null);
        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The layered form wraps an already connected plain socket in TLS; with autoClose true,
        // closing the TLS socket also closes the one beneath it.
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
