/*
 * Collects SSL settings through chained setters, each of which stores its argument and returns
 * this builder, then hands out an SslConfiguration view over those settings. The returned
 * configuration is an anonymous inner class that reads the builder's fields on each call instead
 * of copying them, so the builder and every configuration it has created share one state.
 */
package com.vmware.gemfire.tcpmessenger.internal.ssl;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * An implementation of the builder for the {@link SslConfiguration} interface.
 */
public class SslConfigurationBuilderImpl implements SslConfigurationBuilder {
    /**
     * Unset fields keep Java defaults: booleans are false, and managers and lists are null, so a
     * builder with no setters called yields a configuration that reports the same values as
     * SslDisabledConfiguration.
     */
    private boolean enabled;
    private KeyManager keyManager;
    private TrustManager trustManager;
    private List<String> ciphers;
    private List<String> serverProtocols;
    private List<String> clientProtocols;
    private boolean requireAuth;
    private boolean doEndPointIdentification;

    @Override
    public SslConfigurationBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public SslConfigurationBuilder setDoEndPointIdentification(boolean doEndPointIdentification) {
        this.doEndPointIdentification = doEndPointIdentification;
        return this;
    }

    @Override
    public SslConfigurationBuilder setKeyManager(KeyManager keyManager) {
        this.keyManager = keyManager;
        return this;
    }

    @Override
    public SslConfigurationBuilder setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
        return this;
    }

    @Override
    public SslConfigurationBuilder setCiphers(List<String> ciphers) {
        // Stores the list reference itself, so later changes to the caller's list show up in
        // getCiphers.
        this.ciphers = ciphers;
        return this;
    }

    @Override
    public SslConfigurationBuilder setServerProtocols(List<String> serverProtocols) {
        this.serverProtocols = serverProtocols;
        return this;
    }

    @Override
    public SslConfigurationBuilder setClientProtocols(List<String> clientProtocols) {
        this.clientProtocols = clientProtocols;
        return this;
    }

    @Override
    public SslConfigurationBuilder setRequireAuth(boolean requireAuth) {
        this.requireAuth = requireAuth;
        return this;
    }

    /**
     * Setter calls made after this returns still change what the returned configuration reports,
     * because each getter reads the current field; for example, calling setEnabled(false) after
     * creation makes isEnabled return false.
     */
    @Override
    public SslConfiguration createSslConfiguration() {
        return new SslConfiguration() {
            @Override
            public boolean isEnabled() {
                return enabled;
            }

            @Override
            public KeyManager getKeyManager() {
                return keyManager;
            }

            @Override
            public TrustManager getTrustManager() {
                return trustManager;
            }

            @Override
            public List<String> getCiphers() {
                return ciphers;
            }

            @Override
            public List<String> getServerProtocols() {
                return serverProtocols;
            }

            @Override
            public List<String> getClientProtocols() {
                return clientProtocols;
            }

            @Override
            public boolean isRequireAuth() {
                return requireAuth;
            }

            @Override
            public boolean doEndPointIdentification() {
                return doEndPointIdentification;
            }
        };
    }
}
