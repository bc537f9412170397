/*
 * String checks plus hex conversion of byte arrays: parseByte2HexStr writes two upper-case digits
 * per byte and parseHexStr2Byte reads them back.
 */
package jxd.eim.utils;

/**
 * String checks and the hex forms of byte arrays (AES keys).
 */
public class StringUtil {

    public static boolean isNull(String str) {
        // Blank text and the exact lower-case word "null" also count as null, unlike empty, which
        // only checks the length.
        return str == null || str.trim().length() == 0 || "null".equals(str);
    }

    public static boolean empty(String str) {
        return str == null || str.length() == 0;
    }

    public static String parseByte2HexStr(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buf) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    public static byte[] parseHexStr2Byte(String hexStr) {
        if (hexStr.length() < 1) {
            return null;
        }
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < hexStr.length() / 2; i++) {
            // Each pair of digits becomes one byte, e.g. "0AFF" gives {10, -1}; an odd-length
            // string drops its last digit, and a non-hex pair throws NumberFormatException.
            result[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }
}
