/*
 * Checks that the host product's version utility lists the Redis extension among its component
 * versions. It then checks the extension's name, version and version detail, and that all three
 * appear in the host's full version text.
 */
package com.vmware.gemfire.redis.internal.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.StreamSupport;

import org.apache.geode.internal.util.ProductVersionUtil;
import org.apache.geode.internal.version.ComponentVersion;
import org.junit.jupiter.api.Test;

class RedisExtensionVersionTest {

  @Test
  void hostFindsTheComponentVersionThroughServiceLoader() {
    // Searches every listed component version; orElseThrow fails the test if no
    // RedisExtensionVersion is listed.
    ComponentVersion found = StreamSupport
        .stream(ProductVersionUtil.getComponentVersions().spliterator(), false)
        .filter(v -> v instanceof RedisExtensionVersion)
        .findFirst().orElseThrow();

    assertEquals("VMware GemFire for Redis Apps", found.getName());
    assertEquals("1.0.0", found.getVersion());
    assertEquals("1.0.0", found.getDetails().get("GemFire-For-Redis-Apps-Version"));

    String fullVersion = ProductVersionUtil.getFullVersion();
    assertTrue(fullVersion.contains("VMware GemFire for Redis Apps"), fullVersion);
    // The detail entry appears in the full text as "key: value".
    assertTrue(fullVersion.contains("GemFire-For-Redis-Apps-Version: 1.0.0"), fullVersion);
  }
}
