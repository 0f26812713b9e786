package com.vmware.gemfire.redis.internal.data;

import java.util.List;

import org.apache.geode.annotations.VisibleForTesting;
import org.jetbrains.annotations.NotNull;

/**
 * Here we implement the dense and <b>sparse</b> representations of the Redis hyperloglog algorithm.
 *
 * <ul>
 * <li>Header bytes 0-3 contain the ASCII "HYLL" header
 * <li>Header byte 4 stores the hyperloglog encoding. 1 for sparse, 0 for dense
 * <li>Header bytes 8-15 contain the cached cardinality of the hyperloglog as a little-endian 64-bit integer
 * <li>Bit 7 of header byte 15 indicates that the cached cardinality is invalid
 * </ul>
 *
 * <p>The dense representation stores 16384 registers of six bits each, packed after the header.
 *
 * <p>The sparse representation stores a sequence of opcodes after the header:
 * <ul>
 * <li>ZERO opcode identifier is a byte starting with the bit pattern 00:
 *    <ul><li> Bit 7 is always 0
 *    <li>  Bit 6 is always 0
 *    <li>   Bits 5-0 indicate the length of the sequence of zero-value registers, minus one. The maximum length is 64.
 *    </ul>
 * <li>VAL opcode identifier is a byte starting with a 1 bit:
 *    <ul><li> Bit 7 is always 1
 *    <li>  Bits 6-2 store the value for each register, minus one. The maximum value is 32.
 *    <li>  Bits 1-0 indicate the length of the sequence of registers that share the value, minus one. The maximum length is 4.
 *    </ul>
 * <li>XZERO opcode identifier is a byte starting with the bit pattern 01:
 *    <ul><li> Bit 7 is always 0
 *    <li>  Bit 6 is always 1
 *    <li>  Bits 5-0 contain the high order bits of the sequence length of zero-value registers, minus one, with the low order bits stored in the following byte. The maximum length is 16384.
 *    </ul>
 * </ul>
 */
@SuppressWarnings("PointlessBitwiseExpression")
public abstract class RedisHyperLogLog {

  static final int BITS_IN_BYTE = 8;
  static final int BYTE_MASK = 255;
  static final int REGISTER_INDEX_NUM_BITS = 14;
  static final int REGISTER_VALUE_NUM_BITS = 50;
  private static final int BITS_PER_REGISTER = 6;
  static final int TOTAL_REGISTERS = 1 << REGISTER_INDEX_NUM_BITS;
  static final int REGISTER_INDEX_MASK = TOTAL_REGISTERS - 1;
  private static final byte REGISTER_VALUE_MASK = (byte) ((1 << BITS_PER_REGISTER) - 1);

  static final int HEADER_BYTE_COUNT = 16;
  private static final byte[] HLL_HEADER_START = new byte[] {'H', 'Y', 'L', 'L'};
  static final int HEADER_ENCODING_INDEX = 4;
  static final byte HLL_DENSE_ENCODING = 0;
  static final byte HLL_SPARSE_ENCODING = 1;
  static final int HEADER_CARDINALITY_INDEX = 8;
  static final int INVALID_CARDINALITY_FLAG_BIT = 0x80;

  static final int VAL_OPCODE_MAX_VALUE = 32;
  static final int VAL_OPCODE_MAX_RUN_LENGTH = 4;
  static final int ZERO_OPCODE_MAX_RUN_LENGTH = 64;
  /**
   * 16 + 16384 * 6 / 8 = 12304 bytes.
   */
  static final int DENSE_REPRESENTATION_BYTE_COUNT =
      HEADER_BYTE_COUNT + (TOTAL_REGISTERS * BITS_PER_REGISTER / BITS_IN_BYTE);

  private static final double HLL_ALPHA_INF = 0.5 / Math.log(2.0);

  /**
   * bitMask selects the identifying bits and opcodeBitValue is what they must equal. Every byte
   * matches exactly one type, so the XZERO fallback covers 01xxxxxx.
   */
  private enum OpcodeType {
    ZERO(1, 0b11000000, 0b00000000),
    XZERO(2, 0b11000000, 0b01000000),
    VAL(1, 0b10000000, 0b10000000);

    final int sizeInBytes;
    final int bitMask;
    final int opcodeBitValue;

    OpcodeType(int sizeInBytes, int bitMask, int opcodeBitValue) {
      this.sizeInBytes = sizeInBytes;
      this.bitMask = bitMask;
      this.opcodeBitValue = opcodeBitValue;
    }

    private static OpcodeType getOpcodeTypeFromByte(byte byteToCheck) {
      if (isZeroOpcode(byteToCheck)) {
        return ZERO;
      }
      if (isValOpcode(byteToCheck)) {
        return VAL;
      }
      return XZERO;
    }
  }


  public static byte[] initializeDenseHyperLogLog() {
    byte[] hllArray = new byte[DENSE_REPRESENTATION_BYTE_COUNT];
    System.arraycopy(HLL_HEADER_START, 0, hllArray, 0, HLL_HEADER_START.length);
    hllArray[HEADER_ENCODING_INDEX] = HLL_DENSE_ENCODING;
    invalidateCardinality(hllArray);
    return hllArray;
  }

  /**
   * The two opcode bytes form an XZERO whose 14 length bits hold 16383, one run of 16384 zero
   * registers, in an 18-byte array.
   */
  public static byte[] initializeSparseHyperLogLog() {
    byte[] hllArray = new byte[HEADER_BYTE_COUNT + OpcodeType.XZERO.sizeInBytes];
    System.arraycopy(HLL_HEADER_START, 0, hllArray, 0, HLL_HEADER_START.length);
    hllArray[HEADER_ENCODING_INDEX] = HLL_SPARSE_ENCODING;
    // The initial sparse representation is all zeroes.
    hllArray[HEADER_BYTE_COUNT] = (byte) 0b01111111;
    hllArray[HEADER_BYTE_COUNT+1] = (byte) 0b11111111;
    invalidateCardinality(hllArray);
    return hllArray;
  }

  public static HyperLogLogAddResult addHashValueToHyperLogLog(byte[] hllArray, long hashValue, int hllSparseMaxBytes) {
    int registerIndex = getRegisterIndex(hashValue);
    int newRegisterValue = getRegisterValue(hashValue);

    return updateValueAtRegister(hllArray, registerIndex, newRegisterValue, hllSparseMaxBytes);
  }

  /**
   * The returned array may be the same one mutated, a resized sparse copy, or a new dense array
   * after promotion, so callers must replace their reference with getHllArray(). The cache is
   * invalidated only when a register actually rose, so adding a value already covered keeps the
   * cached count.
   */
  @NotNull
  static HyperLogLogAddResult updateValueAtRegister(byte[] hllArray, int registerIndex, int newRegisterValue, int hllSparseMaxBytes) {
    HyperLogLogAddResult result;
    if (isSparse(hllArray)) {
      result = setSparseRegisterValue(hllArray, registerIndex, newRegisterValue, hllSparseMaxBytes);
    } else {
      result = setDenseRegisterValue(hllArray, registerIndex, newRegisterValue);
    }
    if (result.causedUpdate()) {
      invalidateCardinality(result.getHllArray());
    }
    return result;
  }

  /**
   * The computed count is written into the header, so the array is modified even by a read.
   */
  public static long getOrCalculateCardinality(byte[] hllArray) {
    if (cardinalityIsValid(hllArray)) {
      return getCachedCardinality(hllArray);
    } else {
      long updatedCardinality = calculateCardinality(hllArray);
      storeCardinalityValue(hllArray, updatedCardinality);
      return updatedCardinality;
    }
  }

  /**
   * The union is built in a raw, headerless array and its count is never cached. Each input is
   * validated and only read. An empty list gives all-zero registers and so 0.
   */
  public static long calculateCardinalityOfUnion(List<byte[]> hlls) {
    // Build a raw HLL array for the union of the given HLLs and then
    // call calculateCardinality on it
    byte[] mergedHll = new byte[TOTAL_REGISTERS];

    for (byte[] hll : hlls) {
      mergeOneHllIntoTarget(mergedHll, hll);
    }
    return calculateCardinality(mergedHll);
  }

  /**
   * Registers end up as the maximum across the destination and the inputs. If any of them is
   * dense, the destination is promoted first, so the per-register writes below go straight to the
   * dense layout.
   */
  public static byte[] mergeHyperLogLogs(byte[] destinationHll,
                                         List<byte[]> hllsToMerge,
                                         int hllSparseMaxBytes) {
    byte[] target = new byte[TOTAL_REGISTERS];

    boolean needsDense = mergeMultipleHllIntoTarget(target, destinationHll, hllsToMerge);

    if (needsDense) {
      destinationHll = promoteToDense(destinationHll);
    }
    // Zero registers are skipped. updateValueAtRegister only raises values and may return a new
    // array, hence the reassignment.
    for (int i = 0; i < target.length; i++) {
      byte targetValue = target[i];
      if (targetValue != 0) {
        destinationHll = updateValueAtRegister(destinationHll, i, targetValue, hllSparseMaxBytes).hllArray;
      }
    }
    // Invalidated unconditionally, so a merge that raised no register still drops any cached
    // count.
    invalidateCardinality(destinationHll);
    return destinationHll;
  }

  private static boolean mergeMultipleHllIntoTarget(byte[] target,
                                                    byte[] destinationHll,
                                                    List<byte[]> hllsToMerge) {
    boolean needsDense;
    needsDense = mergeOneHllIntoTarget(target, destinationHll);

    for (byte[] hllToMerge : hllsToMerge) {
      needsDense |= mergeOneHllIntoTarget(target, hllToMerge);
    }
    return needsDense;
  }

  /**
   * The destination is only read, never changed.
   */
  static byte[] getRawHllOfUnion(byte[] destinationHll, List<byte[]> hllsToMerge) {
    // Add union of input hlls into a raw hll (one register per byte), leaving destination hll alone
    byte[] target = new byte[TOTAL_REGISTERS];
    mergeMultipleHllIntoTarget(target, destinationHll, hllsToMerge);
    return target;
  }

  @VisibleForTesting
  static int getRegisterIndex(long hashValue) {
    return (int) (hashValue & REGISTER_INDEX_MASK);
  }

  @VisibleForTesting
  static int getRegisterValue(long hashValue) {
    // The low 14 bits pick the register, and the rest are scanned for the first 1 bit. The value
    // is 1 + the number of trailing zeros, e.g. remaining bits ...1000 give 4. Bit 50 is forced
    // on, so the loop stops by 51 and the result is 1..51. That fits a six-bit dense register but
    // can exceed the sparse VAL maximum of 32.
    hashValue >>= REGISTER_INDEX_NUM_BITS;
    // If the hash value has no set bits somewhere, we still want it counted, so set the next bit higher than that
    hashValue |= 1L << REGISTER_VALUE_NUM_BITS;

    int zeroCount = 1;
    for (long currentBitMask = 1; ((hashValue & currentBitMask) == 0); currentBitMask <<= 1) {
      zeroCount++;
    }
    return zeroCount;
  }

  /**
   * Register i occupies bits 6i..6i+5 after the header, least significant first, and can straddle
   * two bytes. Example: register 5 starts at bit 30, so its low 2 bits are bits 6-7 of byte 19 and
   * its high 4 bits are bits 0-3 of byte 20. The last register, 16383, sits in bits 2-7 of byte
   * 12303, hence the bounds check on the following byte.
   */
  @VisibleForTesting
  static int getDenseRegisterValue(byte[] hllArray, int registerIndex) {
    int hllArrayIndex = (registerIndex * BITS_PER_REGISTER) / BITS_IN_BYTE + HEADER_BYTE_COUNT;
    int rightShiftAmount = (registerIndex * BITS_PER_REGISTER) & 7;
    int leftShiftAmount = BITS_IN_BYTE - rightShiftAmount;
    int lowerBits = (hllArray[hllArrayIndex] & BYTE_MASK);
    hllArrayIndex++;
    int upperBits = (hllArrayIndex >= hllArray.length ? 0 : (hllArray[hllArrayIndex] & BYTE_MASK));
    return ((lowerBits >>> rightShiftAmount) | (upperBits << leftShiftAmount)) & REGISTER_VALUE_MASK;
  }

  /**
   * Registers only grow: a value not above the current one leaves the array untouched and reports
   * no update. registerValue must be below 64 or it would spill into the neighbouring register.
   */
  private static HyperLogLogAddResult setDenseRegisterValue(byte[] hllArray, int registerIndex, int registerValue) {
    if (registerValue <= getDenseRegisterValue(hllArray, registerIndex)) {
      return new HyperLogLogAddResult(hllArray, false);
    }

    int hllByteIndex = (registerIndex * BITS_PER_REGISTER) / BITS_IN_BYTE + HEADER_BYTE_COUNT;
    int leftShiftAmount = (registerIndex * BITS_PER_REGISTER) & 7;
    int rightShiftAmount = BITS_IN_BYTE - leftShiftAmount;

    // The register's bits are cleared before OR-ing, since the old value may have bits the new one
    // lacks. The compound assignment narrows back to byte, dropping bits shifted past bit 7; the
    // next byte receives those.
    hllArray[hllByteIndex] &= ~(REGISTER_VALUE_MASK << leftShiftAmount);
    hllArray[hllByteIndex] |= (registerValue << leftShiftAmount);
    hllByteIndex++;

    if (hllByteIndex < hllArray.length) {
      hllArray[hllByteIndex] &= ~(REGISTER_VALUE_MASK >>> rightShiftAmount);
      hllArray[hllByteIndex] |= registerValue >>> rightShiftAmount;
    }
    return new HyperLogLogAddResult(hllArray, true);
  }

  static long getCachedCardinality(byte[] hllArray) {
    return readCardinalityValue(hllArray);
  }

  private static void storeCardinalityValue(byte[] hllArray, long cardinalityValue) {
    storeLongValueInByteArray(cardinalityValue, hllArray, HEADER_CARDINALITY_INDEX);
  }

  private static long readCardinalityValue(byte[] hllArray) {
    return readLongValueFromByteArray(hllArray, HEADER_CARDINALITY_INDEX);
  }

  /**
   * The flag is bit 7 of byte 15, which is also the sign bit of the little-endian long at bytes
   * 8-15. Storing any non-negative count clears it, so storeCardinalityValue marks the cache valid
   * without a separate step.
   */
  static void invalidateCardinality(byte[] hllArray) {
    hllArray[HEADER_CARDINALITY_INDEX + Long.BYTES - 1] |= INVALID_CARDINALITY_FLAG_BIT;
  }

  static boolean cardinalityIsValid(byte[] hll) {
    return (hll[HEADER_CARDINALITY_INDEX + Long.BYTES - 1] & INVALID_CARDINALITY_FLAG_BIT) == 0;
  }

  private static void storeLongValueInByteArray(long value, byte[] b, int offset) {
    b[offset] = (byte) value;
    b[offset + 1] = (byte) (value >> 8);
    b[offset + 2] = (byte) (value >> 16);
    b[offset + 3] = (byte) (value >> 24);
    b[offset + 4] = (byte) (value >> 32);
    b[offset + 5] = (byte) (value >> 40);
    b[offset + 6] = (byte) (value >> 48);
    b[offset + 7] = (byte) (value >> 56);
  }

  /**
   * Only the top byte is left unmasked; after the shift by 56 its sign-extended bits fall off
   * above bit 63.
   */
  private static long readLongValueFromByteArray(byte[] b, int offset) {
    return ((long) (b[offset + 7]) << 56)
        | ((b[offset + 6] & 0xFFL) << 48)
        | ((b[offset + 5] & 0xFFL) << 40)
        | ((b[offset + 4] & 0xFFL) << 32)
        | ((b[offset + 3] & 0xFFL) << 24)
        | ((b[offset + 2] & 0xFFL) << 16)
        | ((b[offset + 1] & 0xFFL) << 8)
        | (b[offset] & 0xFFL);
  }

  /**
   * Sums x + x^2*1 + x^4*2 + x^8*4 + ... until a term no longer changes the double, which
   * converges for x in [0,1). x == 1 means every register is zero; infinity then makes the
   * estimate 0.
   */
  @VisibleForTesting
  static double calculateSigma(double x) {
    if (x == 1.) {
      return Double.POSITIVE_INFINITY;
    } else {
      double y = 1;
      double curSum = x;
      double prevSum;
      do {
        x *= x;
        prevSum = curSum;
        curSum += x * y;
        y += y;
      } while (prevSum != curSum);
      return curSum;
    }
  }

  /**
   * Returns 0 at the endpoints 0 and 1. Otherwise it subtracts (1 - x^(1/2^k))^2 / 2^k from 1 - x
   * for k = 1, 2, ... until the sum stops changing, then divides by 3.
   */
  @VisibleForTesting
  static double calculateTau(double x) {
    if (x == 0. || x == 1.) {
      return 0.;
    } else {
      double y = 1.0;
      double curSum = 1. - x;
      double prevSum;
      do {
        x = Math.sqrt(x);
        prevSum = curSum;
        y /= 2;
        curSum -= Math.pow(1 - x, 2) * y;
      } while (prevSum != curSum);
      return curSum / 3;
    }
  }

  /**
   * Every 3 bytes hold exactly 4 registers (24 bits), so the loop runs 12288 / 3 = 4096 times and
   * counts all 16384 registers without crossing groups. Registers are read least significant
   * first, matching getDenseRegisterValue.
   */
  private static void populateHistogramFromDense(byte[] hllArray, int[] histogram) {
    int i = HEADER_BYTE_COUNT;
    while (i < hllArray.length - 2) {
      int r0 = hllArray[i] & BYTE_MASK & REGISTER_VALUE_MASK;
      int r1 = ((hllArray[i] & BYTE_MASK) >> 6 | (hllArray[i + 1] & BYTE_MASK) << 2)
          & REGISTER_VALUE_MASK;
      int r2 = ((hllArray[i + 1] & BYTE_MASK) >> 4 | (hllArray[i + 2] & BYTE_MASK) << 4)
          & REGISTER_VALUE_MASK;
      int r3 = ((hllArray[i + 2] & BYTE_MASK) >> 2) & REGISTER_VALUE_MASK;
      histogram[r0]++;
      histogram[r1]++;
      histogram[r2]++;
      histogram[r3]++;
      i += 3;
    }
  }

  /**
   * The array length picks the format: 12304 is dense, 16384 is raw (one register per byte, no
   * header), and anything else is parsed as sparse opcodes. The histogram has 52 slots because
   * register values run 0..51.
   */
  private static long calculateCardinality(byte[] hllArray) {
    int[] histogram = new int[REGISTER_VALUE_NUM_BITS + 2];

    if(hllArray.length == DENSE_REPRESENTATION_BYTE_COUNT) {
      // Dense values are packed six bits per register
      populateHistogramFromDense(hllArray, histogram);
    } else if (hllArray.length == TOTAL_REGISTERS) {
      // Raw values are simply stored one register per byte
      for (int registerValue : hllArray) {
        histogram[registerValue]++;
      }
    } else {
      new HistogramSparseParser(hllArray, histogram).parse();
    }

    double z = TOTAL_REGISTERS *
        calculateTau((TOTAL_REGISTERS - histogram[REGISTER_VALUE_NUM_BITS + 1])
            / (double) TOTAL_REGISTERS);
    // Horner-style: each pass halves the running total, so histogram[i] ends up weighted by 2^-i.
    for (int i = REGISTER_VALUE_NUM_BITS; i >= 1; --i) {
      z += histogram[i];
      z *= 0.5;
    }
    z += TOTAL_REGISTERS * calculateSigma(histogram[0] / (double) TOTAL_REGISTERS);

    // HLL_ALPHA_INF is 0.5 / ln 2, about 0.7213. With all registers zero, z is infinite and the
    // result is 0.
    return Math.round(HLL_ALPHA_INF * TOTAL_REGISTERS * TOTAL_REGISTERS / z);
  }

  private static HyperLogLogAddResult setSparseRegisterValue(byte[] hllArray, int registerIndex, int registerValue,
                                                             int hllSparseMaxBytes) {
    // A sparse array with no opcode bytes covers no registers.
    if (hllArray.length == HEADER_BYTE_COUNT) {
      throw new CorruptedHyperLogLogException("Corrupted HLL detected");
    }
    // A VAL opcode holds at most 32, so larger values force conversion to dense.
    if (registerValue > VAL_OPCODE_MAX_VALUE) {
      return setDenseRegisterValue(promoteToDense(hllArray), registerIndex, registerValue);
    }

    // Find opcode to be changed
    TargetOpcodeInfo targetOpcodeInfo = TargetOpcodeInfo.findTargetOpcode(hllArray, registerIndex);

    // An equal or lower value leaves a VAL run unchanged, keeping the cached count.
    if (targetOpcodeInfo.isVal() && getValRegisterValue(hllArray[targetOpcodeInfo.currentIndex]) >= registerValue) {
      return new HyperLogLogAddResult(hllArray, false); // new value is not higher than existing, do not increase cardinality
    }

    SparseSetState state = generateInitialState(hllArray, registerIndex, registerValue, targetOpcodeInfo);
    state.handleMerges(hllArray);

    // When the target is the first opcode, previousOpcodeIndex is 15, the last header byte, and
    // only its size is read here. That byte counts as a one-byte opcode whenever the invalid flag
    // is set or the cached count is below 2^62, so the rewrite starts at byte 16.
    int prevOpcodeSizeInBytes = OpcodeType.getOpcodeTypeFromByte(hllArray[state.previousOpcodeIndex]).sizeInBytes;
    // changeInSize is the new byte count minus the bytes between the end of the previous opcode
    // and nextOpcodeIndex. Example: on a fresh sparse array, setting register 100 replaces the
    // two-byte XZERO (previous 15, next 18) with XZERO+VAL+XZERO, giving 5 - (18 - 15) + 1 = 3.
    int changeInSize = state.numberOfOpcodeBytes - (state.nextOpcodeIndex - state.previousOpcodeIndex) + prevOpcodeSizeInBytes;
    // Only growth is limited by hllSparseMaxBytes; a shrinking or same-size rewrite always stays
    // sparse. Past the limit the whole array is converted and the value is written in dense form.
    if (changeInSize > 0 && changeInSize + hllArray.length > hllSparseMaxBytes) {
      return setDenseRegisterValue(promoteToDense(hllArray), registerIndex, registerValue);
    }

    // Make room for new opcode sequence or remove opcodes
    hllArray = insertNewOpcodeSequence(hllArray, changeInSize, prevOpcodeSizeInBytes, state);

    return new HyperLogLogAddResult(hllArray, true);
  }

  private static SparseSetState generateInitialState(byte[] hllArray, int registerIndex, int registerValue,
                                                     TargetOpcodeInfo targetOpcodeInfo) {
    // A one-register ZERO or VAL is swapped for one VAL byte. A one-register XZERO goes through
    // the split path, which then emits only the VAL.
    if (targetOpcodeInfo.isReplaceableInPlace()) {
      // Replace the single-register opcode with a VAL opcode holding the new value
      return new SparseSetState(new byte[] {getValOpcode(registerValue, 1)}, targetOpcodeInfo, 1);
    }

    // Create state for new opcode sequence; a split needs at most XZERO + VAL + XZERO bytes
    SparseSetState state = new SparseSetState(new byte[5], targetOpcodeInfo, 0);

    if (targetOpcodeInfo.isZeroOrXZero()) {
      // Split original opcode to accommodate new value
      state.splitZeroOrXZeroOpcode(registerIndex, registerValue, targetOpcodeInfo);
    } else {
      // Splitting a VAL keeps its old value on both sides, giving at most 3 bytes.
      int currentRegisterValue = getValRegisterValue(hllArray[targetOpcodeInfo.currentIndex]);

      state.splitValOpcode(registerIndex, registerValue, currentRegisterValue, targetOpcodeInfo);
    }
    return state;
  }

  /**
   * Replaces the bytes between the end of the previous opcode and nextOpcodeIndex with the new
   * sequence. With changeInSize 0 the given array is overwritten in place; otherwise a new array
   * is returned, so the caller must keep the return value.
   */
  private static byte[] insertNewOpcodeSequence(byte[] hllArray, int changeInSize, int sizeOfPreviousOpcode, SparseSetState state) {
    int previousOpcodeEndIndex = state.previousOpcodeIndex + sizeOfPreviousOpcode;
    if (changeInSize != 0) {
      // Make space for (or remove) opcode bytes in between previous and next opcode
      // Copy hll array up to and including the previous opcode
      byte[] newHllArray = new byte[hllArray.length + changeInSize];
      // The prefix copy includes the header, so the encoding byte and cardinality bytes carry
      // over; the caller invalidates the count after a change.
      System.arraycopy(hllArray, 0, newHllArray, 0, previousOpcodeEndIndex);

      // Copy next opcode and rest of hll array
      System.arraycopy(hllArray, state.nextOpcodeIndex, newHllArray,
          previousOpcodeEndIndex + state.numberOfOpcodeBytes,
          hllArray.length - state.nextOpcodeIndex);
      hllArray = newHllArray;
    }

    System.arraycopy(state.newOpcodeSequence, 0, hllArray, previousOpcodeEndIndex,
        state.numberOfOpcodeBytes);
    return hllArray;
  }

  @VisibleForTesting
  static boolean isZeroOpcode(byte byteToCheck) {
    return ((byteToCheck & OpcodeType.ZERO.bitMask) == OpcodeType.ZERO.opcodeBitValue);
  }

  @VisibleForTesting
  static boolean isXZeroOpcode(byte byteToCheck) {
    return ((byteToCheck & OpcodeType.XZERO.bitMask) == OpcodeType.XZERO.opcodeBitValue);
  }

  @VisibleForTesting
  static boolean isValOpcode(byte byteToCheck) {
    return ((byteToCheck & OpcodeType.VAL.bitMask) == OpcodeType.VAL.opcodeBitValue);
  }

  @VisibleForTesting
  static int getZeroOpcodeRunLength(byte zeroOpcode) {
    // The lower 6 bits hold the run length minus one, so add 1 (0b0 is length one)
    return ((zeroOpcode & 63) + 1);
  }

  /**
   * Example: 0x7F 0xFF gives 16383 + 1 = 16384, a run covering every register.
   */
  @VisibleForTesting
  static int getXZeroOpcodeRunLength(byte xzeroByte1, byte xzeroByte2) {
    // The length bits hold the run length minus one, so add 1
    // (opcode is 01xxxxxx xxxxxxxx, where x's are length bits encoded big-endian)
    int runLengthHighBits = xzeroByte1 & 63; // Run length is contained in all but first two bits of byte 0
    runLengthHighBits = runLengthHighBits << BITS_IN_BYTE; // Shift the high order part of the run length up a byte
    return (runLengthHighBits | (xzeroByte2 & BYTE_MASK)) + 1;
  }

  @VisibleForTesting
  static int getValRunLength(byte valOpcode) {
    return (valOpcode & 3) + 1;
  }

  @VisibleForTesting
  static int getValRegisterValue(byte valOpcode) {
    // >>> binds before &, so bits 6-2 are shifted down and then masked. Example: 0x89 gives value
    // 3.
    return (valOpcode >>> 2 & 31) + 1;
  }

  /**
   * Construct a new opcode with new value and run length at that value
   */
  private static byte getValOpcode(int newValue, int opCodeRunLength) {
    // mask out only lowest 5 bits (value cannot be greater than 32) in case original value was 0
    int valueBits = (newValue - 1) & 31;
    // Value is stored in bits 6-2 of opcode byte, so shift over 2
    valueBits = valueBits << 2;
    // The topmost bit of a val opcode is 1 (VAL opcode identifier 1XXXXXXX)
    valueBits = valueBits | OpcodeType.VAL.opcodeBitValue;
    // Set run length, stored minus one
    valueBits = valueBits | (opCodeRunLength - 1);
    // Example: value 3 with run 2 gives 0x80 | (2 << 2) | 1 = 0x89.
    return (byte) valueBits;
  }

  @VisibleForTesting
  static boolean isSparse(byte[] hllArray) {
    return hllArray[HEADER_ENCODING_INDEX] == HLL_SPARSE_ENCODING;
  }

  static boolean isDense(byte[] hllArray) {
    return hllArray[HEADER_ENCODING_INDEX] == HLL_DENSE_ENCODING;
  }

  static boolean isInvalidEncoding(byte[] hllArray) {
    return !isSparse(hllArray) && !isDense(hllArray);
  }

  /**
   * Check basic hll validity. This checks that the header is correct for hll arrays
   * @param array the byte array to check
   */

  public static void validateHyperLogLogArray(byte[] array) {
    // Sparse arrays only need the 16-byte minimum here.
    if (array.length < HEADER_BYTE_COUNT || array[0] != 'H' || array[1] != 'Y' || array[2] != 'L' || array[3] != 'L' || isInvalidEncoding(array) || (isDense(array)
        && array.length != DENSE_REPRESENTATION_BYTE_COUNT)) {
      throw new InvalidHyperLogLogException("Invalid HyperLogLog");
    }
  }

  private static byte[] promoteToDense(byte[] sparseHll) {
    if (sparseHll[HEADER_ENCODING_INDEX] == HLL_DENSE_ENCODING) {
      return sparseHll;
    }

    byte[] denseHll = initializeDenseHyperLogLog();

    new PromotingSparseParser(sparseHll, denseHll).parse();

    return denseHll;
  }

  /**
   * Merge one sparse or dense hll into the target, keeping the maximum value of each register.
   * The target is a raw hll array (1 register per byte).
   * @param target target to merge the given hll into
   * @param hllToMerge hll to merge in to the target
   * @return true if the given hll is dense
   */
  private static boolean mergeOneHllIntoTarget(byte[] target, byte[] hllToMerge) {
    // Header and encoding are checked here; sparse structure is checked by the parser.
    validateHyperLogLogArray(hllToMerge);
    if (isSparse(hllToMerge)) {
      new MergeSparseParser(hllToMerge, target).parse();
      return false;
    } else {
      for (int i=0; i<TOTAL_REGISTERS; i++) {
        int registerValue = getDenseRegisterValue(hllToMerge, i);
        if (registerValue > target[i]) {
          target[i] = (byte) registerValue;
        }
      }
      return true;
    }
  }

  /**
   * hllArray may differ from the array passed in.
   */
  public static class HyperLogLogAddResult {
    private final byte[] hllArray;
    private final boolean updated;

    private HyperLogLogAddResult(byte[] hllArray, boolean updated) {
      this.hllArray = hllArray;
      this.updated = updated;
    }

    public boolean causedUpdate() {
      return updated;
    }

    public byte[] getHllArray() {
      return hllArray;
    }
  }

  /**
   * Reads every opcode in order, and the runs must total exactly 16384 or the array is rejected.
   * Zero runs only advance the count, so an overlong zero run is caught by the final check; VAL
   * runs are bounds-checked before writing.
   */
  private static abstract class SparseParser {
    byte[] sparseHllArray;
    int currentRegister = 0;
    int currentIndex = HEADER_BYTE_COUNT;

    void parse() {
      while (shouldContinue()) {
        byte currentOpcodeByte = getCurrentOpcodeByte();

        if (isZeroOpcode(currentOpcodeByte)) {
          handleZeroOpcode(currentOpcodeByte);
        } else if (isXZeroOpcode(currentOpcodeByte)) {
          handleXZeroOpcode(currentOpcodeByte);
        } else {
          handleValOpcode(currentOpcodeByte);
        }
      }

      validateRegisterCount();
    }

    private boolean shouldContinue() {
      return currentIndex < sparseHllArray.length;
    }

    private byte getCurrentOpcodeByte() {
      return sparseHllArray[currentIndex];
    }

    private void handleZeroOpcode(byte opcodeByte) {
      int zeroOpcodeRunLength = getZeroOpcodeRunLength(opcodeByte);
      useZeroOpcodeRunLength(zeroOpcodeRunLength);
      currentIndex++;
    }

    private void handleXZeroOpcode(byte opcodeByte) {
      int nextIndex = currentIndex + 1;
      // A lone trailing XZERO byte means the array is truncated.
      if (nextIndex >= sparseHllArray.length) {
        throw new CorruptedHyperLogLogException("Corrupted HLL detected");
      }
      int xZeroOpcodeRunLength = getXZeroOpcodeRunLength(opcodeByte, sparseHllArray[nextIndex]);
      useXZeroOpcodeRunLength(xZeroOpcodeRunLength);
      currentIndex += 2;
    }

    private void handleValOpcode(byte opcodeByte) {
      int runLength = getValRunLength(opcodeByte);
      int registerValue = getValRegisterValue(opcodeByte);
      useValOpcodeRunLengthAndValue(runLength, registerValue);
      currentIndex++;
    }

    private void validateRegisterCount() {
      if (currentRegister != TOTAL_REGISTERS) {
        throw new CorruptedHyperLogLogException("Corrupted HLL detected");
      }
    }

    abstract void useZeroOpcodeRunLength(int runLength);
    abstract void useXZeroOpcodeRunLength(int runLength);
    abstract void useValOpcodeRunLengthAndValue(int runLength, int registerValue);
  }

  private static class HistogramSparseParser extends SparseParser {
    private final int[] histogram;

    private HistogramSparseParser(byte[] hllArray, int[] histogram) {
      sparseHllArray = hllArray;
      this.histogram = histogram;
    }

    @Override
    void useZeroOpcodeRunLength(int runLength) {
      histogram[0] += runLength;
      currentRegister += runLength;
    }

    @Override
    void useXZeroOpcodeRunLength(int runLength) {
      histogram[0] += runLength;
      currentRegister += runLength;
    }

    @Override
    void useValOpcodeRunLengthAndValue(int runLength, int registerValue) {
      histogram[registerValue] += runLength;
      currentRegister += runLength;
    }
  }

  /**
   * The dense target starts all zero, so zero runs need no writes and each VAL write always raises
   * its register.
   */
  private static class PromotingSparseParser extends SparseParser {
    private final byte[] denseHll;

    private PromotingSparseParser(byte[] sparseHll, byte[] denseHll) {
      sparseHllArray = sparseHll;
      this.denseHll = denseHll;
    }

    @Override
    void useZeroOpcodeRunLength(int runLength) {
      currentRegister += runLength;
    }

    @Override
    void useXZeroOpcodeRunLength(int runLength) {
      currentRegister += runLength;
    }

    @Override
    void useValOpcodeRunLengthAndValue(int runLength, int registerValue) {
      // Checked before writing, so a bad run cannot index past the last register.
      if (runLength + currentRegister > TOTAL_REGISTERS) {
        throw new CorruptedHyperLogLogException("Corrupted HLL detected");
      }
      while (runLength-- > 0) {
        setDenseRegisterValue(denseHll, currentRegister++, registerValue);
      }
    }
  }

  private static class MergeSparseParser extends SparseParser {
    private final byte[] target;

    private MergeSparseParser(byte[] hllToMerge, byte[] target) {
      sparseHllArray = hllToMerge;
      this.target = target;
    }

    @Override
    void useZeroOpcodeRunLength(int runLength) {
      currentRegister += runLength;
    }

    @Override
    void useXZeroOpcodeRunLength(int runLength) {
      currentRegister += runLength;
    }

    @Override
    void useValOpcodeRunLengthAndValue(int runLength, int registerValue) {
      if (runLength + currentRegister > TOTAL_REGISTERS) {
        throw new CorruptedHyperLogLogException("Corrupted HLL detected");
      }
      while (runLength-- > 0) {
        if (registerValue > target[currentRegister]) {
          target[currentRegister] = (byte) registerValue;
        }
        currentRegister++;
      }
    }
  }

  private static class SparseSetState {
    private final byte[] newOpcodeSequence;
    private int previousOpcodeIndex;
    private int nextOpcodeIndex;
    private int numberOfOpcodeBytes;
    private boolean leftmostNewOpcodeIsVal = true;
    private boolean rightmostNewOpcodeIsVal = true;

    /**
     * The bytes from the end of the opcode at previousOpcodeIndex up to nextOpcodeIndex are
     * replaced by the first numberOfOpcodeBytes of newOpcodeSequence.
     */
    private SparseSetState(byte[] newOpcodeSequence,
                           TargetOpcodeInfo targetOpcodeInfo,
                           int numberOfOpcodes) {
      this.newOpcodeSequence = newOpcodeSequence;
      this.previousOpcodeIndex = targetOpcodeInfo.previousOpcodeIndex;
      this.nextOpcodeIndex = targetOpcodeInfo.getNextOpcodeIndex();
      this.numberOfOpcodeBytes = numberOfOpcodes;
    }

    /**
     * Example: a fresh XZERO over 0..16383 with register 100 gives XZERO(100), VAL, XZERO(16283):
     * 5 bytes, the buffer's capacity. The side flags block merging with a neighbouring VAL when
     * the new sequence starts or ends with a zero run.
     */
    private void splitZeroOrXZeroOpcode(int registerIndex, int registerValue, TargetOpcodeInfo targetOpcodeInfo) {
      // Create opcodes to separate existing run-length from new value being added

      // If run length between left edge and new value is not zero
      if (registerIndex != targetOpcodeInfo.firstRegister) {
        // Create opcode that will cover registers up to but not including new value being added
        addZeroOrXZeroOpcode(registerIndex - targetOpcodeInfo.firstRegister);
        leftmostNewOpcodeIsVal = false;
      }

      addValOpcode(registerValue, 1);

      // If run length between new value and right most length is not zero
      if (registerIndex != targetOpcodeInfo.lastRegister) {
        // Create opcode that will cover right side of new value
        addZeroOrXZeroOpcode(targetOpcodeInfo.lastRegister - registerIndex);
        rightmostNewOpcodeIsVal = false;
      }
    }

    private void splitValOpcode(int registerIndex, int newRegisterValue, int currentRegisterValue,
                                TargetOpcodeInfo targetOpcodeInfo) {
      if (registerIndex != targetOpcodeInfo.firstRegister) {
        addValOpcode(currentRegisterValue, registerIndex - targetOpcodeInfo.firstRegister);
      }

      addValOpcode(newRegisterValue, 1);

      if (registerIndex != targetOpcodeInfo.lastRegister) {
        addValOpcode(currentRegisterValue,
            targetOpcodeInfo.lastRegister - registerIndex);
      }
    }

    /**
     * Add a ZERO or XZERO opcode covering the given number of zero registers.
     * @param zeroOpcodeLength number of zeros to set
     */
    private void addZeroOrXZeroOpcode(int zeroOpcodeLength) {
      // Lengths up to 64 fit a ZERO byte, stored minus one; longer runs use XZERO with 14
      // big-endian length bits. Example: 100 is stored as 99 and written as 0x40 0x63.
      int opCodeRunLengthToSet = zeroOpcodeLength - 1;
      if (opCodeRunLengthToSet < ZERO_OPCODE_MAX_RUN_LENGTH) {
        newOpcodeSequence[numberOfOpcodeBytes] = (byte) opCodeRunLengthToSet;
        numberOfOpcodeBytes++;
      } else {
        newOpcodeSequence[numberOfOpcodeBytes] = (byte) ((opCodeRunLengthToSet >> BITS_IN_BYTE) | (OpcodeType.XZERO.opcodeBitValue));
        newOpcodeSequence[numberOfOpcodeBytes+1] = (byte) (opCodeRunLengthToSet & BYTE_MASK);
        numberOfOpcodeBytes += 2;
      }
    }

    private void addValOpcode(int newValue, int opCodeRunLength) {
      newOpcodeSequence[numberOfOpcodeBytes] = getValOpcode(newValue, opCodeRunLength);
      numberOfOpcodeBytes++;
    }

    /**
     * Both merges must run before changeInSize is computed, because they move previousOpcodeIndex
     * and nextOpcodeIndex.
     */
    private void handleMerges(byte[] hllArray) {
      mergePreviousValOpcodeIfNecessary(hllArray);
      mergeNextValOpcodeIfNecessary(hllArray);
    }

    /**
     * Folds a preceding VAL with the same value into the first new byte when the combined run is
     * at most 4, widening the replaced span leftward to cover it.
     */
    private void mergePreviousValOpcodeIfNecessary(byte[] hllArray) {
      // An index below the header size means there is no previous opcode; the last header byte
      // may have its top bit set and must not be read as a VAL opcode
      if ((previousOpcodeIndex >= HEADER_BYTE_COUNT) && isValOpcode(hllArray[previousOpcodeIndex]) && leftmostNewOpcodeIsVal) {
        // If previous was val opcode with same value as current, combine run lengths
        int previousOpcodeValue = getValRegisterValue(hllArray[previousOpcodeIndex]);
        if (previousOpcodeValue == getValRegisterValue(newOpcodeSequence[0])) {
          int combinedRunLength = getValRunLength(hllArray[previousOpcodeIndex]) + getValRunLength(newOpcodeSequence[0]);
          if (combinedRunLength <= VAL_OPCODE_MAX_RUN_LENGTH) {
            newOpcodeSequence[0] = getValOpcode(previousOpcodeValue, combinedRunLength);
            // Steps back past the absorbed VAL, and one byte further when the byte two back
            // matches the XZERO pattern, so the index lands on the first byte of that two-byte
            // opcode.
            previousOpcodeIndex--;
            int check = previousOpcodeIndex - 1;
            if (check >= HEADER_BYTE_COUNT && isXZeroOpcode(hllArray[check])) {
              previousOpcodeIndex--;
            }
          }
        }
      }
    }

    /**
     * Mirror of the left merge: the next VAL is absorbed by moving nextOpcodeIndex past it.
     */
    private void mergeNextValOpcodeIfNecessary(byte[] hllArray) {
      // If this is not the last opcode, and next opcode can be combined with new opcode and should be, combine
      if (nextOpcodeIndex != hllArray.length && isValOpcode(hllArray[nextOpcodeIndex]) && rightmostNewOpcodeIsVal) {
        int lastOpcodeIndex = numberOfOpcodeBytes - 1;
        int nextOpcodeValue = getValRegisterValue(newOpcodeSequence[lastOpcodeIndex]);
        if (nextOpcodeValue == getValRegisterValue(hllArray[nextOpcodeIndex])) {
          int combinedRunLength = getValRunLength(newOpcodeSequence[lastOpcodeIndex]) + getValRunLength(hllArray[nextOpcodeIndex]);

          if (combinedRunLength <= VAL_OPCODE_MAX_RUN_LENGTH) {
            newOpcodeSequence[lastOpcodeIndex] = getValOpcode(nextOpcodeValue, combinedRunLength);
            nextOpcodeIndex++;
          }
        }
      }
    }
  }

  private static class TargetOpcodeInfo {
    private final int currentIndex;
    private final int firstRegister;
    private final int previousOpcodeIndex;
    private final int opcodeRunLength;
    private final OpcodeType opcodeType;
    private final int lastRegister;

    private TargetOpcodeInfo(int currentIndex, int firstRegister, int previousOpcodeIndex,
                             int opcodeRunLength, OpcodeType opcodeType) {
      this.currentIndex = currentIndex;
      this.firstRegister = firstRegister;
      this.previousOpcodeIndex = previousOpcodeIndex;
      this.opcodeRunLength = opcodeRunLength;
      this.opcodeType = opcodeType;
      this.lastRegister = firstRegister + opcodeRunLength - 1;
    }

    /**
     * Walks opcodes from byte 16, summing run lengths, until one covers registerIndex.
     * previousOpcodeIndex stays at 15 when the first opcode is the target. Runs that end before
     * the register is reached mean the array is corrupted.
     */
    private static TargetOpcodeInfo findTargetOpcode(byte[] hllArray, int registerIndex) {
      int currentIndex = HEADER_BYTE_COUNT;
      int firstRegister = 0;
      int opcodeRunLength;
      OpcodeType opcodeType;
      int previousOpcodeIndex = currentIndex - 1;

      while (true) {
        if (isZeroOpcode(hllArray[currentIndex])) {
          opcodeRunLength = getZeroOpcodeRunLength(hllArray[currentIndex]);
          opcodeType = OpcodeType.ZERO;
        } else if (isValOpcode(hllArray[currentIndex])) {
          opcodeRunLength = getValRunLength(hllArray[currentIndex]);
          opcodeType = OpcodeType.VAL;
        } else {
          // An XZERO needs its second byte.
          if (currentIndex + 1 >= hllArray.length) {
            throw new CorruptedHyperLogLogException("Corrupted HLL detected");
          }
          opcodeRunLength = getXZeroOpcodeRunLength(hllArray[currentIndex],
              hllArray[currentIndex + 1]);
          opcodeType = OpcodeType.XZERO;
        }

        if (registerIndex < firstRegister + opcodeRunLength) {
          break;
        }

        previousOpcodeIndex = currentIndex;
        currentIndex += opcodeType.sizeInBytes;
        firstRegister += opcodeRunLength;
        if (!(currentIndex < hllArray.length)) {
          break;
        }
      }
      if (currentIndex >= hllArray.length) {
        throw new CorruptedHyperLogLogException("Corrupted HLL detected");
      }
      return new TargetOpcodeInfo(currentIndex, firstRegister, previousOpcodeIndex, opcodeRunLength, opcodeType);
    }

    private boolean isZeroOrXZero() {
      return this.opcodeType == OpcodeType.ZERO || (this.opcodeType == OpcodeType.XZERO);
    }

    private boolean isVal() {
      return this.opcodeType == OpcodeType.VAL;
    }

    private boolean isReplaceableInPlace() {
      return (this.opcodeRunLength == 1) && (this.opcodeType == OpcodeType.ZERO || this.opcodeType == OpcodeType.VAL);
    }

    private int getNextOpcodeIndex() {
      return (currentIndex + this.opcodeType.sizeInBytes);
    }
  }

}
