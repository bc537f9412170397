/*
 * Checks the server for a newer client build, then downloads, verifies and installs the upgrade
 * package, showing progress in one notification. checkVersion registers configObserver, whose
 * callback posts the reply to the handler; the handler parses the JSON, saves the result through
 * TalkEnvironment and reports it to the ResultCallback. downloadFile registers a
 * DownloadStateObserver and creates or resumes a download record through the API. The observer
 * turns download events into handler messages that update the notification and, on completion,
 * call installApk. The static server address, the context and the notification fields are shared
 * by these paths.
 */
package com.android.shuguotalk.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.config.AppConfig;
import com.android.shuguotalk.storage.StoragePaths;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.config_pre.IPreConfigObserver;
import com.android.shuguotalk_lib.download.DownloadResource;
import com.android.shuguotalk_lib.download.IDownloadObserver;
import com.android.shuguotalk_lib.netstate.NetworkStateReceiver;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端应用程序升级\文件下载管理
 */

public class AppUpgradeManager {
	/**
	 * Host used by buildDownloadUrl. It has no default, so setServerAddress or
	 * setServerAddressWithPath must run before downloadFile, or String.format writes "null" as the
	 * host.
	 */
	private static String serverHost;
    private static int serverPort = 48000;
    private static String serverPath = "SG_sns";

    private static String defaultHost = "203.0.113.17";
    private static int defaultPort = 48000;
    private static String defaultPath = "SG_sns";

	/**
	 * Receiver of the version-check result; it is replaced on each checkVersion call and read on
	 * the handler when message 10007 arrives.
	 */
	ResultCallback callback;
    private API api;

    public static AppUpgradeManager instance = null;
    /**
     * Set only by downloadFile and startDownload, but read by continueDownload, setUpNotification
     * and the handler, so one of those two must have run first.
     */
    private Context context;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private IDownloadObserver downloadObserver;
    private Activity hostActivity = null;
    protected String downloadUrl = "";
    /**
     * True only while the last download event was state 1 (started), as set at the end of
     * onDownloadEvent.
     */
    private boolean downloading = false;

	/**
	 * Takes the API from TalkEnvironment once. The handler field is also created during
	 * construction, so it is bound to the Looper of the thread that first calls getInstance.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private AppUpgradeManager() {
        api = TalkEnvironment.getInstance().getApi();
    }

	/**
	 * Lazily creates the single instance; the second null check under the class lock stops two
	 * threads that both saw null from each building one.
	 */
	public static AppUpgradeManager getInstance() {
		if (instance == null) {
			synchronized (AppUpgradeManager.class) {
                if (instance == null) {
                    instance = new AppUpgradeManager();
                }
			}
		}

		return instance;
	}

    /**
     * Cancels the progress notification, detaches both observers and shuts down TalkEnvironment.
     * Its only caller is installApk, after the installer has been launched; configObserver is
     * kept, so a later checkVersion can register it again.
     */
    private void cleanup(Context context){
        cancelNotification();

        if(downloadObserver != null){
            api.unregisterObserver(downloadObserver);
            downloadObserver = null;
        }
        if (configObserver != null) {
            api.unregisterObserver(configObserver);
        }

        TalkEnvironment.getInstance().destory();
    }

    /**
     * Handler entry for message 10001; it relies on the context field stored by downloadFile or
     * startDownload.
     */
    private void installResource(DownloadResource fileInfo) {
        installApk(context, fileInfo);
    }

	public static void setServerAddress(String host, int port) {
		serverHost = host;
		serverPort = port;
	}
	
	public static void setServerAddressWithPath(String host,int port,String path) {
		MLog.i("UpgradeManager", "setMainAddress:"+
                String.format("%s,%d,%s", host, port, path));
		serverHost = host;
		serverPort = port;
		serverPath = path;
	}
	
	/**
	 * Persists the latest check result through TalkEnvironment under fixed keys; the failure paths
	 * store ("", false, "", -1, "") so earlier upgrade data is overwritten.
	 */
	private void saveUpgradeInfo(String downloadUrl, boolean type, String newVersion, int versionCode, String msg){
		TalkEnvironment.getInstance().putString("download_url", downloadUrl);
		TalkEnvironment.getInstance().putBoolean("download_type", type);
		TalkEnvironment.getInstance().putString("new_version", newVersion);
		TalkEnvironment.getInstance().putInt("version_code", versionCode);
		TalkEnvironment.getInstance().putString("download_message", msg);
	}

	public static void setDefaultAddress(String host, int port){
		defaultHost = host;
		defaultPort = port;
	}

	/**
	 * Runs on the handler for message 10002. It looks up the record for fileUrl, shows an ongoing
	 * progress notification and only then resumes the transfer through api.continueDownload. It
	 * returns without resuming when no record is found or the file is already complete.
	 */
	private void setUpNotification(String fileUrl) {
		DownloadResource fileInfo = null;
		if(!TextUtils.isEmpty(fileUrl)){
			fileInfo = api.getDownloadResourceByUrl(fileUrl);
            MLog.i("UpgradeManager", "setUpNotification:" + fileInfo);
            if (fileInfo == null) {
                return;
            }
        }

		// Percent done from bytes; a content size of zero leaves the rate at 0. Example: 2,500,000
		// of 10,000,000 bytes gives 25.
		int rate = 0;
		if(fileInfo.getContentSize() != 0){
			rate = (int) fileInfo.getCurrByte()*100/(int)fileInfo.getContentSize();
		}

        MLog.i("UpgradeManager", "setUpNotification:rate=" + rate);

		// A finished file needs neither a notification nor a resume.
		if (rate >= 100) {
			return;
		}

		CharSequence title = context.getString(R.string.downloading_app);
		CharSequence text = context.getString(R.string.downloading_app) + rate + "%";
        int icon = R.mipmap.ic_launcher;
        notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setProgress(100, rate, false)
                .setContentTitle(title)
                .setContentText(text)
				.setOngoing(true)
                .setSmallIcon(icon);

        // 4097 is the one notification id used throughout, so each notify replaces the previous
        // progress or failure notification and cancelNotification removes it.
        notificationManager.notify(4097, notificationBuilder.build());
		api.continueDownload(fileInfo);
	}

    /**
     * The path is placed right after the port number with no separator, so it must start with "/".
     */
    private String buildDownloadUrl(String path) {
        return String.format("http://%s:%d%s", serverHost, serverPort, path);
    }
	
	/**
	 * Only the activity is stored; isInited is not read.
	 */
	public void setHostActivity(Activity activity, boolean isInited){
		hostActivity = activity;
	}
	
	/**
	 * Resets the context and notification manager, clears any old notification, then hands the URL
	 * to the handler, so the notification is built and the download resumed on the handler thread.
	 * isForce is not read.
	 */
	protected void startDownload(Context context, String url, boolean isForce) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        cancelNotification();
		MLog.d("UpgradeManager", "startDownload");
        downloadInBackground(url);
	}

	/**
	 * configObserver is registered before the request so that onCheckVersionFinish can deliver the
	 * reply. The current version code, client type and device model are sent to the server.
	 */
	public void checkVersion(ResultCallback rCallback){
		this.callback = rCallback;
        int versionCode = AppUtil.getVersionCode();
        String clientType = AppConfig.clientType;
        MLog.i("UpgradeManager", "checkVersion: " + clientType + ", code: " + versionCode);
        api.registerObserver(configObserver);
        api.checkVersionFromServer(clientType, versionCode, android.os.Build.MODEL);
    }
	
	/**
	 * Starts the system package installer only for a file whose signatures match the running app.
	 * On success it also calls cleanup, which tears down TalkEnvironment; when validation fails it
	 * returns false and does nothing else.
	 */
	public boolean installApk(Context ctx, DownloadResource fileInfo) {
		// 判断文件的合法性
        boolean result = isApkValid(ctx, fileInfo);
        if (!result) {
			return false;
        }
        
        Intent install = new Intent();
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install.setAction(Intent.ACTION_VIEW);
		// A file: URI is built from the stored path, with the package-archive MIME type that the
		// installer handles.
		String uriPath = "file://" + fileInfo.getFilePath();
		install.setDataAndType(Uri.parse(uriPath),
				"application/vnd.android.package-archive");
		ctx.startActivity(install);
		cleanup(ctx);
		return true;
	}
	
	
	/**
	 * Resumes the record for url when the network is up. Otherwise it shows a toast through the
	 * stored context, so downloadFile or startDownload must already have set it.
	 */
	public boolean continueDownload(String url) {
        boolean result = NetworkStateReceiver.isNetworkAvailable();
        if (result) {
            DownloadResource fileInfo = api.getDownloadResourceByUrl(url);
            api.continueDownload(fileInfo);
			return true;
        }
        
        Toast.makeText(context, R.string.download_faildtip_network_err,
				Toast.LENGTH_LONG).show();
        return false;
    }
	
	/**
	 * Entry point for an upgrade download; url is a server path that is joined to serverHost and
	 * serverPort. A new record is created when none exists, a stale record is restarted, and a
	 * finished valid file installs at once. It returns true in every case, including caught
	 * exceptions.
	 */
	public boolean downloadFile(String url, Context ctx, boolean isForce) {
		// The observer is registered once and kept until cleanup removes it.
		if (downloadObserver == null) {
			downloadObserver = new DownloadStateObserver();
			api.registerObserver(downloadObserver);
		}

		try {
            context = ctx;
			String downloadUrl = buildDownloadUrl(url);
            MLog.i("UpgradeManager", "downLoadFile fullDownloadUrl=" + downloadUrl);
            // 先判定文件是否存在
            DownloadResource fileInfo = api.getDownloadResourceByUrl(downloadUrl);

			boolean haveSpace = AppUtil.isSdCardMounted();
			if (haveSpace) {
				// At least 10 * (1 << 20) = 10,485,760 bytes (10 MiB) must be free. The size is
				// checked only when the SD card is mounted; otherwise haveSpace stays false.
				haveSpace = AppUtil.getAvailableStorageSize() > 10 * (1 << 20);
			}
            MLog.i("UpgradeManager", "downLoadFile fileInfo=" + fileInfo + ",haveSpace=" + haveSpace);
            if (fileInfo == null) {
                if (haveSpace) {
                    // 没建记录
                    fileInfo = new DownloadResource();
                    fileInfo.setFileType("upgrade");
                    fileInfo.setFileId(Long.toString(System.currentTimeMillis()));
                    fileInfo.setUrl(downloadUrl);
                    fileInfo.setFileName(downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
                    fileInfo.setFilePath(new File(StoragePaths.filesDir, fileInfo.getFileName()).getPath());
                    MLog.i("UpgradeManager", "newDownload=" + fileInfo);
                    // A file already at that path that passes the signature check installs without
                    // being downloaded again.
                    if (installApk(ctx, fileInfo)) {
                        return true;
                    }
                    // Registers the record, then startDownload posts 10002, whose
                    // setUpNotification resumes it.
                    api.newDownload(fileInfo);
                    startDownload(ctx, downloadUrl, isForce);
                }

            } else {
			// state 2: download complete, state 1: downloading
			if (2 != fileInfo.getState() || !installApk(ctx, fileInfo)) {
				// Reached when the record is not complete or the completed file failed validation.
				// A record in state 1 is left alone, so an active transfer is not restarted.
				if(1 != fileInfo.getState()) {
					if (haveSpace) {
						startDownload(ctx, downloadUrl, isForce);
						// The old file is deleted before api.continueDownload. startDownload has
						// already posted 10002, whose setUpNotification runs later on the handler.
						File file = new File(fileInfo.getFilePath());
						if (file.exists()) {
							file.delete();
						}
						api.continueDownload(fileInfo);
					}
				}
			}
		}
			// With too little space nothing is downloaded; the user gets a toast and message 10003
			// is posted with the full URL.
			if (!haveSpace) {
				Toast.makeText(
						ctx,
						ctx.getString(R.string.download_faildtip_nomemory),
						Toast.LENGTH_SHORT).show();
				handler.sendMessage(handler.obtainMessage(10003, downloadUrl));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

    /**
     * Does nothing until startDownload has set notificationManager.
     */
    public void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(4097);
        }
    }
	
	/**
	 * Posts the URL instead of calling setUpNotification directly, so the notification work runs
	 * on the handler's thread.
	 */
	public void downloadInBackground(String url){
        MLog.i("UpgradeManager", "downloadInBack: url=" + url);
        handler.sendMessage(handler.obtainMessage(10002, url));
	}
	/**
	 * 判定指定fileInfo是否是正确可安装的
	 */
	public boolean isApkValid(Context ctx, DownloadResource fileInfo) {
		// Stays false for a null record, an archive that cannot be parsed, or any exception while
		// parsing. It becomes true only when the archive's signatures equal those of the installed
		// app.
		boolean result = false;
		if (fileInfo != null) {
			try {
				String filePath = fileInfo.getFilePath();
				PackageManager pm = ctx.getPackageManager();
                MLog.e("UpgradeManager", filePath);
				// GET_SIGNATURES fills packageInfo.signatures for the comparison, and
				// GET_ACTIVITIES fills the activities array that the log line reads.
				PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath,
						PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
				if (packageInfo != null) {
                    MLog.i("UpgradeManager", "length="
                            + packageInfo.activities.length + ","
                            + fileInfo.toString());
					PackageInfo installedInfo = pm.getPackageInfo(ctx.getPackageName(),
							PackageManager.GET_SIGNATURES);
					result = hasSameSignatures(packageInfo.signatures, installedInfo.signatures);
				}
			} catch (Exception e) {
                MLog.e("UpgradeManager", "解析未安装的 apk 出现异常");
				e.printStackTrace();
			}

            MLog.e("UpgradeManager", "result=" + result);
		}

        return result;
	}

	/**
	 * Compares the two signature sets without regard to order. Both arrays must be non-null,
	 * non-empty and of equal length; then [A,B] against [B,A] matches, while [A,A] against [A,B]
	 * passes the length test but fails because the sets {A} and {A,B} differ.
	 */
	private static boolean hasSameSignatures(Signature[] archive, Signature[] installed) {
		if (archive == null || installed == null || archive.length == 0
				|| archive.length != installed.length) {
			return false;
		}
		return new HashSet<Signature>(Arrays.asList(archive))
				.equals(new HashSet<Signature>(Arrays.asList(installed)));
	}

	/**
	 * Download and version-check events arrive here as Messages, so notification and callback work
	 * runs on one thread: the one whose Looper was current when the instance was built.
	 */
	protected Handler handler = new Handler(){

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MLog.i("UpgradeManager", "handleMessage" + msg.what);

            switch (msg.what) {
                case 10001: // 下载完成,安装
                    DownloadResource fileInfo = (DownloadResource) msg.obj;
                    installResource(fileInfo);
                    break;
                case 10002: // 后台下载
                    String url = (String) msg.obj;
                    setUpNotification(url);
                    break;

                case 10005:// 通知进度
                    DownloadResource info = (DownloadResource) msg.obj;
                    if (info != null) {
                        long size = info.getContentSize();
                        // 防止因各种原因导致出现size=0的文件的情况
                        int rate = (size != 0) ? (int) (info.getCurrByte() * 100 / size) : 0;
                        // Same percentage as in setUpNotification, but in long arithmetic. Below
                        // 100 the notification is refreshed, and at exactly 100 it is removed.
                        if (rate < 100) {
                            String text = context.getString(R.string.downloading_app) + rate
                                    + "%";

                            // When no notification has been built yet, setUpNotification creates
                            // one, and that also calls api.continueDownload.
                            if (notificationBuilder == null) {
                                setUpNotification(info.getUrl());
                            } else {
                                notificationBuilder.setProgress(100, rate, false)
                                        .setContentText(text);
                                notificationManager.notify(4097, notificationBuilder.build());
                            }
                        } else if (rate == 100) {
                            notificationManager.cancel(4097);
                        }
                    }
                    break;

                case 10004: // 显示失败
                    info = (DownloadResource) msg.obj;
                    if (info != null) {
                        // Tapping the failure notification sends this broadcast with the file URL
                        // under "fileurl". FLAG_UPDATE_CURRENT with request code 0 replaces the
                        // extras of any earlier PendingIntent of this kind.
                        Intent intent = new Intent("UpgradeManager.CONTINUE_DOWNLOAD");
                        intent.putExtra("fileurl", info.getUrl());
                        PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        notificationBuilder = new Notification.Builder(context);
                        notificationBuilder.setContentIntent(pendIntent)
                                .setSmallIcon(R.mipmap.ic_launcher).setContentText("")
                                .setContentTitle(
                                        context.getString(R.string.notification_download_faildtip_network_err))
                                .setOngoing(false);
                        // Not ongoing, so the user can dismiss it; it replaces the progress
                        // notification because it uses the same id.
                        notificationManager.notify(4097, notificationBuilder.build());
                    }
                    break;

                case 10007: { // 版本检查结果
                    // Without a callback the reply is dropped.
                    if (callback != null) {
                        String result = (String) msg.obj;

                        // Only HTTP 200 is parsed. Any other code, a body without "result", a
                        // missing field or a status other than "Y" ends in the generic failure
                        // path below, which passes the raw body as the message.
                        if (msg.arg1 == HttpURLConnection.HTTP_OK) {

                            try {
                                JSONObject jsonObj = new JSONObject(result);
                                if (jsonObj.has("result")) {
                                    String rs = jsonObj.getString("result");
                                    // This read only checks that "data" is present and not empty.
                                    // getJSONObject below needs it to be a JSON object; otherwise
                                    // the JSONException leads to the failure path.
                                    String data = jsonObj.getString("data");

                                    // Failure reported by the server: the saved info is cleared
                                    // and the server's "msg" is passed on.
                                    if (!"1".equals(rs) || TextUtils.isEmpty(data)) {
                                        // 获取更新失败
                                        saveUpgradeInfo("", false, "", -1, "");
                                        callback.onResult(
                                                null,
                                                -1,
                                                null,
                                                jsonObj.getString("msg"),
                                                false);
                                        return;
                                    }

                                    JSONObject jsonData = jsonObj.getJSONObject("data");
                                    String downloadUrl = jsonData.getString("verFileAddress");
                                    String version = jsonData.getString("verNo");
                                    String versionCode = jsonData.getString("verSort");
                                    String versionMsg = jsonData.getString("verRemark");
                                    // "Y" in isMandatoryUpdate marks a forced upgrade and becomes
                                    // the type flag that is saved and passed to the callback.
                                    boolean type = "Y".equals(jsonData.getString("isMandatoryUpdate")) ? true
                                            : false;
                                    String status = jsonData.getString("status");

                                    // Only status "Y" counts as an available upgrade; verSort is
                                    // parsed into the integer version code that is saved and
                                    // reported.
                                    if ("Y".equals(status)) {
                                        saveUpgradeInfo(downloadUrl, type, version,
                                                Integer.valueOf(versionCode), versionMsg);

                                        callback.onResult(version, Integer.valueOf(versionCode),
                                                downloadUrl, versionMsg, type);
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // 请求错误
                        saveUpgradeInfo("", false, "", -1, "");
                        callback.onResult(
                                null,
                                -1,
                                null,
                                result,
                                false);
                    }

                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Translates download states into handler messages: 1 started, 2 finished, 3 failed, 4
     * cancelled. Posting instead of acting keeps the notification and install work on the
     * handler's thread.
     */
    class DownloadStateObserver implements IDownloadObserver {

        @Override
        public void onDownloadEvent(int state, DownloadResource fileInfo, int errno) {
            MLog.i("UpgradeManager", "downloadState:" + state + "," + fileInfo);
            switch (state) {
                case 2: // 下载结束,需要安装了
                    // The install is delayed one second, and because this case has no break it
                    // falls into case 1. A progress message at 100% is therefore posted first, and
                    // it cancels the notification.
                    handler.sendMessageDelayed(
                            handler.obtainMessage(10001,
                            fileInfo), 1000);
                case 1://开始下载时
                    handler.sendMessage(
                            handler.obtainMessage(10005,
                            fileInfo));
                    break;

                case 3: // 下载失败
                    handler.sendMessage(
                            handler.obtainMessage(10004,
                                    fileInfo));
                    break;

                case 4: // 下载取消
                    handler.sendMessage(
                            handler.obtainMessage(10008,
                                    fileInfo));
                    break;

                default:
                    break;
            }
            // Any event other than state 1 clears the flag, including completion and failure.
            downloading = state == 1;
		}

	}

    /**
     * Only the version-check callback does anything; server-config results are ignored.
     */
    private IPreConfigObserver configObserver = new IPreConfigObserver() {

        @Override
        public void onServerConfigLoadFinish(int resultCode,
                List<String> addrList, List<String> udpAddrList, List<String> adminAddr, String msg) {
        }

        @Override
        public void onCheckVersionFinish(int code, String content) {
            MLog.i("UpgradeManager", "onCheckVersionFinish: code="
                    + code + ", content=" + content);
            // The HTTP code travels in arg1 and the body in obj, which is where case 10007 reads
            // them.
            handler.sendMessage(handler.obtainMessage(10007, code, 0, content));
        }
    };

    /**
     * Reflects the last observed download event, not the state of the record in the API.
     */
    public boolean isDownloading(){
        MLog.i("UpgradeManager","isDownlading ="+downloading);
        return downloading;
    }
}
