package com.telink.ota.util;

/**
 * byte array helpers
 */
public class Arrays {

    /**
     * @param hex hex text without separators, e.g. "0102" gives {0x01, 0x02}
     */
    public static byte[] hexToBytes(String hex) {
        // An odd trailing digit is dropped. A pair that is not hex throws NumberFormatException.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * @return upper-case hex of each byte joined by separator, "" for null
     */
    public static String bytesToHexString(byte[] array, String separator) {
        if (array == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                sb.append(separator);
            }
            // The mask gives 0..255, so each byte prints as exactly two digits, e.g. -1 as FF.
            sb.append(String.format("%02X", array[i] & 0xFF));
        }
        return sb.toString();
    }

    public static boolean equals(byte[] array1, byte[] array2) {
        return java.util.Arrays.equals(array1, array2);
    }
}
