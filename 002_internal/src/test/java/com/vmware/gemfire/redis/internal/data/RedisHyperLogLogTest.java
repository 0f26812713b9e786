/*
 * Builds HyperLogLog arrays by adding hashes of generated elements and compares the results with
 * values expected from Redis. It checks counts, union and merge, exact sparse bytes, promotion to
 * dense encoding, the cached count, and the rejection of invalid and corrupted arrays. Each add
 * returns a result whose array must replace the old one, because promotion can return a new,
 * larger array.
 */
package com.vmware.gemfire.redis.internal.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.MurmurHash2;
import org.junit.jupiter.api.Test;

/**
 * The expected counts and bytes were read once from a local redis-server 7.0 after PFADD of the
 * same elements.
 */
class RedisHyperLogLogTest {
  /**
   * The sparse size limit passed to most adds; one test passes 100 instead to reach promotion
   * quickly.
   */
  private static final int SPARSE_MAX_BYTES = 3000;

  /**
   * Redis hashes each element with MurmurHash64A and this seed.
   */
  private static long hash(String element) {
    byte[] bytes = element.getBytes(StandardCharsets.UTF_8);
    // Hashes the UTF-8 bytes with the same 64-bit function and seed, so register choices match
    // Redis.
    return MurmurHash2.hash64(bytes, bytes.length, 0xadc83b19);
  }

  /**
   * Adds "element-from" up to "element-(to-1)" in order and returns the final array.
   */
  private static byte[] add(byte[] hll, int from, int to, int sparseMaxBytes) {
    for (int i = from; i < to; i++) {
      hll = RedisHyperLogLog.addHashValueToHyperLogLog(hll, hash("element-" + i), sparseMaxBytes)
          .getHllArray();
    }
    return hll;
  }

  @Test
  void countsMergesAndUnitesAsRedisDoes() {
    byte[] a = add(RedisHyperLogLog.initializeSparseHyperLogLog(), 0, 100, SPARSE_MAX_BYTES);
    // The ranges overlap on 50-99, so the union covers 5000 distinct elements. b holds 4950
    // elements, which its count estimates as 4922.
    byte[] b = add(RedisHyperLogLog.initializeSparseHyperLogLog(), 50, 5000, SPARSE_MAX_BYTES);

    // 100 elements still fit in 287 sparse bytes, while b's 4950 elements exceed the 3000-byte
    // limit and make it dense.
    assertTrue(RedisHyperLogLog.isSparse(a));
    assertEquals(287, a.length);
    assertEquals(100, RedisHyperLogLog.getOrCalculateCardinality(a));
    assertTrue(RedisHyperLogLog.isDense(b));
    assertEquals(4922, RedisHyperLogLog.getOrCalculateCardinality(b));
    // The union estimate of 4972 is close to the 5000 distinct elements.
    assertEquals(4972, RedisHyperLogLog.calculateCardinalityOfUnion(List.of(a, b)));

    // Merging a dense array into a sparse one gives a dense result with the same estimate as the
    // union.
    byte[] merged = RedisHyperLogLog.mergeHyperLogLogs(a, List.of(b), SPARSE_MAX_BYTES);
    assertTrue(RedisHyperLogLog.isDense(merged));
    assertEquals(4972, RedisHyperLogLog.getOrCalculateCardinality(merged));
  }

  @Test
  void sparseEncodingMatchesRedis() {
    byte[] hll = RedisHyperLogLog.initializeSparseHyperLogLog();
    for (String element : new String[] {"x", "y", "z"}) {
      hll = RedisHyperLogLog.addHashValueToHyperLogLog(hll, hash(element), SPARSE_MAX_BYTES)
          .getHllArray();
    }
    assertEquals(3, RedisHyperLogLog.getOrCalculateCardinality(hll));

    byte[] expected = {'H', 'Y', 'L', 'L', 1, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0,
        0x61, (byte) 0x84, (byte) 0x80, 0x58, (byte) 0xcd, (byte) 0x88, 0x45, (byte) 0xa0,
        (byte) 0x84, 0x08};
    // The comparison covers the whole array, header included, not just the register opcodes.
    assertArrayEquals(expected, hll);
  }

  @Test
  void sparseIsPromotedToDenseAtTheMaxBytes() {
    byte[] hll = RedisHyperLogLog.initializeSparseHyperLogLog();
    int i = 0;
    // Adds one element at a time with a 100-byte limit until the encoding switches, checking that
    // the sparse array never exceeds the limit first.
    while (RedisHyperLogLog.isSparse(hll)) {
      assertTrue(hll.length <= 100, "sparse array grew to " + hll.length);
      hll = add(hll, i, i + 1, 100);
      i++;
    }
    assertEquals(RedisHyperLogLog.DENSE_REPRESENTATION_BYTE_COUNT, hll.length);
    // For this small count, the estimate equals the number of elements added.
    assertEquals(i, RedisHyperLogLog.getOrCalculateCardinality(hll));

    // a register value above what a sparse VAL opcode holds promotes at once
    byte[] promoted = RedisHyperLogLog.addHashValueToHyperLogLog(
        RedisHyperLogLog.initializeSparseHyperLogLog(), 1L << 50, SPARSE_MAX_BYTES).getHllArray();
    assertTrue(RedisHyperLogLog.isDense(promoted));
    // The test expects register 0 to hold 37, which the comment above places beyond the sparse VAL
    // range.
    assertEquals(37, RedisHyperLogLog.getDenseRegisterValue(promoted, 0));
  }

  @Test
  void theCachedCountIsKeptUntilARegisterRises() {
    byte[] hll = add(RedisHyperLogLog.initializeSparseHyperLogLog(), 0, 10, SPARSE_MAX_BYTES);
    // A freshly built array has no valid cached count until the count is computed.
    assertFalse(RedisHyperLogLog.cardinalityIsValid(hll));
    assertEquals(10, RedisHyperLogLog.getOrCalculateCardinality(hll));
    assertTrue(RedisHyperLogLog.cardinalityIsValid(hll));

    RedisHyperLogLog.HyperLogLogAddResult again =
        RedisHyperLogLog.addHashValueToHyperLogLog(hll, hash("element-3"), SPARSE_MAX_BYTES);
    // Re-adding element-3 raises no register, so causedUpdate is false and the cached count stays
    // valid.
    assertFalse(again.causedUpdate());
    assertTrue(RedisHyperLogLog.cardinalityIsValid(again.getHllArray()));

    byte[] more = add(hll, 10, 11, SPARSE_MAX_BYTES);
    // A new element invalidates the cache, and the next count recomputes it as 11.
    assertFalse(RedisHyperLogLog.cardinalityIsValid(more));
    assertEquals(11, RedisHyperLogLog.getOrCalculateCardinality(more));
  }

  @Test
  void invalidAndCorruptedArraysAreRejected() {
    byte[] notHll = RedisHyperLogLog.initializeSparseHyperLogLog();
    notHll[0] = 'X';
    byte[] badEncoding = RedisHyperLogLog.initializeSparseHyperLogLog();
    badEncoding[RedisHyperLogLog.HEADER_ENCODING_INDEX] = 2;
    byte[] shortDense = Arrays.copyOf(RedisHyperLogLog.initializeDenseHyperLogLog(), 100);
    // The invalid cases are a wrong first magic byte, encoding value 2, a dense array cut to 100
    // bytes and a bare 10-byte array. Validation and union must each reject every one of them.
    for (byte[] invalid : List.of(notHll, badEncoding, shortDense, new byte[10])) {
      assertThrows(InvalidHyperLogLogException.class,
          () -> RedisHyperLogLog.validateHyperLogLogArray(invalid));
      assertThrows(InvalidHyperLogLogException.class,
          () -> RedisHyperLogLog.calculateCardinalityOfUnion(List.of(invalid)));
    }

    // a zero run of 64 registers only: the opcodes do not cover all 16384
    byte[] tooFewRegisters = Arrays.copyOf(RedisHyperLogLog.initializeSparseHyperLogLog(), 17);
    tooFewRegisters[RedisHyperLogLog.HEADER_BYTE_COUNT] = 63;
    // an XZERO opcode missing its second byte
    byte[] truncated = Arrays.copyOf(RedisHyperLogLog.initializeSparseHyperLogLog(), 17);
    // a VAL run past the last register
    byte[] overrun = Arrays.copyOf(RedisHyperLogLog.initializeSparseHyperLogLog(), 19);
    overrun[RedisHyperLogLog.HEADER_BYTE_COUNT + 2] = (byte) 0x83;
    // The counting path and the merge path must each reject every corrupted array.
    for (byte[] corrupted : List.of(tooFewRegisters, truncated, overrun)) {
      assertThrows(CorruptedHyperLogLogException.class,
          () -> RedisHyperLogLog.getOrCalculateCardinality(corrupted));
      assertThrows(CorruptedHyperLogLogException.class,
          () -> RedisHyperLogLog.mergeHyperLogLogs(RedisHyperLogLog.initializeSparseHyperLogLog(),
              List.of(corrupted), SPARSE_MAX_BYTES));
    }
    byte[] headerOnly = Arrays.copyOf(RedisHyperLogLog.initializeSparseHyperLogLog(), 16);
    // An array holding only the header has no opcodes to cover the registers, so adding a hash to
    // it fails.
    assertThrows(CorruptedHyperLogLogException.class,
        () -> RedisHyperLogLog.addHashValueToHyperLogLog(headerOnly, 1, SPARSE_MAX_BYTES));
  }
}
