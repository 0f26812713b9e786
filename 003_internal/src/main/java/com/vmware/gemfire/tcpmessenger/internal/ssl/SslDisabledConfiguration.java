/*
 * Reports SSL as off: every getter returns false or null, so callers get no key or trust manager,
 * ciphers or protocols.
 */
package com.vmware.gemfire.tcpmessenger.internal.ssl;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * An {@link SslConfiguration} that implements disabled SSL.
 */
public class SslDisabledConfiguration implements SslConfiguration {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public KeyManager getKeyManager() {
        // Returns null rather than a manager, so callers need to check isEnabled before using this
        // or the other reference values.
        return null;
    }

    @Override
    public TrustManager getTrustManager() {
        return null;
    }

    @Override
    public List<String> getCiphers() {
        return null;
    }

    @Override
    public List<String> getServerProtocols() {
        return null;
    }

    @Override
    public List<String> getClientProtocols() {
        return null;
    }

    @Override
    public boolean isRequireAuth() {
        return false;
    }

    @Override
    public boolean doEndPointIdentification() {
        return false;
    }
}
