/*
 * Static helpers for the app. They cover bitmap loading, scaling and JPEG recompression toward a
 * 700 KB cap, cache and storage paths and sizes, and opening a file by its extension through a
 * view intent. They also look up names and photos of users through TalkEnvironment's API, falling
 * back to the admin list, and check login, version, upgrade, PTT keys, work mode and traffic.
 * Several helpers lean on TalkApplication: getVersionCode needs its context and getTrafficBytes
 * needs the uid its init records. getCacheFile is the directory source for both FinalBitmap cache
 * factories.
 */
package com.android.shuguotalk;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.dialog.BaseDialog;
import com.android.shuguotalk.dialog.ConfirmDialog2;
import com.android.shuguotalk.storage.StoragePaths;
import com.android.shuguotalk_lib.admin.Admin;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.user.SGUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.fenvavia.poc.configuration.Configuration;

public class AppUtil {
	public static long lastSampleTime = -1L;
	public static boolean enabled = false;
	public static long cachedBytes = 0;

	public static Context appContext = null;
	/**
	 * 主题色。
	 */
	public static final int themeColor = Color.rgb(237, 109, 0);
	/**
	 * 系统是否初始化了
	 */
	public static boolean ready = false;

	/**
	 * Encodes at quality 100, then lowers quality in steps of 5 while the output is over 700 KB,
	 * with at most 18 retries (95 down to 10). It returns a new bitmap decoded from the last bytes
	 * and leaves the argument untouched.
	 */
	public static Bitmap compressBitmap(Bitmap bitMap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitMap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		// 循环判断如果压缩后图片是否大于700kb,大于继续压缩
		MLog.d("Apputil", "OutputStream Length =" + outputStream.toByteArray().length);
		int options = 100;
		// Sizes are whole KB after integer division, so 717,000 bytes counts as 700 and ends the
		// loop. The options > 10 guard stops the loop once quality 10 has been tried, even if the
		// output is still large.
		while ((outputStream.toByteArray().length / 1024) > 700 && options > 10) {
			// 重置baos即清空baos
			outputStream.reset();
			// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 5;
			bitMap.compress(Bitmap.CompressFormat.JPEG, options, outputStream);
			MLog.d("Apputil", "size=" + (outputStream.toByteArray().length / 1024) + ",options=" + options);
		}
		byte[] result = outputStream.toByteArray();
		MLog.d("Apputil", "result OutputStream Length =" + result.length);
		return BitmapFactory.decodeByteArray(result, 0, result.length);
	}

	/**
	 * Decodes as RGB_565, which uses two bytes per pixel instead of four. Returns null if the file
	 * is missing, unreadable or not a decodable image; the exceptions are only printed.
	 */
	public static Bitmap loadBitmap(String filePath) {
		Bitmap cover = null;
		FileInputStream fins = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// 告诉JVM可以回收这个Bitmap
			options.inPurgeable = true;
			options.inInputShareable = true;
			// 默认的像素格式为ARGB_8888，这种格式图像的质量最好，但是占用的空间也最大。
			// 如果对图像质量要求不高，采用RGB_565格式。
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			fins = new FileInputStream(filePath);
			cover = BitmapFactory.decodeStream(fins, null, options);

			if (fins != null) {
				fins.close();
			}
		} catch (java.io.FileNotFoundException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}

		return cover;
	}

	/**
	 * Stretches to exactly width by height, ignoring aspect ratio. Returns null whenever
	 * loadBitmap does.
	 */
	public static Bitmap loadScaledBitmap(String filePath, int width, int height) {
		Bitmap bmp = loadBitmap(filePath);
		if (bmp == null) {
			return null;
		} else {
			Bitmap scalebmp = Bitmap.createScaledBitmap(bmp, width, height,
					true);
			// The source is recycled only when createScaledBitmap made a separate copy.
			if (scalebmp != bmp) {
				bmp.recycle();
			}
			return scalebmp;
		}
	}

	/**
	 * Uses StoragePaths.rootDir + "/cache" on external storage when isSdCardMounted is true,
	 * otherwise the app's internal cache dir. The directory is not created here.
	 */
	public static File getCacheFile(Context appContext, String path) {
		String cacheDir;
		if (!isSdCardMounted()) {
			File dir = appContext.getCacheDir();
			cacheDir = dir.getPath();
		} else {
			String filename = StoragePaths.rootDir + "/cache/";
			File dir = new File(Environment.getExternalStorageDirectory()
					.getPath() + filename);
			cacheDir = dir.getPath();
		}

		return new File(cacheDir + File.separator + path);
	}

	/**
	 * Uses binary units. MB and KB values above 100 drop the decimal, e.g. 1536 gives "1.5 KB" and
	 * 153,600 gives "150 KB", while GB always keeps one decimal. Anything under 1024, including
	 * negatives, is printed in bytes. String.format follows the default locale, so the decimal
	 * separator can be a comma.
	 */
	public static String formatFileSize(long size) {
		final long GB = 1024 * 1024 * 1024;
		final long MB = 1024 * 1024;
		final long KB = 1024;
		if (!(size < GB)) {
			return String.format("%.1f GB", (float) size / GB);
		} else if (!(size < MB)) {
			float value = (float) size / MB;
			return String.format(value > 100 ? "%.0f MB" : "%.1f MB", value);
		} else if (!(size < KB)) {
			float value = (float) size / KB;
			return String.format(value > 100 ? "%.0f KB" : "%.1f KB", value);
		} else
			return String.format("%d B", size);
	}

	/**
	 * Maps a content Uri to a filesystem path by reading the MediaStore DATA column. Returns null
	 * when the Uri is null, the query finds no row, or the fallback does not apply.
	 */
	@SuppressLint("NewApi")
	public static String getPathFromUri(Context context, Uri contentUri) {
		if (null == contentUri) {
			MLog.i("Apputil", ",convertUriToPath uri is null");
			return null;
		}
		String path = null;
		String[] projection = new String[] { MediaStore.Images.Media.DATA };
		Uri targetUri = null;
		Cursor cursor = null;
		// Document Uris carry an id shaped like "type:rest". For example "image:42" queries the
		// images table for _id 42, while "primary:Download/a.txt" becomes external storage +
		// "/Download/a.txt".
		if (Build.VERSION.SDK_INT >= 19
				&& DocumentsContract.isDocumentUri(context, contentUri)) {
			String wholeID = DocumentsContract.getDocumentId(contentUri);
			String type = wholeID.split(":")[0];
			// Takes everything after the first colon. An id without a colon yields the whole
			// string, because indexOf returns -1.
			String id = wholeID.substring(wholeID.indexOf(':') + 1);
			MLog.i("Apputil", ",wholeID=" + wholeID);
			if ("image".equalsIgnoreCase(type)) {
				targetUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if ("video".equalsIgnoreCase(type)) {
				targetUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if ("audio".equalsIgnoreCase(type)) {
				targetUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			} else {
				return Environment.getExternalStorageDirectory() + "/" + id;
			}
			MLog.i("Apputil", "contentUri=" + targetUri);
			cursor = context.getContentResolver().query(targetUri,
					projection, "_id =?", new String[] { id }, null);
		} else {
			cursor = context.getContentResolver().query(contentUri,
					projection, null, null, null);
		}
		if (cursor == null) {
			if (contentUri != null) {
				String firstStr = contentUri.toString();
				// 有可能是给我们文件的uri
				if (firstStr != null
						& firstStr.startsWith("file:///")) {
					path = contentUri.getPath();
				}
			}
		} else {
			int column_index = cursor
					.getColumnIndex(projection[0]);
			if (cursor.moveToFirst()) {
				path = cursor.getString(column_index);
			}
			cursor.close();
		}

		return path;
	}

	/**
	 * Differs from createImageCache only in the cache subfolder, "PhotoIcon" instead of "IMImage".
	 */
	public static net.tsz.afinal.FinalBitmap createPhotoIconCache(Context appContext) {
		// 获取到图片缓存的文件夹
		File cacheDir = AppUtil.getCacheFile(appContext, "PhotoIcon");
		// 创建一个工具类来缓存异步加载的图片
		return net.tsz.afinal.FinalBitmap.create(appContext, cacheDir.getAbsolutePath(),
				10 * 1024 * 1024, 6);
	}

	/**
	 * 打开文件
	 * 
	 * @param file
	 */
	public static void openFile(Context cxt, File file) {
		// Missing files are ignored silently, with no toast.
		if (!file.exists())
			return;
		// The extension is lowercased text after the last dot, so "Report.PDF" maps to "pdf". A
		// name without a dot yields the whole name.
		String end = file
				.getName()
				.substring(file.getName().lastIndexOf(".") + 1,
						file.getName().length()).toLowerCase();
		Intent intent = null;
		intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Needed because cxt may not be an Activity, and starting an activity from another kind of
		// context requires this flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Uri contentUri = Uri.fromFile(file);
		if (end.equals("mp3") || end.equals("mid") || end.equals("wav")
				|| end.equals("amr")) {
			intent.putExtra("oneshot", 0);
			intent.putExtra("configchange", 0);
			intent.setDataAndType(contentUri, "audio/*");
		} else if (end.equals("3gp") || end.equals("mp4") || end.equals("avi")
				|| end.equals("mpg")) {
			intent.putExtra("oneshot", 0);
			intent.putExtra("configchange", 0);
			intent.setDataAndType(contentUri, "video/*");
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("jpeg")
				|| end.equals("bmp")) {
			intent.setDataAndType(contentUri, "image/*");
		} else if (end.equals("apk")) {
			intent.setDataAndType(contentUri,
					"application/vnd.android.package-archive");
		} else if (end.equals("ppt") || end.equals("pptx")) {
			intent.setDataAndType(contentUri, "application/vnd.ms-powerpoint");
		} else if (end.equals("xls") || end.equals("xlsx")) {
			intent.setDataAndType(contentUri, "application/vnd.ms-excel");
		} else if (end.equals("doc") || end.equals("docx")) {
			intent.setDataAndType(contentUri, "application/msword");

		} else if (end.equals("pdf")) {
			intent.setDataAndType(contentUri, "application/pdf");

		} else if (end.equals("html") || end.equals("htm")) {
			intent.setDataAndType(contentUri, "text/html");

		} else if (end.equals("txt")) {
			intent.setDataAndType(contentUri, "text/plain");

		} else if (end.equals("zip")) {
			intent.setDataAndType(contentUri, "application/zip");

		} else if (end.equals("rar")) {
			intent.setDataAndType(contentUri, "application/x-rar-compressed");

		} else if (end.equals("gz")) {
			intent.setDataAndType(contentUri, "application/x-gzip");

		} else {
			// An unknown extension nulls the intent, which routes to the same two toasts as a
			// missing handler app.
			intent = null;
		}

		if (intent == null) {
			Toast.makeText(cxt, R.string.tip_unable_opend_type, Toast.LENGTH_SHORT).show();
			Toast.makeText(cxt, cxt.getString(R.string.image_saved,file.getPath()),
					Toast.LENGTH_LONG).show();
		} else {
			try {
				cxt.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(cxt, R.string.tip_unable_opend_type, Toast.LENGTH_SHORT).show();
				Toast.makeText(cxt, cxt.getString(R.string.image_saved,file.getPath()),
						Toast.LENGTH_LONG).show();
			}

		}
	}

			/**
			 * Writes one JPEG at quality 100 over newfile, with no size cap, unlike
			 * compressBitmap. IOExceptions reach the caller.
			 */
			public static void saveBitmap(Bitmap bitmap, File newfile) throws IOException {
				int options = 100;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				//把压缩后的数据存放到baos中
				bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);

				FileOutputStream fos = new FileOutputStream(newfile);
				fos.write(baos.toByteArray());
				fos.flush();
				fos.close();
				baos.close();
			}
	
    public static void hideKeyboard(View v) {
        InputMethodManager manager = (InputMethodManager)v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager.isActive()) {
            manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Colours only the first occurrence of text. The view gets a new builder made from the plain
     * string, so any spans already on its text are dropped. For "hello world" and "world" the span
     * covers 6 to 11; EXCLUSIVE_INCLUSIVE means text inserted at its end takes the colour.
     */
    public static void highlightText(TextView view, int color, String text) {
        if (TextUtils.isEmpty(text) || view == null
                || TextUtils.isEmpty(view.getText())) {
            return;
        }
        String content = view.getText().toString();
        int index = content.indexOf(text); // 返回-1表示不包含
        if (index < 0) {
            return;
        }
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        style.setSpan(span, index, index + text.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        view.setText(style);

    }
    /**
     * Decodes, downsamples images longer than 1080 px, then runs the same 700 KB quality loop as
     * compressBitmap before writing the result to out.
     */
    public static void compressImageToFile(String imagePath, File out, boolean stop) throws IOException {
		// 对图片解码并进行缩放
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode loads the full bitmap, and its outWidth and outHeight feed the sample
		// factor below.
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap mbitmap = BitmapFactory.decodeFile(imagePath, options);
		int w = options.outWidth;
		int h = options.outHeight;
		MLog.d("Apputil", "w=" + w + ",h =" + h);
		// Truncates toward zero. 2000 px gives 1.85, so 1 and no resampling; 4000 px gives 3,
		// which BitmapFactory rounds down to a power of two, so 2.
		int be = (int) (Math.max(w, h) / 1080f);
		if (be < 1) {
			be = 1;
		}
		MLog.d("Apputil", "be=" + be);
		if (be > 1) {
			if (mbitmap != null) {
				mbitmap.recycle();
			}
			options.inSampleSize = be;
			options.inPurgeable = true;
			options.inInputShareable = true;
			mbitmap = BitmapFactory.decodeFile(imagePath, options);
		}
		if (mbitmap == null) {
			throw new IOException("Unable to decode image: " + imagePath);
		}

		// 循环获得适合的bitmap。
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		// 循环判断如果压缩后图片是否大于700kb,大于继续压缩
		MLog.d("Apputil", "OutputStream Length =" + outputStream.toByteArray().length);
		int options1 = 100;
		// stop is a parameter and cannot change inside the loop. When it is true the loop never
		// runs and nothing is written to out.
		while ((outputStream.toByteArray().length / 1024) > 700 && !stop && options1 > 10) {
			// 重置baos即清空baos
			outputStream.reset();
			// 这里压缩options%，把压缩后的数据存放到baos中
			options1 -= 5;
			mbitmap.compress(Bitmap.CompressFormat.JPEG, options1, outputStream);
			MLog.d("Apputil", "size=" + (outputStream.toByteArray().length / 1024) + ",options=" + options1 + ",stop=" + stop);
		}
		mbitmap.recycle();
		if (!stop) {
			FileOutputStream fos = new FileOutputStream(out);
			fos.write(outputStream.toByteArray());
			fos.flush();
			fos.close();
		}
		outputStream.close();
	}
    /**
	 * 保存登录信息。
	 */
	public static void saveLoginInfo(String name, String pwd) {
		// TalkEnvironment is always updated, but Configuration keeps its stored name or password
		// when the new value is empty.
		TalkEnvironment.getInstance().updateLoginInfo(name, pwd);
		if (!TextUtils.isEmpty(name)) {
			Configuration.getInstance().setUserName(name);
		}
		if (!TextUtils.isEmpty(pwd)) {
			Configuration.getInstance().setPassword(pwd);
		}
	}
	/**
	 * 判断sd卡是否已经装载，可以读写
	 */
	public static boolean isSdCardMounted() {
		String state = Environment.getExternalStorageState();
		// A read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as not mounted.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 判断按键是否为PTT按钮
	 * 
	 * @param keyCode
	 */
	public static boolean isPttKey(int keyCode) {
		MLog.i("Apputil", "isPTTKey?" + keyCode);
		boolean bpptkey = false;
		// Codes 72, 230 and 138 always match. Code 136 matches unless Build.MODEL starts with
		// "F100".
		bpptkey = (keyCode == 72)
				|| (keyCode == 230)
				|| (keyCode == 136
						&& !Build.MODEL.startsWith("F100"))
				|| (keyCode == 138);

		return bpptkey;
	}
	
	public static long getAvailableStorageSize() {
		File rootFile;
		rootFile = Environment.getExternalStorageDirectory();

		StatFs statFs = new StatFs(rootFile.getPath());
		long blockSize = statFs.getBlockSize();
		long blockCount = statFs.getAvailableBlocks();

		// Both factors are long, so the product does not overflow int. For example, 4096 ×
		// 1,000,000 blocks is about 4.1e9.
		return blockSize * blockCount;
	}
	
	public static Bitmap getVideoFrame(String path) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// A negative time lets the retriever return any frame it considers representative. The
			// result stays null if the file cannot be read.
			bitmap = retriever.getFrameAtTime(-1);
		} catch (IllegalArgumentException ex) {
		    // Assume this is a corrupt video file
			ex.printStackTrace();
		} catch (RuntimeException ex) {
		    // Assume this is a corrupt video file.
			ex.printStackTrace();
		} finally {
			try {
			    retriever.release();
			} catch (RuntimeException | java.io.IOException ex) {
			    // Ignore failures while cleaning up.
				ex.printStackTrace();
			}
		}
		return bitmap;
		}
    public static net.tsz.afinal.FinalBitmap  createImageCache(Context appContext) {
		File cacheDir = AppUtil.getCacheFile(appContext, "IMImage");
		return net.tsz.afinal.FinalBitmap.create(appContext,
				cacheDir.getAbsolutePath(), 10 * 1024 * 1024, 6);
	}

    public static void makeCall(Context context,String phone){
    	// ACTION_CALL places the call without user confirmation and needs the CALL_PHONE
    	// permission, otherwise startActivity throws SecurityException.
    	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		context.startActivity(intent);
    }
    
	public static File getPhotoDirectory() {
		File cacheDir = StoragePaths.uploadDir;
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	/**
	 * Returns "" when the version name is null or empty or the lookup throws.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 获取真实姓名。
	 * @param uId
	 */
	public static String getRealName(String uId){
		// Looks up the member's real name first, then the admin list by uId. If both are empty it
		// starts a server lookup whose return value is not used, and this call returns the empty
		// value.
		API api = TalkEnvironment.getInstance().getApi();
		String rName = api.getMemberRsername(uId);
		if(TextUtils.isEmpty(rName)){
			// 从管理员中查找
			List<Admin> admins = api.getAdmins();
			if (admins != null) {
				for (Admin admin : admins) {
					if (admin.getuId().equals(uId)) {
						rName = admin.getRname();
						break;
					}
				}
			}
			if(TextUtils.isEmpty(rName)){
				// 本地没有时从服务器获取
				api.getUserFromServer(uId);
			}
		}
		
		return rName;
	}

	public static void confirmCall(final Context context,final String phone) {

		// Only the positive button places the call, through makeCall.
		ConfirmDialog2 dialog = new ConfirmDialog2(context);
		dialog.setActionListener(new BaseDialog.DialogListener() {

			@Override
			public void onDialogDismiss(boolean isPositive) {

			}

			@Override
			public boolean onNagitiveClick() {
				return true;
			}

			@Override
			public boolean onPositiveClick() {
				AppUtil.makeCall(context, phone);
				return true;
			}
		});
		dialog.showContent(context.getString(R.string.sure_to_make_call, phone),
				context.getString(R.string.make_call), true);
	}
	
	public static String getUserName(String uId){
		// Unlike getRealName, it never contacts the server, and it returns "" instead of null or
		// empty when neither members nor admins match.
		API api = TalkEnvironment.getInstance().getApi();
		String uName = api.getMemberUsername(uId);
		if(TextUtils.isEmpty(uName)){
			uName = "";
			List<Admin> admins = api.getAdmins();
			if (admins != null) {
				for (Admin admin : admins) {
					if (admin.getuId().equals(uId)) {
						uName = admin.getUname();
						break;
					}
				}
				
			}
		}
		return uName;
	}
	
	/**
	 * 是否已经登陆。
	 */
	public static boolean isLoggedIn(){
		boolean userVerified=TalkEnvironment.getInstance().isVerified();
		String loginState = Configuration.getInstance().getLoginState();
		MLog.i("Apputil", "isVerified="+userVerified+",state="+loginState);
		// Both the environment's verified flag and the stored state "login_state_logined" are
		// required.
		boolean result=userVerified && "login_state_logined".equals(loginState);
		
		return result;
	}
	/**
	 * app是否初始化了
	 */
	public static boolean isReady(Context cxt){
		
		// The context argument is ignored; only the static ready flag is returned.
		return ready;
	}

	/**
	 * 获取自身版本号。
	 */
	public static int getVersionCode() {
		int verCode = 0;
		try {
			// Before TalkApplication has a context this is null. The resulting exception is
			// caught, and 0 is returned.
			Context cxt = TalkApplication.getContext();
			verCode = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return verCode;
	}
	/**
	 * 获取手机ID
	 * 
	 * @param appContext
	 */
	public static String getDeviceId2(Context appContext) {
		TelephonyManager serverTm = (TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		return serverTm.getDeviceId();
	}
	
	public static String getUserPhoto(String uid){
		// Resolution order: the current user gets the account photo; otherwise a known user's
		// photo; otherwise the group-member photo, then a matching admin, else "". The user lookup
		// runs before the self check, even when its result is unused.
		API api = TalkEnvironment.getInstance().getApi();
		SGUser member = api.getUserById(uid);
		String photo="";
		if (!uid.equals(api.getCurrentUid())) {
			if (member == null) {
				photo = api.getPhotoFromGroupMember(uid);
				if(TextUtils.isEmpty(photo)){
					photo = "";
					List<Admin> admins = api.getAdmins();
					if (admins != null) {
						for (Admin admin : admins) {
							if (admin.getuId().equals(uid)) {
								photo = admin.getPhoto();
								break;
							}
						}
					}
				}
			} else {
				photo = member.getPhoto();
			}
		} else {
			// 自已
			photo = TalkEnvironment.getInstance().getAccount().getPhoto();
		}
		return photo;
	}
	public static void deleteFile(String filePath) {
		MLog.i("Apputil", "deleteFile:"+filePath);
		File tempFile = new File(filePath);
		// Directories and missing paths are skipped. After a delete, the media scan broadcast lets
		// MediaStore drop its entry for the file.
		if (tempFile.exists() && tempFile.isFile()) {
			MLog.i("Apputil", "file deleted:"+filePath);
			tempFile.delete();
			Context cxt = TalkApplication.getContext();
			Intent scanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(tempFile));
			cxt.sendBroadcast(scanIntent);
		}
	}

	public static boolean needUpgrade() {
		int curVerNo = AppUtil.getVersionCode();
		TalkEnvironment env=TalkEnvironment.getInstance();
		// A missing key yields -1, so needUpgrade is false. Installed 12 against stored 13 gives
		// true.
		int nVerNo = env.getInt("version_code", -1);
		MLog.i("Apputil", "needUpgrade curVerNo="+curVerNo+",nVerNo="+nVerNo);
		return curVerNo < nVerNo;
	}
	 
	public static boolean isWorkMode(Context context) {//工作模式
		
		String workMode = null;
		workMode = Settings.System.getString(context.getContentResolver(),
				"is_work_mode");
		MLog.i("Apputil", "inWorkMode: workMode = " + workMode);

		if (TextUtils.isEmpty(workMode))
			return false;

		// Only the exact value "yes" enables work mode.
		return "yes".equals(workMode);
	}
	public static long getTrafficBytes(){
		// The uid is 0 until TalkApplication.init has run findProcessName, and then 0 is returned.
		// The result is received plus sent bytes for that uid; if per-uid stats are unsupported,
		// each TrafficStats call returns the negative UNSUPPORTED value.
		int uid=TalkApplication.getInstance().getUid();
		MLog.i("initDataByte", "getDataByte applicationID="+uid);
		if (uid != 0) {
			return TrafficStats.getUidRxBytes(uid)+TrafficStats.getUidTxBytes(uid);
		}
		return 0L;
	}
	public static File getTempFile(String fname){
		// The file is not created.
		return new File(StoragePaths.filesDir, fname);
	}
	
}
