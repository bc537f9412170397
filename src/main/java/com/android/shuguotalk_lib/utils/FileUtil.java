/*
 * Checks whether a file or directory exists at the given path.
 */
package com.android.shuguotalk_lib.utils;

import java.io.File;

public class FileUtil {
	/**
	 * @param path
	 * @return 文件是否存在
	 */
	static public boolean isFileExist(String path) {
		File file = new File(path);
		if (file != null && file.exists()) {
			return true;
		}
		return false;
	}
}
