/*
 * Builds a Netty TLS handler from an SslConfiguration and appends it to a channel pipeline, for
 * the client or the server side. addSSLifEnabled picks the builder, protocols, ciphers and
 * client-auth mode, then may wrap the built context so each new SSLEngine gets endpoint
 * identification and SNI; isIpAddress decides whether the peer string may be sent as an SNI name.
 * Because the handler is added with addLast, inbound handlers added after this call see decrypted
 * bytes.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import com.vmware.gemfire.tcpmessenger.internal.ssl.SslConfiguration;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.DelegatingSslContext;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.KeyManagerFactoryWrapper;
import io.netty.handler.ssl.util.TrustManagerFactoryWrapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.commons.validator.routines.InetAddressValidator;

public class SSLUtils {

  /**
   * Returns without changes when sslConfig is null or disabled. The peer address is used for host,
   * port, endpoint checks and SNI only on the client side and only when it is an
   * InetSocketAddress.
   */
  static void addSSLifEnabled(final ChannelPipeline channelPipeline,
                              final SslConfiguration sslConfig, final Channel ch,
                              final boolean isClient, final SocketAddress remoteHostNameForEndPointIdentification) {

    if (sslConfig == null || !sslConfig.isEnabled()) {
      return;
    }

    // Both sides need a key manager: the server presents its certificate from it, and the client
    // uses it for its own key material.
    if (sslConfig.getKeyManager() == null) {
      throw new IllegalStateException(
          "Cannot start Asynchronous Messenger as no key manager is configured. "
              + "Please ensure that the GemFire property 'ssl-keystore' is set.");
    }

    SslContext sslContext;
    try {
      final KeyManagerFactoryWrapper keyManagerWrapper =
          new KeyManagerFactoryWrapper(sslConfig.getKeyManager());
      // Left null when no trust manager is configured, in which case Netty uses the JDK default
      // trust managers.
      TrustManagerFactoryWrapper trustManagerWrapper = null;
      if (sslConfig.getTrustManager() != null) {
        trustManagerWrapper = new TrustManagerFactoryWrapper(sslConfig.getTrustManager());
      }

      final SslContextBuilder sslContextBuilder;
      if (isClient) {
        sslContextBuilder = SslContextBuilder.forClient()
            .keyManager(keyManagerWrapper);

        // Protocol and cipher lists are applied only when non-empty; otherwise the provider
        // defaults stay in effect.
        if (sslConfig.getClientProtocols() != null && !sslConfig.getClientProtocols().isEmpty()) {
          sslContextBuilder.protocols(sslConfig.getClientProtocols());
        }
      } else {
        sslContextBuilder = SslContextBuilder.forServer(keyManagerWrapper);
        if (sslConfig.getServerProtocols() != null && !sslConfig.getServerProtocols().isEmpty()) {
          sslContextBuilder.protocols(sslConfig.getServerProtocols());
        }

        // Without this, the builder keeps its default of not requesting a client certificate.
        if (sslConfig.isRequireAuth()) {
          sslContextBuilder.clientAuth(ClientAuth.REQUIRE);
        }
      }
      sslContextBuilder.trustManager(trustManagerWrapper);
      if (sslConfig.getCiphers() != null && !sslConfig.getCiphers().isEmpty()) {
        sslContextBuilder.ciphers(sslConfig.getCiphers());
      }

      // The context is built first and then wrapped, so initEngine's settings are applied on top
      // of what the builder produced.
      if (sslConfig.doEndPointIdentification()) {
        sslContext = getSslContextWithEndPointVerificationSetting(sslContextBuilder.build(),
            remoteHostNameForEndPointIdentification, isClient);
      } else {
        sslContext = sslContextBuilder.build();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

    // A client with a socket address passes host and port so the engine is created knowing its
    // peer; otherwise the handler has no peer information, as on the server.
    if (isClient && remoteHostNameForEndPointIdentification instanceof InetSocketAddress) {
      channelPipeline.addLast(
          sslContext.newHandler(ch.alloc(),
              ((InetSocketAddress) remoteHostNameForEndPointIdentification).getHostName(),
              ((InetSocketAddress) remoteHostNameForEndPointIdentification).getPort()));
    } else {
      channelPipeline.addLast(sslContext.newHandler(ch.alloc()));
    }
  }

  /**
   * Wraps the delegate so every engine it creates is adjusted; servers only get client mode off
   * and session creation on.
   */
  private static SslContext getSslContextWithEndPointVerificationSetting(final SslContext sslCont,
                                                                         final SocketAddress serverSocketAddress, final boolean isClient) {

    return new DelegatingSslContext(sslCont) {
      @Override
      protected void initEngine(final SSLEngine engine) {
        final SSLParameters sslParameters = engine.getSSLParameters();
        if (isClient && serverSocketAddress != null
            && serverSocketAddress instanceof InetSocketAddress) {
          // Makes the handshake verify the server certificate against the peer's host name.
          sslParameters.setEndpointIdentificationAlgorithm("HTTPS");

          try {
            // getHostString does no reverse lookup and keeps an IP literal as written, which
            // isIpAddress then tests.
            final String hostNameForEndpointIdentification =
                ((InetSocketAddress) serverSocketAddress).getHostString();

            // SNI is only set for host names, not for IP addresses.
            if (!isIpAddress(hostNameForEndpointIdentification)) {
              // Create SNIHostName using the host name and pass-in.
              final List<SNIServerName> sniServerNames = new ArrayList<>();
              // SNIHostName throws on a malformed name; the catch below logs it and engine setup
              // continues without SNI.
              sniServerNames.add(new SNIHostName(hostNameForEndpointIdentification));
              sslParameters.setServerNames(sniServerNames);
            }
          } catch (Exception exception) {
            ProtocolDefinition.logger.warn(
                "No server names were added to SSL parameters in the TCP client "
                    + "for endpoint identification",
                exception);
          }
        } else if (isClient) {
          ProtocolDefinition.logger
              .warn("No server name were added to SSL parameters in client for endpoint "
                  + "identification.");
        }

        // setSSLParameters comes last because getSSLParameters returned a copy, so the changes
        // above only take effect here.
        engine.setUseClientMode(isClient);
        engine.setEnableSessionCreation(true);
        engine.setSSLParameters(sslParameters);
      }
    };
  }

  /**
   * Example: "[::1]" fails the first check, the pattern strips the brackets to "::1", which passes
   * isValidInet6Address, so the result is true; "db-node-1" returns false.
   */
  private static boolean isIpAddress(final String hostNameForEndpointIdentification) {
    final Pattern BRACKETED_PATTERN = Pattern.compile("\\[(.*)\\]");

    final InetAddressValidator validator = InetAddressValidator.getInstance();

    if (validator.isValid(hostNameForEndpointIdentification)) {
      return true;
    }

    // remove brackets for IPV6
    final Matcher matcher = BRACKETED_PATTERN.matcher(hostNameForEndpointIdentification);
    if (matcher.matches()) {
      return validator.isValidInet6Address(matcher.group(1));
    }

    return false;
  }
}
