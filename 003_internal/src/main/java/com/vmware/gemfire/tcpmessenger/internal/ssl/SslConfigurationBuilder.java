package com.vmware.gemfire.tcpmessenger.internal.ssl;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * A builder for creating {@link SslConfiguration}s.
 */
public interface SslConfigurationBuilder {
    /**
     * Sets if the SSL is enabled or not.
     */
    SslConfigurationBuilder setEnabled(boolean enabled);

    /**
     * Sets if the connection should require an endpoint identity match.  This check occurs by
     * verifying that the hostname specified to establish a connection is rejected if the peer
     * certificate does not match the hostname.
     */
    SslConfigurationBuilder setDoEndPointIdentification(boolean doEndPointIdentification);

    /**
     * Sets the key manager to use when verifying this containers identity.
     */
    SslConfigurationBuilder setKeyManager(KeyManager keyManager);

    /**
     * Sets the trust manager to use when determining whether to trust other peers.
     */
    SslConfigurationBuilder setTrustManager(TrustManager trustManager);

    /**
     * Sets the set of ciphers to support.
     */
    SslConfigurationBuilder setCiphers(List<String> ciphers);

    /**
     * Sets the set of protocols that the server side will support.
     */
    SslConfigurationBuilder setServerProtocols(List<String> serverProtocols);

    /**
     * Sets the set of protocols that the client side will support.
     */
    SslConfigurationBuilder setClientProtocols(List<String> clientProtocols);

    /**
     * Sets if peer certificate authentication is required.
     */
    SslConfigurationBuilder setRequireAuth(boolean requireAuth);

    /**
     * Creates an {@link SslConfiguration} reflecting the state of this builder.
     */
    SslConfiguration createSslConfiguration();

    /**
     * Returns a new builder for creating {@link SslConfiguration}.
     */
    static SslConfigurationBuilder newSslConfigurationBuilder() {
        // Each call returns a fresh builder with every field at its Java default. That means SSL
        // disabled, no key or trust manager, null cipher and protocol lists, and authentication
        // and endpoint identification off. Setters return the same builder, so calls can be
        // chained. Nothing is validated before createSslConfiguration.
        return new SslConfigurationBuilderImpl();
    }
}
