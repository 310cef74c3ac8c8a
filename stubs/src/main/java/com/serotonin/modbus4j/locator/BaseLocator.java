// Stand-in for modbus4j (not served by a registry): where one value sits on a slave and how its data-type code decodes it.
package com.serotonin.modbus4j.locator;

import java.math.BigInteger;

public class BaseLocator<T> {
    public static final int COIL_STATUS = 1;
    public static final int INPUT_STATUS = 2;
    public static final int HOLDING_REGISTER = 3;
    public static final int INPUT_REGISTER = 4;

    // Byte orders over the register bytes (high byte first within each register).
    private static final int[] AB = {0, 1}, BA = {1, 0}, ABCD = {0, 1, 2, 3}, CDAB = {2, 3, 0, 1},
            DCBA = {3, 2, 1, 0}, W4 = {0, 1, 2, 3, 4, 5, 6, 7}, W4R = {6, 7, 4, 5, 2, 3, 0, 1};

    private final int slaveId;
    private final int range;
    private final int offset;
    private final int dataType;

    private BaseLocator(int slaveId, int range, int offset, int dataType) {
        if (offset < 0 || offset > 65535) {
            throw new IllegalArgumentException("Invalid offset: " + offset);
        }
        // Register ranges accept only the data types counted in registerCount. modbus4j also
        // decodes others, such as BCD numbers and character strings, which this constructor
        // rejects.
        if (range >= HOLDING_REGISTER && registerCount(dataType) == 0) {
            throw new IllegalArgumentException("Unsupported data type: " + dataType);
        }
        this.slaveId = slaveId;
        this.range = range;
        this.offset = offset;
        this.dataType = dataType;
    }

    public static BaseLocator<Boolean> coilStatus(int slaveId, int offset) {
        return new BaseLocator<>(slaveId, COIL_STATUS, offset, 1);
    }

    public static BaseLocator<Boolean> inputStatus(int slaveId, int offset) {
        return new BaseLocator<>(slaveId, INPUT_STATUS, offset, 1);
    }

    public static BaseLocator<Number> holdingRegister(int slaveId, int offset, int dataType) {
        return new BaseLocator<>(slaveId, HOLDING_REGISTER, offset, dataType);
    }

    public static BaseLocator<Number> inputRegister(int slaveId, int offset, int dataType) {
        return new BaseLocator<>(slaveId, INPUT_REGISTER, offset, dataType);
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getRange() {
        return range;
    }

    public int getOffset() {
        return offset;
    }

    /** Bits or registers the value spans. */
    public int getLength() {
        return range < HOLDING_REGISTER ? 1 : registerCount(dataType);
    }

    private static int registerCount(int dataType) {
        switch (dataType) {
            case 2: case 3: case 22: case 23:
                return 1;
            case 4: case 5: case 6: case 7: case 8: case 9: case 21: case 24: case 25:
                return 2;
            case 27: case 30:
                return 3;
            case 10: case 11: case 12: case 13: case 14: case 15:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Decodes this value from register bytes read from the wire, starting at byte index from:
     * 2/3 (22/23 byte-swapped) give Integer/Short, 4/5 ABCD, 6/7 CDAB and 24/25 DCBA give Long/Integer,
     * 8 ABCD and 9/21 CDAB give Float, 10/11 (12/13 words reversed) BigInteger/Long, 14/15 Double,
     * 27/30 three base-10000 registers (30 least significant first) give BigInteger.
     */
    public Number bytesToValue(byte[] data, int from) {
        switch (dataType) {
            case 2: return (int) bits(data, from, AB);
            case 3: return (short) bits(data, from, AB);
            case 22: return (int) bits(data, from, BA);
            case 23: return (short) bits(data, from, BA);
            case 4: return bits(data, from, ABCD);
            case 5: return (int) bits(data, from, ABCD);
            case 6: return bits(data, from, CDAB);
            case 7: return (int) bits(data, from, CDAB);
            case 24: return bits(data, from, DCBA);
            case 25: return (int) bits(data, from, DCBA);
            case 8: return Float.intBitsToFloat((int) bits(data, from, ABCD));
            case 9: case 21: return Float.intBitsToFloat((int) bits(data, from, CDAB));
            case 10: return new BigInteger(Long.toUnsignedString(bits(data, from, W4)));
            case 11: return bits(data, from, W4);
            case 12: return new BigInteger(Long.toUnsignedString(bits(data, from, W4R)));
            case 13: return bits(data, from, W4R);
            case 14: return Double.longBitsToDouble(bits(data, from, W4));
            case 15: return Double.longBitsToDouble(bits(data, from, W4R));
            case 27: return mod10k(data, from, 0, 1, 2);
            case 30: return mod10k(data, from, 2, 1, 0);
            default: throw new IllegalStateException("Unsupported data type: " + dataType);
        }
    }

    private static long bits(byte[] data, int from, int[] order) {
        long v = 0;
        for (int i : order) {
            v = v << 8 | (data[from + i] & 0xff);
        }
        return v;
    }

    private static BigInteger mod10k(byte[] data, int from, int... registers) {
        BigInteger v = BigInteger.ZERO;
        BigInteger base = BigInteger.valueOf(10000);
        for (int r : registers) {
            v = v.multiply(base).add(BigInteger.valueOf(bits(data, from + 2 * r, AB)));
        }
        return v;
    }
}
