/*
 * Reports storage and memory sizes in bytes and turns byte counts into short labels. Storage
 * figures come from StatFs as available or total blocks times block size. The external volume is
 * measured only when it is mounted, and -1 is returned otherwise; internal figures come from the
 * data directory. Available RAM comes from ActivityManager, and total RAM comes from the MemTotal
 * line of /proc/meminfo, which is read in kB and scaled to bytes.
 */
package com.android.shuguotalk_lib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileSizeUtil {
	/**
	 * Returned by the external-storage queries when the volume is not mounted, so callers must
	 * check for -1 before formatting.
	 */
	private final static int ERROR = -1;
	/**
	 * Pattern "#0" prints no decimals, so a value is rounded to a whole number; for example 1.5
	 * becomes "2" under DecimalFormat's default half-even rounding.
	 */
	private static DecimalFormat fileIntegerFormat = new DecimalFormat("#0");
	// 展示一位小数用这个
	private static DecimalFormat fileDecimalFormat = new DecimalFormat("#0.#");

	public static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Picks the largest unit the size reaches. For example, 1536 bytes gives 1536/1024 = 1.5,
	 * printed as "1.5K" with decimals or "2K" when integer is true.
	 */
	public static String formatFileSize(long size, boolean integer) {
		DecimalFormat df;
		if (!integer) {
			df = fileDecimalFormat;
		} else {
			df = fileIntegerFormat;
		}
		String fileSizeString;
		// Zero fails the size > 0 test and falls into the K branch, so it prints as "0K" rather
		// than "0B".
		if (size < 1024 && size > 0) {
			fileSizeString = df.format((double) size) + "B";
		} else if (size < 1024 * 1024) {
			fileSizeString = df.format((double) size / 1024) + "K";
		} else if (size < 1024 * 1024 * 1024) {
			fileSizeString = df.format((double) size / (1024 * 1024)) + "M";
		} else {
			fileSizeString = df.format((double) size / (1024 * 1024 * 1024))
					+ "G";
		}
		return fileSizeString;
	}

	public static long getAvailableExternalMemorySize() {
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Both factors are long, so the product does not wrap for volumes larger than 2 GB.
			return availableBlocks * blockSize;
		} else {
			return ERROR;
		}
	}

	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * 获取可用内存大小
	 * 
	 * @param context
	 * @return
	 */
	public static long getAvailableMemory(Context context) {
		// 获取android当前可用内存大小
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// Fills mi in place; availMem is a byte count.
		am.getMemoryInfo(mi);
		// mi.availMem; 当前系统的可用内存
		return mi.availMem;
	}

	// //////////////////////////////外部存储空间//////////////////////////////////////////////////
	public static long getTotalExternalMemorySize() {

		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else {
			return ERROR;
		}
	}

	/**
	 * 内部存储空间大小
	 */
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * 总内存大小
	 */
	public static long getTotalMemorySize(Context context) {
		// 获取android手机总内存大小
		String path = "/proc/meminfo";// 系统内存信息文件
		int totalMemSize = 0;
		String firstLine = "";
		FileReader fileReader;
		try {
			fileReader = new FileReader(path);
			BufferedReader br = new BufferedReader(fileReader, 2048);
			// Only the first line is read; the substring starts at "MemTotal:", so any text before
			// it is dropped.
			firstLine = br.readLine();// 读取meminfo第一行，系统总内存大小
			firstLine = firstLine.substring(firstLine.indexOf("MemTotal:"));
			br.close();
			// Every non-digit is stripped, so "MemTotal:  2048000 kB" parses to 2048000, a value
			// in kB.
			totalMemSize = Integer.parseInt(firstLine.replaceAll("\\D+", ""));
		} catch (IOException e) {
			e.printStackTrace();
			// Returns 0 when the file cannot be opened or read.
			return 0;
		}

		// The 1024L factor makes the multiply long: 4096000 kB becomes 4194304000 bytes, which
		// would not fit in an int.
		return totalMemSize * 1024L;
	}

}
