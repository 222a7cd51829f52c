/*
 * Computes the standard reflected CRC-32 of a byte range using a lookup table that init builds.
 * Java has no unsigned int, so both methods rebuild a logical right shift from signed shifts.
 */
package unnamed;

// CRC-32 (polynomial 0xEDB88320); init() must be called before compute().
public final class Crc32 {

    private static int[] table;

    public static final void init() {
        Crc32.table = new int[256];
        Crc32.buildTable();
    }

    public static final int compute(byte[] data, int offset, int length) {
        int crc = -1;
        for (int i = 0; i < length; i++) {
            int shifted;
            if (crc >= 0) {
                shifted = crc >> 8;
            } else {
                // Clearing the sign bit, shifting, then setting bit 23 equals crc >>> 8: for -1,
                // 0x7FFFFFFF >> 8 is 0x7FFFFF, and adding bit 23 gives 0xFFFFFF.
                shifted = (crc ^ 0x80000000) >> 8 | 0x800000;
            }
            int tableIndex = (crc ^ data[offset + i]) & 0xFF;
            crc = Crc32.table[tableIndex] ^ shifted;
        }
        return ~crc;
    }

    private static void buildTable() {
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int j = 0; j < 8; j++) {
                int shifted;
                if ((value & 1) != 0) {
                    shifted = value >> 1 < 0 ? value >> 1 ^ 0x80000000 : value >> 1;
                    value = 0xEDB88320 ^ shifted;
                } else {
                    value = value >> 1 < 0 ? value >> 1 ^ 0x80000000 : value >> 1;
                }
            }
            Crc32.table[i] = value;
        }
    }
}
