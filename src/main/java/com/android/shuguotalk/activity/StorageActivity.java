/*
 * Measures external storage and shows it as a row of coloured bar segments and summary rows:
 * total, free, system, and the files in the picture/video, audio and apk directory groups. It also
 * lets the user delete those files by age. onCreate fixes the age cutoffs and calls setupView,
 * which calls startStorageThread to scan. One background thread per group sums its top-level files
 * into five age buckets, adds them to the shared fields under a lock on the activity, and posts
 * updateUI to append a segment. After the third segment, checkAllFinished adds the system segment
 * and may enable the clear button. Picking a clear option runs startClearThread, which deletes
 * files, reports progress in a LoadingDialog and then rescans.
 */
package com.android.shuguotalk.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.PathConstants;
import com.android.shuguotalk.dialog.ListDialog;
import com.android.shuguotalk.dialog.LoadingDialog;
import com.android.shuguotalk.storage.StoragePaths;
import com.android.shuguotalk.view.SettingItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class StorageActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "StorageActivity";
	/**
	 * Each colour is used twice: for the icon of a summary row and for that category's segment in
	 * the bar.
	 */
	private static final int COLOR_PIC = Color.rgb(0xff, 0, 0xff);
	private static final int COLOR_AUDIO = Color.rgb(0, 0xff, 0xff);
	private static final int COLOR_APK = Color.rgb(0xff, 0xff, 0);
	private static final int COLOR_SYSTEM = Color.BLACK;
	private static final int COLOR_SPACE = Color.GRAY;
	/**
	 * Each array is one group, scanned by its own thread in startThread; startClearThread walks
	 * all three groups in turn.
	 */
	private static final String[] PATH_AUDIO = { PathConstants.audioPath,
			StoragePaths.audioDir.getPath() };
	private static final String[] PATH_PIC = {
			StoragePaths.dcimDir.getPath(),
			StoragePaths.videosDir.getPath(),
			StoragePaths.uploadDir.getPath() };
	private static final String[] PATH_APK = { StoragePaths.filesDir
			.getPath() };

	/**
	 * Gray background, so the part of the bar no segment covers reads as free space.
	 */
	private LinearLayout storage_show_view;

	private SettingItemView total_item;
	private SettingItemView system_item;
	private SettingItemView space_item;
	private SettingItemView pic_video_item;
	private SettingItemView audio_item;
	private SettingItemView apk_item;

	private Button clear_btn;

	private int drawableWidth;
	private int drawableHeight;
	private Drawable spaceDrawable;
	private Drawable systemDrawable;
	private Drawable picDrawble;
	private Drawable audioDrawble;
	private Drawable apkDrawble;
	/**
	 * Cached pixel width of the bar; stays 0 until first read from the measured layout in updateUI
	 * or checkAllFinished.
	 */
	private int width_total;
	/**
	 * Byte counts: total and free come from the external storage root, while pic, audio and apk
	 * are set in updateUI from the scan threads.
	 */
	private long size_total;
	private long size_space;
	private long size_pic;
	private long size_audio;
	private long size_apk;

	/**
	 * Age cutoffs in epoch milliseconds, computed once in onCreate, so every rescan and clear in
	 * this activity uses the same cutoffs.
	 */
	private long time_one_month_ago;
	private long time_three_months_ago;
	private long time_six_months_ago;
	private long time_one_year_ago;

	/**
	 * Age buckets summed across all three groups; the scan threads add into them with +=, so
	 * startStorageThread must zero them before each scan.
	 */
	private long size_in_one_month;
	private long size_one_month_ago;
	private long size_three_months_ago;
	private long size_six_months_ago;
	private long size_one_year_ago;

	/**
	 * Created only when a clear option is picked; notifyClearFinished and notifyClearProcess do
	 * nothing with it while it is null.
	 */
	private LoadingDialog waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setViewContent(R.layout.activity_storage);
		setTitleStr(getString(R.string.str_storage_info));

		// Solid-colour icons for the summary rows, sized from dimension resources.
		drawableWidth = (int) getResources().getDimension(
				R.dimen.width_storage_icon);
		drawableHeight = (int) getResources().getDimension(
				R.dimen.height_storage_icon);
		systemDrawable = createColorBitmap(COLOR_SYSTEM, drawableWidth,
				drawableHeight);
		spaceDrawable = createColorBitmap(COLOR_SPACE, drawableWidth,
				drawableHeight);
		picDrawble = createColorBitmap(COLOR_PIC, drawableWidth, drawableHeight);
		audioDrawble = createColorBitmap(COLOR_AUDIO, drawableWidth,
				drawableHeight);
		apkDrawble = createColorBitmap(COLOR_APK, drawableWidth, drawableHeight);

		Calendar today = Calendar.getInstance();
		MLog.i(TAG,
				"today is:" + today.get(Calendar.YEAR) + "-"
						+ (today.get(Calendar.MONTH) + 1) + "-"
						+ today.get(Calendar.DAY_OF_MONTH));

		// Calendar.add keeps the day valid, so on 31 March one month back gives the last day of
		// February.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -1);
		MLog.i(TAG,
				"one month ago is:" + calendar.get(Calendar.YEAR) + "-"
						+ (calendar.get(Calendar.MONTH) + 1) + "-"
						+ calendar.get(Calendar.DAY_OF_MONTH));
		time_one_month_ago = calendar.getTimeInMillis();
		MLog.i(TAG, "one month ago is:" + time_one_month_ago);

		calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -3);
		time_three_months_ago = calendar.getTimeInMillis();
		MLog.i(TAG,
				"three months ago is:" + calendar.get(Calendar.YEAR) + "-"
						+ (calendar.get(Calendar.MONTH) + 1) + "-"
						+ calendar.get(Calendar.DAY_OF_MONTH));
		MLog.i(TAG, "three months ago is:" + time_three_months_ago);

		calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -6);
		MLog.i(TAG,
				"six months ago is:" + calendar.get(Calendar.YEAR) + "-"
						+ (calendar.get(Calendar.MONTH) + 1) + "-"
						+ calendar.get(Calendar.DAY_OF_MONTH));
		time_six_months_ago = calendar.getTimeInMillis();
		MLog.i(TAG, "six months ago is:" + time_six_months_ago);

		calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -12);
		MLog.i(TAG,
				"one year ago is:" + calendar.get(Calendar.YEAR) + "-"
						+ (calendar.get(Calendar.MONTH) + 1) + "-"
						+ calendar.get(Calendar.DAY_OF_MONTH));
		time_one_year_ago = calendar.getTimeInMillis();
		MLog.i(TAG, "one year ago is:" + time_one_year_ago);

		size_total = Environment.getExternalStorageDirectory().getTotalSpace();
		size_space = Environment.getExternalStorageDirectory().getFreeSpace();

		setupView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs on the UI thread after every updateUI; only the call that sees exactly three segments
	 * acts, and it adds a fourth, so the system segment is added once per scan.
	 */
	private void checkAllFinished() {
		boolean enabled;
		if (storage_show_view.getChildCount() == 3) {
			ImageView children = new ImageView(StorageActivity.this);
			if (width_total == 0) {
				width_total = storage_show_view.getMeasuredWidth();
			}
			MLog.i(TAG, "size_total =" + size_total);
			MLog.i(TAG, "size_space =" + size_space);
			MLog.i(TAG, "size_apk =" + size_apk);
			MLog.i(TAG, "size_pic =" + size_pic);
			MLog.i(TAG, "size_audio =" + size_audio);
			// Everything in use outside the scanned groups, e.g. total 32 GB, free 10, apk 1, pic
			// 4, audio 2 gives 15 GB for system.
			long size_system = size_total - size_space - size_apk - size_pic
					- size_audio;
			MLog.i(TAG, "size_system=" + size_system);
			system_item.setSummary(AppUtil.formatFileSize(size_system));
			// Scales bytes to pixels; with a 1000 px bar and 64 GB total, 15 GB gives 234 px. The
			// minimum of 1 keeps an empty category visible.
			int width_system = (int) (size_system * width_total / size_total);
			width_system = Math.max(width_system, 1);
			MLog.i(TAG, "system width=" + width_system);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width_system, LinearLayout.LayoutParams.MATCH_PARENT);
			children.setLayoutParams(params);
			children.setBackgroundColor(COLOR_SYSTEM);
			storage_show_view.addView(children);

			MLog.i(TAG,
					"size_in_one_month="
							+ AppUtil.formatFileSize(size_in_one_month));
			MLog.i(TAG,
					"size_one_month_ago="
							+ AppUtil.formatFileSize(size_one_month_ago));
			MLog.i(TAG,
					"size_three_months_ago="
							+ AppUtil.formatFileSize(size_three_months_ago));
			MLog.i(TAG,
					"size_six_months_ago="
							+ AppUtil.formatFileSize(size_six_months_ago));
			MLog.i(TAG,
					"size_one_year_ago="
							+ AppUtil.formatFileSize(size_one_year_ago));
			// The clear button gets its listener and active background only when the three groups
			// hold at least one byte; otherwise it stays as startStorageThread left it.
			if (size_apk + size_pic + size_audio <= 0) {
				enabled = true;
			} else {
				enabled = false;
			}
			if (!enabled) {
				clear_btn.setOnClickListener(this);
				clear_btn.setBackgroundResource(R.drawable.common_btn_bg);
			}
		}
	}

	/**
	 * Fills an RGB_565 bitmap of the given size with the colour and wraps it as a drawable.
	 */
	private static Drawable createColorBitmap(int color, int width, int height) {
		Paint paint = new Paint();
		paint.setColor(color);
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawRect(0, 0, width, height, paint);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return new BitmapDrawable(bitmap);
	}

	/**
	 * Posted from the clear thread; dismisses the dialog and starts a fresh scan so the bar and
	 * sizes reflect the deletions.
	 */
	private void notifyClearFinished() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (waitDialog != null) {
					waitDialog.dismiss();
					startStorageThread();
				}
			}
		});
	}

	/**
	 * Posted from the clear thread after each deleted file with a percentage string such as "25
	 * %".
	 */
	private void notifyClearProcess(final String process) {
		runOnUiThread(new Runnable() {
			public void run() {
				MLog.i(TAG, "process=" + process);
				if (waitDialog != null) {
					waitDialog.updateProgress(getString(R.string.str_cleared,
							process));
				}
			}
		});
	}

	/**
	 * Every summary row starts with the "initing" text until its scan result or checkAllFinished
	 * replaces it.
	 */
	private void setupView() {
		storage_show_view = (LinearLayout) findViewById(R.id.storage_show_view);
		storage_show_view.setBackgroundColor(COLOR_SPACE);

		total_item = (SettingItemView) findViewById(R.id.total_item);
		total_item.setIconTextItem(R.string.storage_total_title,
				getString(R.string.storage_initing), true, false, null);

		system_item = (SettingItemView) findViewById(R.id.system_item);
		system_item.setDrawableTextItem(systemDrawable,
				R.string.storage_system_title,
				getString(R.string.storage_initing), true, false, null);

		space_item = (SettingItemView) findViewById(R.id.space_item);
		space_item.setDrawableTextItem(spaceDrawable,
				R.string.storage_space_title,
				getString(R.string.storage_initing), true, false, null);

		pic_video_item = (SettingItemView) findViewById(R.id.pic_video_item);
		pic_video_item.setDrawableTextItem(picDrawble,
				R.string.storage_pic_title,
				getString(R.string.storage_initing), true, false, null);

		audio_item = (SettingItemView) findViewById(R.id.audio_item);
		audio_item.setDrawableTextItem(audioDrawble,
				R.string.storage_audio_title,
				getString(R.string.storage_initing), true, false, null);

		apk_item = (SettingItemView) findViewById(R.id.apk_item);
		apk_item.setDrawableTextItem(apkDrawble, R.string.storage_apk_title,
				getString(R.string.storage_initing), true, false, null);

		clear_btn = (Button) findViewById(R.id.clear_btn);

		startStorageThread();
	}

	@Override
	public void onClick(View view) {
		if (clear_btn == view) {
			final ListDialog dialog = new ListDialog(this);

			// Options are cumulative: each one covers its own bucket plus all older ones, so "all"
			// is the sum of the five buckets.
			long all_clear = size_one_year_ago + size_six_months_ago
					+ size_three_months_ago + size_one_month_ago
					+ size_in_one_month;
			long more_than_one_month = size_one_year_ago + size_six_months_ago
					+ size_three_months_ago + size_one_month_ago;
			long more_than_three_months = size_one_year_ago
					+ size_six_months_ago + size_three_months_ago;
			long more_than_six_months = size_one_year_ago + size_six_months_ago;
			long more_than_one_year = size_one_year_ago;

			List<String> list = new LinkedList<String>();
			boolean enabled;
			list.add(getString(R.string.str_clear_all,
					AppUtil.formatFileSize(all_clear)));
			// An option is listed only if its total is above zero, and the nesting stops at the
			// first empty one. With no files older than six months the list is all, over one
			// month, over three months, so positions 0 to 2.
			if (more_than_one_month <= 0) {
				enabled = true;
			} else {
				enabled = false;
			}
			if (!enabled) {
				list.add(getString(R.string.str_clear_one_month_ago,
						AppUtil.formatFileSize(more_than_one_month)));
				if (more_than_three_months <= 0) {
					enabled = true;
				} else {
					enabled = false;
				}
				if (!enabled) {
					list.add(getString(R.string.str_clear_three_months_ago,
							AppUtil.formatFileSize(more_than_three_months)));
					if (more_than_six_months <= 0) {
						enabled = true;
					} else {
						enabled = false;
					}
					if (!enabled) {
						list.add(getString(R.string.str_clear_six_months_sgo,
								AppUtil.formatFileSize(more_than_six_months)));
						if (more_than_one_year <= 0) {
							enabled = true;
						} else {
							enabled = false;
						}
						if (!enabled) {
							list.add(getString(R.string.str_clear_one_year_sgo,
									AppUtil.formatFileSize(more_than_one_year)));
						}
					}
				}
			}
			String[] items = list.toArray(new String[list.size()]);
			// Because options are added in order and stop at the first empty one, the clicked
			// position maps straight onto the option types in startClearThread.
			dialog.show2(getString(R.string.str_storage_info), items,
					new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View itemView,
								int position, long id) {
							// The dialog must exist before the clear thread starts, since that
							// thread's progress and finish callbacks check it.
							waitDialog = new LoadingDialog(StorageActivity.this);
							waitDialog.setMessage(getString(R.string.str_cleared,
									"0 %"));
							waitDialog.show();
							startClearThread(position);
							dialog.dismiss();
						}
					});
		}
	}

	/**
	 * Option type: 0 deletes every file up to now plus the margin, while 1 to 4 delete files
	 * modified at or before the one-month, three-month, six-month or one-year cutoff.
	 */
	private void startClearThread(final int type) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				// The sums are built from the oldest bucket upward, e.g. the first is six months
				// plus one year. Each case picks the sum that matches its option: case 1 uses the
				// four buckets older than one month, case 3 only six months plus one year.
				long more_than_one_month_ago = size_six_months_ago
						+ size_one_year_ago;
				long more_than_three_months_ago = size_three_months_ago
						+ more_than_one_month_ago;
				long more_than_six_months_ago = size_one_month_ago
						+ more_than_three_months_ago;
				long more_than_one_year_ago = size_in_one_month
						+ more_than_six_months_ago;

				long needToDelete = 0;
				long deleted = 0;
				long time_delete = 0;

				switch (type) {
				case 0:
					// a five minute margin so files written just now are cleared too
					time_delete = System.currentTimeMillis() + 5 * 60 * 1000;
					needToDelete = more_than_one_year_ago;
					break;
				case 1:
					time_delete = time_one_month_ago;
					needToDelete = more_than_six_months_ago;
					break;
				case 2:
					time_delete = time_three_months_ago;
					needToDelete = more_than_three_months_ago;
					break;
				case 3:
					time_delete = time_six_months_ago;
					needToDelete = more_than_one_month_ago;
					break;
				case 4:
					time_delete = time_one_year_ago;
					needToDelete = size_one_year_ago;
					break;
				}
				MLog.i(TAG, "needToDelete=" + needToDelete + ",time_delete="
						+ time_delete);

				// The order is audio, then pictures and videos, then apk; progress therefore grows
				// through the groups in that order.
				List<String> paths = new ArrayList<String>();
				paths.addAll(Arrays.asList(PATH_AUDIO));
				paths.addAll(Arrays.asList(PATH_PIC));
				paths.addAll(Arrays.asList(PATH_APK));

				// Rechecked for each file, so the final value reflects the activity state at the
				// last file seen.
				boolean isDestroy = isDestroyed() || isFinishing();

				for (String path : paths) {
					File parent = new File(path);
					if (!parent.exists() || !parent.isDirectory()) {
						continue;
					}
					File[] files = parent.listFiles();
					if (files == null) {
						continue;
					}
					// Only files directly inside each directory are considered; subdirectories and
					// their contents are skipped.
					for (File file : files) {
						if (file.isDirectory()) {
							continue;
						}
						isDestroy = isDestroyed() || isFinishing();
						long modified = file.lastModified();
						// A file is kept only if modified after the cutoff; a file modified
						// exactly at the cutoff is deleted.
						boolean isMoreModified = modified > time_delete;
						long size = file.length();
						if (isMoreModified) {

						} else {
							deleted += size;
							MLog.i(TAG, "deleted=" + deleted);
							file.delete();
							// Percentage of the expected total, e.g. 30 MB deleted of 120 MB
							// expected shows "25 %".
							notifyClearProcess(((100 * deleted / needToDelete))
									+ " %");
						}
					}
				}
				// No rescan is posted when the activity was finishing or destroyed.
				if (!isDestroy) {
					notifyClearFinished();
				}
			}
		}.start();
	}

	/**
	 * Must run on the UI thread because it clears the bar and updates views before starting the
	 * three scan threads.
	 */
	private void startStorageThread() {
		storage_show_view.removeAllViews();
		// The buckets are zeroed here because the scan threads add into them rather than assign.
		size_in_one_month = 0;
		size_one_month_ago = 0;
		size_three_months_ago = 0;
		size_six_months_ago = 0;
		size_one_year_ago = 0;

		size_total = Environment.getExternalStorageDirectory().getTotalSpace();
		total_item.setSummary(AppUtil.formatFileSize(size_total));
		size_space = Environment.getExternalStorageDirectory().getFreeSpace();
		space_item.setSummary(AppUtil.formatFileSize(size_space));
		size_pic = 0;
		size_audio = 0;
		size_apk = 0;
		// The three threads run concurrently and may finish in any order; the segment order in the
		// bar follows completion order.
		startThread(this, "PATH_PIC", PATH_PIC);
		startThread(this, "PATH_AUDIO", PATH_AUDIO);
		startThread(this, "PATH_APK", PATH_APK);
		// The clear button stays inactive while scanning, until checkAllFinished finds something
		// to clear.
		clear_btn.setBackgroundResource(R.color.text_disable_color);
		clear_btn.setOnClickListener(null);
	}

	/**
	 * Takes the activity explicitly and works on it from a background thread; the type string is
	 * both the thread name suffix and the key updateUI matches on.
	 */
	private void startThread(final StorageActivity activity, final String type,
			final String[] paths) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				setName("thread." + type);
				long totalSize = 0;
				long sizeOneMonthAgo = 0;
				long sizeThreeMonthAgo = 0;
				long sizeSixMonthAgo = 0;
				long sizeOneYearAgo = 0;
				long sizeInOneMonth = 0;
				// Updated for each file; if the activity is finishing or destroyed when the last
				// file is checked, the results are dropped and no segment is posted.
				boolean isDestroy = activity.isDestroyed()
						|| activity.isFinishing();
				for (String path : paths) {
					File parent = new File(path);
					if (!parent.exists() || !parent.isDirectory()) {
						continue;
					}
					File[] files = parent.listFiles();
					if (files == null) {
						continue;
					}
					for (File file : files) {
						if (file.isDirectory()) {
							continue;
						}
						isDestroy = activity.isDestroyed()
								|| activity.isFinishing();
						long modified = file.lastModified();
						long size = file.length();
						totalSize += size;
						// Narrows from the oldest cutoff inward. A file modified four months ago
						// passes the one-year and six-month checks, fails the three-month one, and
						// lands in sizeThreeMonthAgo.
						boolean isMoreModified = modified >= time_one_year_ago;
						if (isMoreModified) {
							isMoreModified = modified >= time_six_months_ago;
							if (isMoreModified) {
								isMoreModified = modified >= time_three_months_ago;
								if (isMoreModified) {
									isMoreModified = modified >= time_one_month_ago;
									if (isMoreModified) {
										sizeInOneMonth += size;
									} else {
										sizeOneMonthAgo += size;
									}
								} else {
									sizeThreeMonthAgo += size;
								}
							} else {
								sizeSixMonthAgo += size;
							}
						} else {
							sizeOneYearAgo += size;
						}
					}
				}
				if (!isDestroy) {
					// The three scan threads add into the same fields, so the additions are
					// serialised on the activity.
					synchronized (activity) {
						activity.size_in_one_month += sizeInOneMonth;
						activity.size_one_month_ago += sizeOneMonthAgo;
						activity.size_three_months_ago += sizeThreeMonthAgo;
						activity.size_six_months_ago += sizeSixMonthAgo;
						activity.size_one_year_ago += sizeOneYearAgo;
						MLog.i(TAG,
								type
										+ " size_in_one_month="
										+ AppUtil
												.formatFileSize(sizeInOneMonth));
						MLog.i(TAG,
								type
										+ " size_one_month_ago="
										+ AppUtil
												.formatFileSize(sizeOneMonthAgo));
						MLog.i(TAG,
								type
										+ " size_three_months_ago="
										+ AppUtil
												.formatFileSize(sizeThreeMonthAgo));
						MLog.i(TAG,
								type
										+ " size_six_months_ago="
										+ AppUtil
												.formatFileSize(sizeSixMonthAgo));
						MLog.i(TAG,
								type
										+ " size_one_year_ago="
										+ AppUtil
												.formatFileSize(sizeOneYearAgo));
					}

					// totalSize equals the sum of this group's five buckets and becomes size_pic,
					// size_audio or size_apk.
					activity.updateUI(type, totalSize);
				}
			}
		}.start();
	}

	/**
	 * Runs on the UI thread: records the group's size, sets its summary and appends its coloured
	 * segment.
	 */
	private void updateUI(final String type, final long size) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ImageView children = new ImageView(StorageActivity.this);
				if ("PATH_PIC".equals(type)) {
					size_pic = size;
					pic_video_item.setSummary(AppUtil
							.formatFileSize(size_pic));
					children.setBackgroundColor(COLOR_PIC);
				} else if ("PATH_AUDIO".equals(type)) {
					size_audio = size;
					audio_item.setSummary(AppUtil
							.formatFileSize(size_audio));
					children.setBackgroundColor(COLOR_AUDIO);
				} else if ("PATH_APK".equals(type)) {
					size_apk = size;
					apk_item.setSummary(AppUtil.formatFileSize(size_apk));
					children.setBackgroundColor(COLOR_APK);
				}
				// The bar is measured by the time the first result arrives, so its width is read
				// once and reused.
				if (width_total == 0) {
					width_total = storage_show_view.getMeasuredWidth();
				}
				// Same scaling as the system segment: 8 GB of 64 GB on a 1000 px bar gives 125 px,
				// with at least 1 px.
				int width = (int) (size * width_total / size_total);
				width = Math.max(width, 1);
				MLog.i(TAG, type + " width=" + width);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width, LinearLayout.LayoutParams.MATCH_PARENT);
				children.setLayoutParams(params);
				storage_show_view.addView(children);
				// Called after each segment; only the third one triggers the system segment and
				// the button update.
				checkAllFinished();
			}

		});
	}
}
