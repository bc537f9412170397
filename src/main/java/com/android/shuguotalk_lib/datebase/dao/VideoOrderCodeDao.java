/*
 * Stores video order codes in the videoordercode table and reads back the newest ones, through one
 * shared instance that hands all database access to an IDBService. Each row holds ordercode,
 * createtime and status. insert2 writes a row built by toContentValues. loadLastVideoOrders opens
 * a readable database, walks a cursor sorted by createtime descending and appends the rows to the
 * caller's list before releasing the database.
 */
package com.android.shuguotalk_lib.datebase.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.datebase.service.VideoOrderCodeDbService;
import com.android.shuguotalk_lib.video.VideoOrderCode;

import java.util.ArrayList;
import java.util.List;

public class VideoOrderCodeDao implements VideoOrderCodeDbService {
	private String tag = VideoOrderCodeDao.class.getSimpleName();
	private static VideoOrderCodeDao instance;
	private static final byte[] lock = new byte[0];
	private IDBService dbService;

	private VideoOrderCodeDao(IDBService dbService) {
		this.dbService = dbService;
	}

	/**
	 * Uses double-checked locking on lock. The IDBService from the first call is kept, and
	 * arguments passed on later calls are ignored.
	 */
	public static VideoOrderCodeDao getInstance(IDBService dbService) {
		
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new VideoOrderCodeDao(dbService);
				}
			}
		}
		return instance;
	}

	/**
	 * These column names must match the ones read back in loadLastVideoOrders.
	 */
	private ContentValues toContentValues(VideoOrderCode videoOrderCode) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("ordercode", videoOrderCode.getVideoOrderCode());
		contentValues.put("createtime", videoOrderCode.getCreateTime());
		contentValues.put("status", videoOrderCode.getStatus());
		return contentValues;
	}

	@Override
	public void insert2(VideoOrderCode videoOrder) {
		dbService.insert("videoordercode", toContentValues(videoOrder));
	}

	/**
	 * Fills codes instead of returning a list. If no readable database is available, codes is left
	 * untouched.
	 */
	@Override
	public void loadLastVideoOrders(List<VideoOrderCode> codes, int limitNum) {
		MLog.i(tag, "loadLastVideoOrder: codes==" + codes);
		List<VideoOrderCode> videoOrderCodes = new ArrayList<VideoOrderCode>();
		SQLiteDatabase db = dbService.DatabaseReadableGet();
		if (db == null) {
			return;
		}
		Cursor cr = null;
		try {
			String sql = "select * from videoordercode  order by createtime desc;";
			cr = db.rawQuery(sql, null);
			MLog.i(tag, "loadLastVideoOrder: cr==" + cr + "cr.size=="
					+ cr.getCount());
			if (cr != null && cr.getCount() > 0) {
				cr.moveToFirst();
				do {
					VideoOrderCode videoOrderCode = new VideoOrderCode();
					videoOrderCode.setVideoOrderCode(cr.getString(cr
							.getColumnIndex("ordercode")));
					videoOrderCode.setCreateTime(cr.getString(cr
							.getColumnIndex("createtime")));
					videoOrderCode.setStatus(cr.getInt(cr
							.getColumnIndex("status")));
					videoOrderCodes.add(videoOrderCode);
					// The limit is checked after adding a row, so limitNum 3 stops after the third
					// row, and a limitNum of 0 or below still yields one row.
					if (videoOrderCodes.size() >= limitNum) {
						break;
					}
				} while (cr.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Collected rows are appended even after an exception, so a failure partway through
			// leaves a partial list in codes.
			if (cr != null) {
				codes.addAll(videoOrderCodes);
				MLog.i(tag, "loadLastVideoOrder: codes==" + codes);
				cr.close();
			}
			dbService.DatabaseReadableClose(db);
		}
	}
}
