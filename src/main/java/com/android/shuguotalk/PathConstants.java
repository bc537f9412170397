package com.android.shuguotalk;

import android.os.Environment;

/**
 * Folders outside the app's own QuanoNor tree that it also counts and cleans.
 */
public class PathConstants {
	/** 系统录音目录 */
	public final static String audioPath = Environment.getExternalStorageDirectory() + "/Recordings";
}
