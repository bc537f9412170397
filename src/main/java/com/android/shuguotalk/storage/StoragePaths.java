/*
 * Holds the app's external-storage directory locations and its module switch table as static
 * constants.
 */
package com.android.shuguotalk.storage;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
	/**
	 * All app folders live under QuanoNor on external storage. These paths are fixed when the class
	 * loads.
	 */
	public final static String rootDir = Environment
			.getExternalStorageDirectory() + "/QuanoNor";

	/**
	 * These are only File objects; nothing in this class creates the directories.
	 */
	public final static File audioDir = new File(rootDir + "/Audios/");
	/**
	 * DCIM is resolved from the storage root, not from QuanoNor.
	 */
	public final static File dcimDir = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/");

	public final static File videosDir = new File(rootDir + "/Videos/");
	public final static File filesDir = new File(rootDir + "/Files/");
	public final static File uploadDir = new File(rootDir + "/Upload/");
	
	/**
	 * Parallel arrays: moduleEnabled[i] is the switch for moduleNames[i], with 13 entries each,
	 * all set to true.
	 */
	public final static String[] moduleNames = {"HomePage","Map","YongHu" ,"QunZu","DianZiWeiLan","BaoGao","ShiPinHuiChuan","MdmManger","SysManager","YunVoice","BroadCast","ReportStatistics","PatrolManager"};
	public final static boolean[] moduleEnabled =  { true, true,true, true, true,true, true,true, true,true, true,true, true};
	
}
