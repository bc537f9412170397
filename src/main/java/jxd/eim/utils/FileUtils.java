/*
 * Turns a byte count into a size text in 1024-based units with one decimal, e.g. 1536 gives 1.5
 * KB.
 */
package jxd.eim.utils;

/**
 * File size texts.
 */
public class FileUtils {

    public static String convertFileSize(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        if (size >= gb) {
            return String.format("%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            return String.format("%.1f MB", (float) size / mb);
        } else if (size >= kb) {
            return String.format("%.1f KB", (float) size / kb);
        }
        // Anything under 1024, negatives included, stays in whole bytes.
        return size + " B";
    }
}
