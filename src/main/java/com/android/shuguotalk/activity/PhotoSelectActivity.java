/*
 * Lets a caller take or pick an image, video or audio recording and hands the result back as an
 * activity result. onCreate reads the caller's extras (way, usage, file type) and starts a camera,
 * recorder or picker with startActivityForResult. onActivityResult then either returns a file path
 * or, for the photo usage, sends the image through a crop step that returns a compressed square
 * bitmap. mTakePhotoFile holds the capture target between launch and result and is kept across
 * recreation. A cancelled result, a missing handler or an unknown way ends with RESULT_CANCELED.
 */
package com.android.shuguotalk.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.config.AppConfig;
import com.android.shuguotalk.storage.StoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoSelectActivity extends BaseActivity {
	
	/**
	 * Holds the file type from the caller: "image", "video" or "recording". It is null when the
	 * extra is absent.
	 */
	String file_type = "";

	private static final String TAG = "PhotoSelectActivity";

	/**
	 * Intent extra keys and values that callers use to pick the source (WAY) and how the result is
	 * returned (USAGE).
	 */
	public static final String TYPE = "file_type";
	public static final String WAY = "way";
	public static final int WAY_TAKE = 1;
	public static final int WAY_PICK = 2;
	public static final String USAGE = "usage";
	public static final int USAGE_PHOTO = 1;
	public static final int USAGE_UPLOAD = 2;
	public static final int USAGE_IM = 3;
	public static final String RESULT_PATH = "file_path";
	public static final String RESULT_BITMAP = "file_bitmap";

	/**
	 * Request codes for startActivityForResult. The recorder also uses the camera code, so its
	 * result takes the same branch in onActivityResult.
	 */
	private static final int TAKE_PHOTE_USING_CAMERA = 1;
	private static final int PICK_PHOTE_FROM_GALLERY = 2;
	private static final int CROP_PHOTO_WITH_DATA = 3;

	/**
	 * Side length in pixels of the square crop output.
	 */
	private static final int ICON_SIZE = 256;

	/**
	 * USAGE_PHOTO crops to a bitmap. USAGE_UPLOAD and USAGE_IM return a file path instead.
	 */
	private int usage = USAGE_PHOTO;
	/**
	 * Set before a camera or video capture starts and read when the result arrives. It stays null
	 * for recordings and gallery picks.
	 */
	private File mTakePhotoFile = null;

	/**
	 * 裁剪图片
	 */
	public static Intent getCropImageIntent(Uri photoUri) {
		// Asks the crop activity for a 1:1 crop scaled to ICON_SIZE on each side. With
		// return-data, the cropped bitmap comes back in the result extra "data" instead of being
		// written to a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", ICON_SIZE);
		intent.putExtra("outputY", ICON_SIZE);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * 出错且结束
	 */
	private void errorAndFinish() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * 日期格式的图片名字
	 */
	private String getPhotoFileName() {
		// The name is "IMG_" plus the date as yyyyMMdd, an underscore and the time as HHmmss,
		// followed by ".jpg". Two captures in the same second get the same name.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * 处理Intent
	 */
	private void handleIntent() {
		Intent intent = getIntent();
		// A missing way extra counts as WAY_TAKE. Any value other than 1 or 2 cancels at once.
		int type = intent.getIntExtra(WAY, WAY_TAKE);
		usage = intent.getIntExtra(USAGE, USAGE_PHOTO);

		file_type = intent.getStringExtra(TYPE);
		switch (type) {
		case WAY_TAKE:
			// If file_type is null or not one of these strings, the take branch starts nothing.
			if ("image".equals(file_type)) {
				doTakePhoto();
			} else if ("video".equals(file_type)) {
				takeVideo();
			} else if ("recording".equals(file_type)) {
				takeRecord();
			}
			break;
		case WAY_PICK:
			doPickPhotoFromGallery2(file_type);
			break;
		default:
			errorAndFinish();
			break;
		}
	}

	private void takeRecord() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/amr");
		intent.setClassName("com.android.soundrecorder", "com.android.soundrecorder.SoundRecorder");
		startActivityForResult(intent, TAKE_PHOTE_USING_CAMERA);
	}

	/**
	 * 执行裁剪图片
	 */
	protected void doCropPhoto(Uri photoUri) {
		try {
			Intent intent = getCropImageIntent(photoUri);
			startActivityForResult(intent, CROP_PHOTO_WITH_DATA);
		} catch (Exception e) {
			MLog.e(TAG, "Cannot crop image");
			showToast(getString(R.string.photo_picker_not_found));
			errorAndFinish();
		}
	}

	/**
	 * 执行裁剪图片
	 */
	protected void doCropPhoto(File photoFile) {
		try {

			// Registers the new capture with the media scanner before it is handed to the crop
			// activity.
			MediaScannerConnection.scanFile(this, new String[] { photoFile.getAbsolutePath() }, new String[] { null },
					null);

			Intent intent = getCropImageIntent(Uri.fromFile(photoFile));

			startActivityForResult(intent, CROP_PHOTO_WITH_DATA);
		} catch (Exception e) {
			MLog.e(TAG, "Cannot crop image");
			showToast(getString(R.string.photo_picker_not_found));
			errorAndFinish();
		}
	}

	/**
	 * 从图库中选择图片
	 */
	protected void doPickPhotoFromGallery2(String fileType) {

		try {

			Intent intent = null;
			// The branch is chosen by the file_type field, not by the fileType parameter.
			if ("image".equals(file_type)) {
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
			} else if ("video".equals(file_type)) {
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("video/*");
			} else if ("recording".equals(file_type)) {
				// Audio uses a generic GET_CONTENT chooser rather than a media-store pick.
				intent = new Intent();
				intent.setType("audio/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.putExtra("return-data", true);

			}
			startActivityForResult(intent, PICK_PHOTE_FROM_GALLERY);

		} catch (ActivityNotFoundException e) {
			showToast(getString(R.string.photo_picker_not_found));
			errorAndFinish();
		}
	}

	/**
	 * 拍照获取图片
	 */
	protected void doTakePhoto() {
		try {
			// 保证照片文件夹存在
			boolean pdir_ready = StoragePaths.dcimDir.mkdirs();

			// A new timestamped target is made on each capture. mkdirs returns false when the
			// directory already exists, so pdir_ready is only logged.
			mTakePhotoFile = new File(StoragePaths.dcimDir, getPhotoFileName());

			MLog.i(TAG, "doTakePhoto:" + mTakePhotoFile.getPath() + ",result=" + pdir_ready);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			// When AppConfig.useSystemCamera is false, a custom capture action is used instead of
			// the standard one.
			if (!AppConfig.useSystemCamera) {
				intent = new Intent("android.media.action.IMAGE_CAPTURE_ZELLO", null);
			}
			// The camera writes the image to this file, which is why the result path is taken from
			// mTakePhotoFile and not from the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakePhotoFile));

			if (USAGE_UPLOAD == usage) {
				intent.putExtra("android.intent.extra.videoQuality", 0);
				intent.putExtra("android.intent.extra.sizeLimit", 500);
				intent.putExtra("width", 500);
			}
			startActivityForResult(intent, TAKE_PHOTE_USING_CAMERA);

		} catch (ActivityNotFoundException e) {
			MLog.e(TAG, "take Photo error e=" + e);

			showToast(getString(R.string.photo_picker_not_found));
			errorAndFinish();
		}
	}

	private void takeVideo() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		if (!AppConfig.useSystemCamera) {
			intent = new Intent("android.media.action.VIDEO_CAPTURE_ZELLO");
		}
		// Video files are named by the epoch millisecond, for example "1700000000000.mp4".
		String videoFileName = System.currentTimeMillis() + ".mp4";

		StoragePaths.videosDir.mkdirs();
		mTakePhotoFile = new File(StoragePaths.videosDir, videoFileName);
		MLog.i(TAG, "takeVideo:" + mTakePhotoFile.getPath());

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakePhotoFile));

		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 8);

		try {

			startActivityForResult(intent, TAKE_PHOTE_USING_CAMERA);

		} catch (Exception e) {
			MLog.e(TAG, "takeVideo error e=" + e);

			errorAndFinish();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		MLog.d(TAG, "requestCode " + requestCode + ", resultCode " + resultCode + ", RESULT_OK" + Activity.RESULT_OK);

		// Any result other than RESULT_OK, including a back press inside the launched app, falls
		// through to cancel.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TAKE_PHOTE_USING_CAMERA:
				if (USAGE_UPLOAD == usage || USAGE_IM == usage) {
					Intent resultData = new Intent();

					// A null file here means the request was a recording, so the path is resolved
					// from the returned content URI.
					if (mTakePhotoFile != null) {
						resultData.putExtra(RESULT_PATH, mTakePhotoFile.getPath());
						MLog.e("DEMO", "2222=" + mTakePhotoFile.getPath());
					} else {
						MLog.e("DEMO", "11111=" + AppUtil.getPathFromUri(PhotoSelectActivity.this, data.getData()));
						resultData.putExtra(RESULT_PATH, AppUtil.getPathFromUri(PhotoSelectActivity.this, data.getData()));

					}

					setResult(Activity.RESULT_OK, resultData);

					finish();
				} else if (USAGE_PHOTO == usage) {
					// For photos, the captured file goes through cropping. The crop result comes
					// back as CROP_PHOTO_WITH_DATA.
					doCropPhoto(mTakePhotoFile);

				}
				break;
			case PICK_PHOTE_FROM_GALLERY:
				Uri uri = data.getData();
				MLog.i(TAG, "PICK_PHOTE_FROM_GALLERY " + uri);
				if (USAGE_UPLOAD == usage || USAGE_IM == usage) {
					Intent newdata = new Intent();

					newdata.putExtra(RESULT_PATH, AppUtil.getPathFromUri(PhotoSelectActivity.this, uri));

					setResult(Activity.RESULT_OK, newdata);
					finish();
				} else if (USAGE_PHOTO == usage) {
					doCropPhoto(uri);
				}

				break;

			case CROP_PHOTO_WITH_DATA:
				// The bitmap is compressed by AppUtil before it is returned under RESULT_BITMAP.
				Bitmap bitmap = data.getParcelableExtra("data");
				if (bitmap != null) {
					Intent resultData = new Intent();

					resultData.putExtra(RESULT_BITMAP, AppUtil.compressBitmap(bitmap));
					setResult(Activity.RESULT_OK, resultData);

					finish();
				} 
				break;

			default:
				break;
			}
			// Skips the cancel below once an OK result has been handled.
			return;
		}
		errorAndFinish();
	}

	@Override
	public void onBackClick() {
		super.onBackClick();
		errorAndFinish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved state means the activity was recreated while waiting for a result. It must not
		// relaunch the picker, only restore the usage, the type and the pending capture file.
		if (savedInstanceState == null) {
			handleIntent();
		} else {
			usage = getIntent().getIntExtra(USAGE, USAGE_PHOTO);
			file_type = getIntent().getStringExtra(TYPE);
			String takePhotoPath = savedInstanceState.getString("take_photo_file");
			if (takePhotoPath != null) {
				mTakePhotoFile = new File(takePhotoPath);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the capture target so that onCreate can rebuild it if the activity is destroyed
		// while the camera is open.
		if (mTakePhotoFile != null) {
			outState.putString("take_photo_file", mTakePhotoFile.getPath());
		}
	}

}
