package com.vmware.gemfire.tcpmessenger.internal.ssl;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * An interface containing the configuration settings for SSL.
 */
public interface SslConfiguration {
    /**
     * Return if SSL is enabled or not.
     */
    boolean isEnabled();

    /**
     * Return the key manager to use when verifying this containers identity.
     */
    KeyManager getKeyManager();

    /**
     * Return the trust manager to use when determining whether to trust other peers.
     */
    TrustManager getTrustManager();

    /**
     * Return the set of ciphers to support.
     */
    List<String> getCiphers();

    /**
     * Return the set of protocols that the server side will support.
     */
    List<String> getServerProtocols();

    /**
     * Return the set of protocols that the client side will support.
     */
    List<String> getClientProtocols();

    /**
     * Return if peer certificate authentication is required.
     */
    boolean isRequireAuth();

    /**
     * Does the connection require an endpoint identity match.  This check occurs by verifying that
     * the hostname specified to establish a connection is rejected if the peer certificate does
     * not match the hostname.
     */
    boolean doEndPointIdentification();
}
