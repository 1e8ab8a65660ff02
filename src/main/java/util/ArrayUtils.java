package util;

import java.util.Arrays;

public final class ArrayUtils {
    /** Bytes from index from (inclusive) to index to (exclusive). */
    public static byte[] copyRange(byte[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }
}
