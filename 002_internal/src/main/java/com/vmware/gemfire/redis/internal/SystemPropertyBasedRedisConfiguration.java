/*
 * Builds the Redis-compatible server's settings from JVM system properties, all named with the
 * gemfire-for-redis- prefix, and validates them. The constructor runs one validate-and-set step
 * per setting. Each step falls back to a default when its property is missing or empty, and throws
 * IllegalArgumentException on a malformed or out-of-range value, so one bad property stops
 * construction. Some steps read fields written by earlier steps, so their order matters.
 * Afterwards the getters return the stored values, and isEvictionEnabled derives its answer from
 * two of them.
 */
package com.vmware.gemfire.redis.internal;

import com.vmware.gemfire.redis.internal.eventing.KeyspaceEventCategory;
import com.vmware.gemfire.redis.internal.eventing.KeyspaceEventConfiguration;
import com.vmware.gemfire.redis.internal.eviction.RedisMaxMemoryPolicy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.geode.distributed.internal.DistributionConfig;
import org.apache.geode.internal.inet.LocalHostUtil;
import org.jetbrains.annotations.TestOnly;

public class SystemPropertyBasedRedisConfiguration implements RedisConfiguration {

  /**
   * Every property key below is this prefix plus a suffix, so a value is read as
   * System.getProperty(PREFIX + suffix), for example gemfire-for-redis-port.
   */
  public static final String PREFIX = "gemfire-for-redis-";
  public static final String GEMFIRE_FOR_REDIS_PORT = PREFIX + "port";
  public static final String GEMFIRE_FOR_REDIS_BIND_ADDRESS = PREFIX + "bind-address";
  public static final String GEMFIRE_FOR_REDIS_REDUNDANT_COPIES =
      PREFIX + "redundant-copies";
  public static final String GEMFIRE_FOR_REDIS_USERNAME = PREFIX + "username";
  public static final String GEMFIRE_FOR_REDIS_ENABLED = PREFIX + "enabled";
  public static final String GEMFIRE_FOR_REDIS_USE_DEFAULT_REGION_CONFIG =
      PREFIX + "use-default-region-config";
  public static final String GEMFIRE_FOR_REDIS_REGION_NAME = PREFIX + "region-name";
  public static final String GEMFIRE_FOR_REDIS_MAXMEMORY_EVICTION_PERCENT =
      PREFIX + "maxmemory-eviction-percent";
  private static final String MAXMEMORY_EVICTION_MALFORMED_ERROR =
      GEMFIRE_FOR_REDIS_MAXMEMORY_EVICTION_PERCENT + " must be a percentage value "
          + "between 0 and 100";
  public static final String GEMFIRE_FOR_REDIS_MAXMEMORY_DENY_COMMANDS_PERCENT =
      PREFIX + "maxmemory-deny-commands-percent";
  private static final String MAXMEMORY_DENY_COMMANDS_MALFORMED_ERROR =
      GEMFIRE_FOR_REDIS_MAXMEMORY_DENY_COMMANDS_PERCENT + " must be a percentage value "
          + "between 0 and 100";
  /**
   * Shared by both checks that compare the two percentages, so the same message is raised
   * whichever of the two steps detects the conflict.
   */
  private static final String GEMFIRE_FOR_REDIS_MAXMEMORY_EVICTION_GREATER_THAN_DENY_COMMANDS =
      GEMFIRE_FOR_REDIS_MAXMEMORY_DENY_COMMANDS_PERCENT + " must be greater than "
          + GEMFIRE_FOR_REDIS_MAXMEMORY_EVICTION_PERCENT;
  public static final String GEMFIRE_FOR_REDIS_MAXMEMORY_POLICY =
      PREFIX + "maxmemory-policy";
  private static final String INVALID_MAXMEMORY_POLICY_ERROR =
      "Invalid max memory policy '%s'. Valid options are %s";
  public static final String GEMFIRE_FOR_REDIS_HLL_SPARSE_MAX_BYTES =
      PREFIX + "hll-sparse-max-bytes";
  private static final String INVALID_HLL_SPARSE_MAX_BYTES_ERROR =
      GEMFIRE_FOR_REDIS_HLL_SPARSE_MAX_BYTES + " must be an integer value between 0 and 12000";
  public static final String GEMFIRE_FOR_REDIS_NOTIFY_KEYSPACE_EVENTS =
      PREFIX + "notify-keyspace-events";
  private static final String INVALID_EVENT_CLASS_CHARACTER =
      "Invalid event class character. Use 'Ag$lshzxeKEtmd'";
  public static final String GEMFIRE_FOR_REDIS_WRITE_TIMEOUT_SECONDS =
      PREFIX + "write-timeout-seconds";
  public static final String GEMFIRE_FOR_REDIS_EXPIRATION_INTERVAL_SECONDS =
      PREFIX + "expiration-interval-seconds";

  private int port;
  private String bindAddress;
  private int redundantCopies;
  /**
   * Fixed at 128 in the constructor; no property can change it.
   */
  private final int regionBuckets;
  private String username;
  /**
   * Set only from the enabled property, so it is false unless that property reads "true" in any
   * letter case.
   */
  private final boolean enabled;
  private boolean useDefaultRegionConfig;
  private String regionName;
  private float maxMemoryEvictionPercent;
  private float maxMemoryDenyCommandsPercent;
  private RedisMaxMemoryPolicy evictionPolicy;
  private KeyspaceEventConfiguration keyspaceEventConfig;
  private int hllSparseMaxBytes;
  private int writeTimeoutSeconds;
  private long expirationIntervalSeconds;

  /**
   * Takes only the server bind address from the distribution config, as a fallback for the Redis
   * bind address; every other value comes from system properties. Any invalid property propagates
   * as IllegalArgumentException, and no object is returned.
   */
  public SystemPropertyBasedRedisConfiguration(DistributionConfig config) throws IllegalArgumentException {
    String gemfireBindAddress = config.getServerBindAddress();
    validateAndSetPort();
    validateAndSetBindAddress(gemfireBindAddress);
    validateAndSetRedundantCopies();
    regionBuckets = 128;
    validateAndSetUsername();
    validateAndSetUseDefaultRegionConfig();
    validateAndSetRegionName();
    // The policy must be set before the eviction percentage and before the combination check,
    // because both of those compare against evictionPolicy.
    validateAndSetMaxMemoryPolicy();
    validateAndSetEvictionMaxMemory();
    // Runs after both the policy and the eviction percentage are set, because it checks that they
    // agree.
    validateEvictionSettingsCombination();
    // Runs after the eviction percentage is set, so a deny-commands value below it is rejected
    // here.
    validateAndSetDenyCommandsMaxMemory();
    validateAndSetKeyspaceEventConfiguration();
    validateAndSetHllSparseMaxBytes();
    validateAndSetWriteTimeoutSeconds();
    validateAndSetExpirationIntervalSeconds();
    enabled = Boolean.getBoolean(GEMFIRE_FOR_REDIS_ENABLED);
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public int getPort() {
    return port;
  }

  @Override
  public String getBindAddress() {
    return bindAddress;
  }

  @Override
  public int getRedundantCopies() {
    return redundantCopies;
  }

  @Override
  public int getRegionBuckets() {
    return regionBuckets;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public boolean isRegionConfigDefault() {
    return useDefaultRegionConfig;
  }

  @Override
  public String getRegionName() {
    return regionName;
  }

  @Override
  public float getMaxMemoryEvictionPercent() {
    return maxMemoryEvictionPercent;
  }

  @Override
  public float getMaxMemoryDenyCommandsPercent() {
    return maxMemoryDenyCommandsPercent;
  }

  /**
   * Assigns the value directly and skips the range and ordering checks that the constructor
   * applies.
   */
  @TestOnly
  public void setMaxMemoryDenyCommandsPercent(float newValue) {
    this.maxMemoryDenyCommandsPercent = newValue;
  }

  @Override
  public RedisMaxMemoryPolicy getMaxMemoryPolicy() {
    return evictionPolicy;
  }

  /**
   * Both conditions must hold. After construction the combination check makes them agree, so a
   * zero percentage always pairs with NOEVICTION.
   */
  @Override
  public boolean isEvictionEnabled() {
    return this.maxMemoryEvictionPercent != 0
        && !evictionPolicy.equals(RedisMaxMemoryPolicy.NOEVICTION);
  }

  @Override
  public KeyspaceEventConfiguration getKeyspaceEventConfig() {
    return keyspaceEventConfig;
  }

  @Override
  public int getHllSparseMaxBytes() {
    return hllSparseMaxBytes;
  }

  @Override
  public int getWriteTimeoutSeconds() {
    return writeTimeoutSeconds;
  }

  @Override
  public long getExpirationIntervalSeconds() {
    return expirationIntervalSeconds;
  }

  /**
   * With no property set, the port is 6379. Otherwise the value must parse as an int in 0..65535:
   * "abc" fails as invalid, and "70000" parses but fails the range check.
   */
  private void validateAndSetPort() {
    String portString = System.getProperty(GEMFIRE_FOR_REDIS_PORT);
    if (StringUtils.isEmpty(portString)) {
      port = 6379;
      return;
    }
    try {
      port = Integer.parseInt(portString);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(GEMFIRE_FOR_REDIS_PORT + " is invalid: " + portString);
    }
    if (port < 0 || port > 65535) {
      throw new IllegalArgumentException(
          GEMFIRE_FOR_REDIS_PORT + " is out of range (0..65535): " + port);
    }
  }

  private void validateAndSetBindAddress(String gemfireBindAddress) {
    String value = System.getProperty(GEMFIRE_FOR_REDIS_BIND_ADDRESS);
    if (StringUtils.isEmpty(value)) {
      if (StringUtils.isEmpty(gemfireBindAddress)) {
        bindAddress = "0.0.0.0";
      } else {
        bindAddress = gemfireBindAddress;
      }
      return;
    }
    if (!LocalHostUtil.isLocalHost(value)) {
      throw new IllegalArgumentException(
          GEMFIRE_FOR_REDIS_BIND_ADDRESS + " " + value
              + " is not a valid address for this machine. These are the valid addresses for this machine: "
              + LocalHostUtil.getMyAddresses());
    }
    bindAddress = value;
  }

  /**
   * With no property set, the count is 1. A set value must parse as an int from 0 to 3 inclusive,
   * so "4" fails the range check.
   */
  private void validateAndSetRedundantCopies() {
    String copiesString = System.getProperty(GEMFIRE_FOR_REDIS_REDUNDANT_COPIES);
    if (StringUtils.isEmpty(copiesString)) {
      redundantCopies = 1;
      return;
    }
    try {
      redundantCopies = Integer.parseInt(copiesString);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(
          GEMFIRE_FOR_REDIS_REDUNDANT_COPIES + " is invalid: " + copiesString);
    }
    if (redundantCopies < 0 || redundantCopies > 3) {
      throw new IllegalArgumentException(
          GEMFIRE_FOR_REDIS_REDUNDANT_COPIES + " is out of range (0..3): " + redundantCopies);
    }
  }

  private void validateAndSetUsername() {
    String value = System.getProperty(GEMFIRE_FOR_REDIS_USERNAME);
    if (StringUtils.isEmpty(value)) {
      username = "default";
      return;
    }
    username = value;
  }

  /**
   * Only the text "false", in any letter case, turns this off. A missing, empty or other value
   * such as "no" leaves the default region config in use.
   */
  private void validateAndSetUseDefaultRegionConfig() {
    String property = System.getProperty(GEMFIRE_FOR_REDIS_USE_DEFAULT_REGION_CONFIG);
    useDefaultRegionConfig = property == null || !property.equalsIgnoreCase("false");
  }

  private void validateAndSetRegionName() {
    String value = System.getProperty(GEMFIRE_FOR_REDIS_REGION_NAME);
    if (StringUtils.isEmpty(value)) {
      regionName = "GEMFIRE_FOR_REDIS";
      return;
    }
    regionName = value;
  }

  /**
   * Dashes become underscores and the text is upper-cased before the enum lookup, so "noeviction"
   * resolves to NOEVICTION. An unknown name is rethrown with the list of all enum constants.
   */
  private void validateAndSetMaxMemoryPolicy() {
    String value = System.getProperty(GEMFIRE_FOR_REDIS_MAXMEMORY_POLICY);
    if (StringUtils.isEmpty(value)) {
      evictionPolicy = DEFAULT_REDIS_MAXMEMORY_POLICY;
      return;
    }
    try {
      evictionPolicy = RedisMaxMemoryPolicy.valueOf(value.replace('-', '_').toUpperCase());
    } catch (IllegalArgumentException e) {
      String validPolicies = Arrays.toString(RedisMaxMemoryPolicy.values());
      throw new IllegalArgumentException(
          String.format(INVALID_MAXMEMORY_POLICY_ERROR, value, validPolicies));
    }
  }

  /**
   * An empty value gives 0, which the combination check treats as eviction off. When the
   * constructor calls this, the deny-commands percent has not been read yet and is still 0, so the
   * comparison with it does not reject anything at that point.
   */
  private void validateAndSetEvictionMaxMemory() {
    String configValue = System.getProperty(GEMFIRE_FOR_REDIS_MAXMEMORY_EVICTION_PERCENT);

    if (StringUtils.isEmpty(configValue)) {
      maxMemoryEvictionPercent = 0;
    } else {
      float parsedValue = parsePercentage(configValue, MAXMEMORY_EVICTION_MALFORMED_ERROR);
      if (this.maxMemoryDenyCommandsPercent != 0 && parsedValue > this.maxMemoryDenyCommandsPercent)
      {
        throw new IllegalArgumentException(
            GEMFIRE_FOR_REDIS_MAXMEMORY_EVICTION_GREATER_THAN_DENY_COMMANDS);
      }
      maxMemoryEvictionPercent = parsedValue;
    }
  }

  /**
   * The percentage and the policy must be set together. A zero percentage with any policy other
   * than NOEVICTION fails, and a nonzero percentage with NOEVICTION fails. For example, 75 with
   * NOEVICTION throws.
   */
  private void validateEvictionSettingsCombination() {
    if (
        this.maxMemoryEvictionPercent == 0
            && !evictionPolicy.equals(RedisMaxMemoryPolicy.NOEVICTION)
    ) {
      throw new IllegalArgumentException(
          GEMFIRE_FOR_REDIS_MAXMEMORY_EVICTION_PERCENT + " is 0 but "
              + GEMFIRE_FOR_REDIS_MAXMEMORY_POLICY + " is " + evictionPolicy + ". "
              + "Please set a valid value for " + GEMFIRE_FOR_REDIS_MAXMEMORY_EVICTION_PERCENT
              + " to enable eviction"
      );
    }
    if (
        this.maxMemoryEvictionPercent != 0
            && evictionPolicy.equals(RedisMaxMemoryPolicy.NOEVICTION)
    ) {
      throw new IllegalArgumentException(
          GEMFIRE_FOR_REDIS_MAXMEMORY_POLICY + " is noeviction but "
              + GEMFIRE_FOR_REDIS_MAXMEMORY_EVICTION_PERCENT + " is not zero. "
              + "Please set a valid value for " + GEMFIRE_FOR_REDIS_MAXMEMORY_POLICY
              + " to enable eviction"
      );
    }
  }

  /**
   * An empty value gives 0. A set value must be at least the eviction percentage. With eviction at
   * 80, a value of 70 throws, while 80 itself passes because the check uses strictly less.
   */
  private void validateAndSetDenyCommandsMaxMemory() {
    String configValue = System.getProperty(GEMFIRE_FOR_REDIS_MAXMEMORY_DENY_COMMANDS_PERCENT);

    if (StringUtils.isEmpty(configValue)) {
      this.maxMemoryDenyCommandsPercent = 0;
    } else {
      float parsedValue = parsePercentage(configValue, MAXMEMORY_DENY_COMMANDS_MALFORMED_ERROR);
      if (parsedValue < this.maxMemoryEvictionPercent) {
        throw new IllegalArgumentException(
            GEMFIRE_FOR_REDIS_MAXMEMORY_EVICTION_GREATER_THAN_DENY_COMMANDS);
      }
      this.maxMemoryDenyCommandsPercent = parsedValue;
    }
  }

  /**
   * A missing or empty property keeps the default configuration constant; any other value goes
   * through the same parser that other callers can use.
   */
  private void validateAndSetKeyspaceEventConfiguration() {
    String configValue = System.getProperty(GEMFIRE_FOR_REDIS_NOTIFY_KEYSPACE_EVENTS);
    if (StringUtils.isEmpty(configValue)) {
      keyspaceEventConfig = DEFAULT_REDIS_KEYSPACE_EVENT_CONFIG;
      return;
    }

    keyspaceEventConfig = parseKeyspaceEventConfig(configValue);
  }

  /**
   * A value outside the range is turned into a NumberFormatException inside the try block. That
   * way "abc" and "20000" both end up as the same IllegalArgumentException message, and 0 and
   * 12000 are accepted.
   */
  private void validateAndSetHllSparseMaxBytes() {
    String configValue = System.getProperty(GEMFIRE_FOR_REDIS_HLL_SPARSE_MAX_BYTES);

    if (StringUtils.isEmpty(configValue)) {
      hllSparseMaxBytes = 3000;
    } else {
      try {
        int parsedValue = Integer.parseInt(configValue);
        if (parsedValue < 0 || parsedValue > 12000) {
          throw new NumberFormatException();
        }
        hllSparseMaxBytes = parsedValue;
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException(INVALID_HLL_SPARSE_MAX_BYTES_ERROR);
      }
    }
  }

  /**
   * With no property set, the timeout is 10 seconds. A set value must parse as an int of at least
   * 1, so "0" and "-5" fail after parsing.
   */
  private void validateAndSetWriteTimeoutSeconds() {
    String timeoutString = System.getProperty(GEMFIRE_FOR_REDIS_WRITE_TIMEOUT_SECONDS);
    if (StringUtils.isEmpty(timeoutString)) {
      writeTimeoutSeconds = 10;
      return;
    }
    try {
      writeTimeoutSeconds = Integer.parseInt(timeoutString);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(
          GEMFIRE_FOR_REDIS_WRITE_TIMEOUT_SECONDS + " is invalid: " + timeoutString);
    }
    if (writeTimeoutSeconds < 1) {
      throw new IllegalArgumentException(
          GEMFIRE_FOR_REDIS_WRITE_TIMEOUT_SECONDS + " must be greater than 0: "
              + writeTimeoutSeconds);
    }
  }

  /**
   * Parsed as a long, unlike the int timeout. With no property set, the interval is 180. A set
   * value must be at least 1.
   */
  private void validateAndSetExpirationIntervalSeconds() {
    String intervalString = System.getProperty(GEMFIRE_FOR_REDIS_EXPIRATION_INTERVAL_SECONDS);
    if (StringUtils.isEmpty(intervalString)) {
      expirationIntervalSeconds = 180L;
      return;
    }
    try {
      expirationIntervalSeconds = Long.parseLong(intervalString);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(
          GEMFIRE_FOR_REDIS_EXPIRATION_INTERVAL_SECONDS + " is invalid: " + intervalString);
    }
    if (expirationIntervalSeconds < 1) {
      throw new IllegalArgumentException(
          GEMFIRE_FOR_REDIS_EXPIRATION_INTERVAL_SECONDS + " must be greater than 0: "
              + expirationIntervalSeconds);
    }
  }

  /**
   * Lower-cases the text and parses it as a float, then checks that it lies between 0 and 100
   * inclusive. Empty text, text that is not a number, and values out of range all raise the
   * caller's message. For example, "50.5" returns 50.5, and "150" throws.
   */
  private static float parsePercentage(String configString, String errorMessage) {
    String canonical = configString.toLowerCase();
    float percentage;
    if (canonical.isEmpty()) {
      throw new IllegalArgumentException(errorMessage);
    }
    try {
      percentage = Float.parseFloat(canonical);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException(errorMessage);
    }
    if (percentage < 0 || percentage > 100) {
      throw new IllegalArgumentException(errorMessage);
    }
    return percentage;
  }

  /**
   * Reads the string one character at a time. K and E set the two notification flags, A adds every
   * basic category, and any other character must match some category's code or the whole string is
   * rejected. Repeated characters add nothing new because the categories go into a set. For
   * example, "KEA" gives both flags plus all basic categories.
   */
  public static KeyspaceEventConfiguration parseKeyspaceEventConfig(String configValue) {
    boolean shouldNotifyKeyspaceEvents = false;
    boolean shouldNotifyKeyeventEvents = false;
    // The string length is only a capacity hint; the set can end up with fewer entries because of
    // duplicates and the flag characters.
    final Set<KeyspaceEventCategory> result = new HashSet<>(configValue.length());

    for (final char c : configValue.toCharArray()) {
      switch (c) {
        case 'K':
          shouldNotifyKeyspaceEvents = true;
          break;
        case 'E':
          shouldNotifyKeyeventEvents = true;
          break;
        case 'A':
          result.addAll(KeyspaceEventConfiguration.ALL_BASIC_EVENT_CATEGORIES);
          break;
        default:
          // Searches all categories for one whose code equals the character; a character with no
          // match throws the message that lists the valid characters.
          final KeyspaceEventCategory eventClass = Arrays.stream(KeyspaceEventCategory.values())
              .filter(evtClass -> evtClass.code == c)
              .findAny()
              .orElseThrow(() -> new IllegalArgumentException(INVALID_EVENT_CLASS_CHARACTER));
          result.add(eventClass);
          break;
      }
    }

    // The flags and categories are independent, so a string without K or E still yields categories
    // with both flags false.
    return new KeyspaceEventConfiguration(
        shouldNotifyKeyspaceEvents, shouldNotifyKeyeventEvents, result);
  }
}
