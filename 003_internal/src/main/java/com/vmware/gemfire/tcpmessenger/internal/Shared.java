/*
 * Builds the common prefix of log lines: the component name and a sub-component, plus the
 * channel's local and remote addresses when a channel is given.
 */
package com.vmware.gemfire.tcpmessenger.internal;

import io.netty.channel.Channel;

import org.jetbrains.annotations.NotNull;

class Shared {

  static final String COMPONENT_DESCRIPTOR = "Asynchronous Messaging";
  private Shared() {}

  static String logHeading(@NotNull String subComponent,
                           @NotNull Channel channel){
    return String.format("%s %s (local addy: %s, remote addy: %s)", COMPONENT_DESCRIPTOR,
        subComponent, channel.localAddress(), channel.remoteAddress());
  }

  static String logHeading(@NotNull String subComponent){
    return String.format("%s %s", COMPONENT_DESCRIPTOR, subComponent);
  }
}
