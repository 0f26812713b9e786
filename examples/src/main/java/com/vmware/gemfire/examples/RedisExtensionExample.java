/*
 * Calls the server-side Redis-compatible library pieces in sequence and prints each result: the
 * full version, the settings, metadata for four commands, HyperLogLog counts of two element sets
 * and their union, and callables run under key locking. The settings step feeds the HyperLogLog
 * step its sparse-size limit, and the HyperLogLog step falls back to 3000 when the settings step
 * throws.
 */
package com.vmware.gemfire.examples;

import com.vmware.gemfire.redis.internal.SystemPropertyBasedRedisConfiguration;
import com.vmware.gemfire.redis.internal.commands.metadata.CommandMetadata;
import com.vmware.gemfire.redis.internal.commands.metadata.RedisCommandName;
import com.vmware.gemfire.redis.internal.data.RedisHyperLogLog;
import com.vmware.gemfire.redis.internal.data.RedisKey;
import com.vmware.gemfire.redis.internal.services.locking.LockingStripedCoordinator;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.MurmurHash2;
import org.apache.geode.distributed.internal.DistributionConfigImpl;
import org.apache.geode.internal.util.ProductVersionUtil;

/**
 * Plays the server's part for the Redis-compatible libraries: version, settings, command metadata,
 * HyperLogLog and key locking.
 */
public class RedisExtensionExample {

  public static void main(String[] args) {
    System.out.println("== Full version, as the server prints it");
    System.out.println(ProductVersionUtil.getFullVersion());

    System.out.println("== Settings from gemfire-for-redis-* system properties");
    // Used by the HyperLogLog section if anything in the settings block throws
    // IllegalArgumentException.
    int hllSparseMaxBytes = 3000;
    try {
      SystemPropertyBasedRedisConfiguration config =
          new SystemPropertyBasedRedisConfiguration(new DistributionConfigImpl(new Properties()));
      System.out.println("enabled: " + config.isEnabled());
      System.out.println("port: " + config.getPort());
      System.out.println("bind address: " + config.getBindAddress());
      System.out.println("redundant copies: " + config.getRedundantCopies());
      System.out.println("region: " + config.getRegionName());
      System.out.println("maxmemory policy: " + config.getMaxMemoryPolicy());
      System.out.println("maxmemory eviction percent: " + config.getMaxMemoryEvictionPercent());
      System.out.println("maxmemory deny-commands percent: "
          + config.getMaxMemoryDenyCommandsPercent());
      System.out.println("keyspace events: keyspace="
          + config.getKeyspaceEventConfig().shouldNotifyKeyspaceEvents()
          + " keyevent=" + config.getKeyspaceEventConfig().shouldNotifyKeyeventEvents()
          + " categories=" + config.getKeyspaceEventConfig().getCategories());
      System.out.println("hll sparse max bytes: " + config.getHllSparseMaxBytes());
      System.out.println("write timeout seconds: " + config.getWriteTimeoutSeconds());
      System.out.println("expiration interval seconds: " + config.getExpirationIntervalSeconds());
      // Reached only when every getter above succeeded; carries the configured limit into the
      // HyperLogLog section.
      hllSparseMaxBytes = config.getHllSparseMaxBytes();
    } catch (IllegalArgumentException e) {
      System.out.println("rejected: " + e.getMessage());
    }

    System.out.println("== Command metadata");
    CommandMetadata.initializeMetadata();
    for (RedisCommandName name : List.of(RedisCommandName.GET, RedisCommandName.PFADD,
        RedisCommandName.ZADD, RedisCommandName.XADD)) {
      CommandMetadata metadata = CommandMetadata.getMetadata(name);
      // since and group are Optionals; a missing value prints as ?.
      System.out.println(name + ": since " + metadata.since.orElse("?") + ", group "
          + metadata.group.map(Enum::name).orElse("?"));
    }

    System.out.println("== HyperLogLog");
    // The sets overlap on element-50..element-99: 100 and 4950 distinct elements, so the union
    // holds 5000; the printed counts are estimates of these.
    byte[] first = addElements(0, 100, hllSparseMaxBytes);
    System.out.println("count of element-0..element-99: "
        + RedisHyperLogLog.getOrCalculateCardinality(first));
    byte[] second = addElements(50, 5000, hllSparseMaxBytes);
    System.out.println("count of element-50..element-4999: "
        + RedisHyperLogLog.getOrCalculateCardinality(second));
    // Merges second into a sketch with first, under the same sparse limit; its count estimates the
    // 5000 distinct elements of the union.
    byte[] merged = RedisHyperLogLog.mergeHyperLogLogs(first, List.of(second), hllSparseMaxBytes);
    System.out.println("count of the merged union: "
        + RedisHyperLogLog.getOrCalculateCardinality(merged));

    System.out.println("== Striped key locking");
    LockingStripedCoordinator coordinator = new LockingStripedCoordinator(16);
    // Keys are built from UTF-8 bytes, so this key equals the account:1 key in the list below;
    // each execute returns its callable's string, which is printed.
    RedisKey key = new RedisKey("account:1".getBytes(StandardCharsets.UTF_8));
    System.out.println(coordinator.execute(key, () -> "ran holding the stripe of " + key));
    List<RedisKey> keys = List.of(key, new RedisKey("account:2".getBytes(StandardCharsets.UTF_8)),
        new RedisKey("account:3".getBytes(StandardCharsets.UTF_8)));
    System.out.println(coordinator.execute(keys, () -> "ran holding the stripes of " + keys));
  }

  /**
   * A new HyperLogLog holding element-from up to element-(to - 1).
   */
  private static byte[] addElements(int from, int to, int hllSparseMaxBytes) {
    byte[] hll = RedisHyperLogLog.initializeSparseHyperLogLog();
    for (int i = from; i < to; i++) {
      // The returned array replaces hll, so each addition builds on the previous result rather
      // than on the empty sketch.
      hll = RedisHyperLogLog.addHashValueToHyperLogLog(hll, hash("element-" + i),
          hllSparseMaxBytes).getHllArray();
    }
    return hll;
  }

  /**
   * Redis hashes each element with MurmurHash64A and this seed.
   */
  private static long hash(String element) {
    byte[] bytes = element.getBytes(StandardCharsets.UTF_8);
    return MurmurHash2.hash64(bytes, bytes.length, 0xadc83b19);
  }
}
