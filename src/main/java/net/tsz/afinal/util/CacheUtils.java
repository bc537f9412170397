/*
 * Static helpers for image caching: a table-driven 64-bit CRC for hashing bytes, a bitmap's byte
 * size, a cache location on external or internal storage, byte-prefix matching, and
 * string-to-little-endian UTF-16 conversion.
 */
package net.tsz.afinal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

/**
 * 提供各种缓存与编码相关的方法
 */
public class CacheUtils {
    
	/**
	 * Lookup table filled once at class load, one entry per byte value, each made by eight
	 * shift-and-xor rounds with the fixed constant.
	 */
	private static long[] CRC_TABLE = new long[256];
	static {
		for (int n = 0; n < 256; n++) {
			long c = n;
			int k = 8;
			while (--k >= 0)
				if ((((int) c) & 1) != 0)
					c = -7661587058870466123L ^ (c >> 1);
				else
					c = c >> 1;
			CRC_TABLE[n] = c;
		}
	}
	
	public static int  getBitmapSize(Bitmap bitmap){
        // Row stride times height, so 100 rows of 400 bytes give 40000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
    
    public final static long crc64(byte[] bytes){
		long crc = 0xffffffffffffffffL;
		// Each step indexes the table by the low byte of crc xor the input byte, then xors in crc
		// shifted right by 8; crc starts as all ones and is not inverted at the end.
		for (int i = 0, len = bytes.length; i < len; ++i)
			crc = CRC_TABLE[(((int) crc) ^ bytes[i]) & 0xff] ^ (crc >> 8);
		return crc;
	}

	/**
	 * 缓存文件所在的目录结构为: /SDCard/Android/data/你的应用的包名/cache/  
	 */
	public static File getDiskCacheDir(Context context) {
		String cachePath = "/Android/data/" + context.getPackageName() + "/cache/" ;
		return new File(Environment.getExternalStorageDirectory().getPath() + cachePath);
	}

	public static File getCacheFile(Context context, String uniqueName) {
		String cachePath;
		// Uses the app folder on external storage when it is mounted, otherwise the app's internal
		// cache directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cachePath = getDiskCacheDir(context).getPath();
		} else{
			cachePath = context.getCacheDir().getPath();
		}
		return new File(cachePath + File.separator + uniqueName);
	}
	
	public static boolean hasPrefix(byte[] prefix, byte[] bytes) {
		final int i = prefix.length;
		// A prefix longer than the data never matches, and an empty prefix always matches.
		if (bytes.length < i)
			return false;
		for (int j = 0; j < i; ++j) {
			if (prefix[j] != bytes[j])
				return false;
		}
		return true;
	}
	
	public static byte[] toUtf16LeBytes(String utf8String) {
		final byte[] bytes = new byte[utf8String.length() * 2];
		int j = 0;
		for (char c : utf8String.toCharArray()) {
			// Low byte first, so 'A' (0x0041) becomes 0x41, 0x00, and the output is twice the char
			// count.
			bytes[j++] = (byte) (c & 0xff);
			bytes[j++] = (byte) (c >> 8);
		}
		return bytes;
	}

	public static byte[] toBytes(String utf8String) {
		return toUtf16LeBytes(utf8String);
	}

}
