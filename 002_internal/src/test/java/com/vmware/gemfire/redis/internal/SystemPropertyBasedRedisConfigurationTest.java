/*
 * Checks how the configuration reads system properties whose names start with PREFIX. It covers
 * parsing set values, defaults for unset ones, the keyspace-event letter codes and validation.
 * Validation covers ranges, an address bound to this machine, the pairing of policy with eviction
 * percent, and the ordering of deny-commands against eviction percent. A configuration is read
 * when it is built, so each test sets its properties before calling configuration().
 * clearProperties removes them afterward so values do not leak into the next test.
 */
package com.vmware.gemfire.redis.internal;

import static com.vmware.gemfire.redis.internal.SystemPropertyBasedRedisConfiguration.PREFIX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.gemfire.redis.internal.eventing.KeyspaceEventCategory;
import com.vmware.gemfire.redis.internal.eventing.KeyspaceEventConfiguration;
import com.vmware.gemfire.redis.internal.eviction.RedisMaxMemoryPolicy;

import java.util.EnumSet;
import java.util.Properties;

import org.apache.geode.distributed.internal.DistributionConfigImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SystemPropertyBasedRedisConfigurationTest {

  /**
   * Removes every property under PREFIX, including any a failed test left behind.
   */
  @AfterEach
  void clearProperties() {
    System.getProperties().stringPropertyNames().stream()
        .filter(name -> name.startsWith(PREFIX))
        .forEach(System::clearProperty);
  }

  /**
   * Passes an empty distribution config, so only the system properties set by the test supply
   * values.
   */
  private static SystemPropertyBasedRedisConfiguration configuration() {
    return new SystemPropertyBasedRedisConfiguration(new DistributionConfigImpl(new Properties()));
  }

  @Test
  void readsTheSettingsFromSystemProperties() {
    // Upper-case "TRUE" still enables the service, so the boolean is read case-insensitively.
    System.setProperty(PREFIX + "enabled", "TRUE");
    System.setProperty(PREFIX + "port", "6380");
    System.setProperty(PREFIX + "bind-address", "127.0.0.1");
    System.setProperty(PREFIX + "maxmemory-policy", "volatile-ttl");
    System.setProperty(PREFIX + "maxmemory-eviction-percent", "70");
    System.setProperty(PREFIX + "maxmemory-deny-commands-percent", "70");
    // "K" turns on keyspace events, "A" adds every category except key miss, and "m" adds key
    // miss, giving all categories with keyevent events off.
    System.setProperty(PREFIX + "notify-keyspace-events", "KAm");
    System.setProperty(PREFIX + "hll-sparse-max-bytes", "12000");

    SystemPropertyBasedRedisConfiguration config = configuration();

    assertTrue(config.isEnabled());
    assertEquals(6380, config.getPort());
    assertEquals("127.0.0.1", config.getBindAddress());
    assertEquals(RedisMaxMemoryPolicy.VOLATILE_TTL, config.getMaxMemoryPolicy());
    assertEquals(70f, config.getMaxMemoryEvictionPercent());
    assertEquals(70f, config.getMaxMemoryDenyCommandsPercent());
    // With a non-noeviction policy and a non-zero eviction percent, eviction is enabled. An equal
    // deny-commands percent of 70 is accepted here.
    assertTrue(config.isEvictionEnabled());
    KeyspaceEventConfiguration events = config.getKeyspaceEventConfig();
    assertTrue(events.shouldNotifyKeyspaceEvents());
    assertFalse(events.shouldNotifyKeyeventEvents());
    assertEquals(EnumSet.allOf(KeyspaceEventCategory.class), events.getCategories());
    assertEquals(12000, config.getHllSparseMaxBytes());
  }

  @Test
  void unsetPropertiesGetTheDefaults() {
    SystemPropertyBasedRedisConfiguration config = configuration();

    // With nothing set, each getter returns its default.
    assertFalse(config.isEnabled());
    assertEquals(6379, config.getPort());
    assertEquals("0.0.0.0", config.getBindAddress());
    assertEquals(1, config.getRedundantCopies());
    assertEquals(128, config.getRegionBuckets());
    assertEquals("default", config.getUsername());
    assertTrue(config.isRegionConfigDefault());
    assertEquals("GEMFIRE_FOR_REDIS", config.getRegionName());
    assertEquals(RedisMaxMemoryPolicy.NOEVICTION, config.getMaxMemoryPolicy());
    // An eviction percent of 0 pairs with the noeviction default, so isEvictionEnabled is false.
    assertEquals(0f, config.getMaxMemoryEvictionPercent());
    assertFalse(config.isEvictionEnabled());
    KeyspaceEventConfiguration events = config.getKeyspaceEventConfig();
    assertFalse(events.shouldNotifyKeyspaceEvents());
    assertFalse(events.shouldNotifyKeyeventEvents());
    assertTrue(events.getCategories().isEmpty());
    assertEquals(3000, config.getHllSparseMaxBytes());
    assertEquals(10, config.getWriteTimeoutSeconds());
    assertEquals(180L, config.getExpirationIntervalSeconds());
  }

  @Test
  void theAllCategoryCharacterMeansEveryCategoryButKeyMiss() {
    KeyspaceEventConfiguration events =
        SystemPropertyBasedRedisConfiguration.parseKeyspaceEventConfig("EA");

    assertEquals(EnumSet.complementOf(EnumSet.of(KeyspaceEventCategory.KEY_MISS)),
        events.getCategories());
    assertTrue(events.shouldNotifyKeyeventEvents());
  }

  /**
   * Each row is property|value|fragment expected in the error message. The policy and the eviction
   * percent must be set together: either one alone is rejected. Ranges fail just past their edges,
   * such as port 65536 and hll-sparse-max-bytes 12001 or -1. "q" is not an event class character.
   * Both timeouts must be positive.
   */
  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
      "port|65536|out of range",
      "port|63a|is invalid",
      "bind-address|192.0.2.1|is not a valid address for this machine",
      "redundant-copies|4|out of range",
      "maxmemory-policy|volatile-ttl|maxmemory-eviction-percent is 0",
      "maxmemory-eviction-percent|50|is noeviction but",
      "maxmemory-eviction-percent|100.5|must be a percentage value",
      "notify-keyspace-events|KEq|Invalid event class character",
      "hll-sparse-max-bytes|12001|must be an integer value between 0 and 12000",
      "hll-sparse-max-bytes|-1|must be an integer value between 0 and 12000",
      "write-timeout-seconds|0|must be greater than 0",
      "expiration-interval-seconds|-1|must be greater than 0",
  })
  void rejectsABadValue(String property, String value, String message) {
    // Only this one property is set, so every other setting keeps its default while the bad value
    // is checked.
    System.setProperty(PREFIX + property, value);

    IllegalArgumentException e =
        assertThrows(IllegalArgumentException.class,
            SystemPropertyBasedRedisConfigurationTest::configuration);
    assertTrue(e.getMessage().contains(message), e.getMessage());
  }

  @Test
  void rejectsADenyCommandsPercentBelowTheEvictionPercent() {
    System.setProperty(PREFIX + "maxmemory-policy", "allkeys-lru");
    System.setProperty(PREFIX + "maxmemory-eviction-percent", "70");
    System.setProperty(PREFIX + "maxmemory-deny-commands-percent", "60");

    IllegalArgumentException e =
        assertThrows(IllegalArgumentException.class,
            SystemPropertyBasedRedisConfigurationTest::configuration);
    assertEquals(PREFIX + "maxmemory-deny-commands-percent must be greater than "
        + PREFIX + "maxmemory-eviction-percent", e.getMessage());
  }

  @Test
  void rejectsAnUnknownPolicyListingTheValidOnes() {
    // A misspelled policy fails, and the message lists the valid names in their enum form.
    System.setProperty(PREFIX + "maxmemory-policy", "allkeys-lfru");

    IllegalArgumentException e =
        assertThrows(IllegalArgumentException.class,
            SystemPropertyBasedRedisConfigurationTest::configuration);
    assertTrue(e.getMessage().startsWith("Invalid max memory policy 'allkeys-lfru'"),
        e.getMessage());
    assertTrue(e.getMessage().contains("VOLATILE_TTL"), e.getMessage());
  }
}
