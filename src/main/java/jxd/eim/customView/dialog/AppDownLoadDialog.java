/*
 * Shows a non-cancellable dialog that downloads an app package, reports progress and speed, and
 * then installs it. The download button first asks the host activity for storage permission, and
 * that permission callback starts one of two flows. downLoadNative saves a plugin APK to tempPath
 * and installs it with RePlugin. downLoad saves a zip to path, unpacks it into unZipPath and then
 * looks for www/index.html under the app folder. Both flows record the package time in shared
 * preferences, call onRefreshData, dismiss the dialog and refresh the adapter. The cancel button
 * uses the shared downloadClient and closeSoketMySelf fields to stop the transfer, and update()
 * keeps lastTimeStamp and lastBytes between progress calls.
 */
package jxd.eim.customView.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import jxd.eim.R;
import jxd.eim.activity.MainActivity;
import jxd.eim.adapter.PSRecyclerAdapter;
import jxd.eim.base.BaseActivity;
import jxd.eim.base.BaseFragmentActivity;
import jxd.eim.callback.AfterPermissiom;
import jxd.eim.callback.OnRefreshData;
import jxd.eim.https.error.ExceptionEngine;
import jxd.eim.https.progress_download.OkHttpClientManager;
import jxd.eim.https.progress_download.ProgressListener;
import jxd.eim.utils.CutTimeUtils;
import jxd.eim.utils.FileUtils;
import jxd.eim.utils.Netutil;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.ToastUtil;
import jxd.eim.utils.ZipUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Holds one Dialog per instance; the download and speed fields below are reset only when a new
 * instance is created, so one instance serves a single download.
 */
public class AppDownLoadDialog {
    private Dialog mDialog;
    /**
     * Selects, in the download button handler, the flow that installs a plugin APK through
     * RePlugin.
     */
    public static final int DOWNLOADTYPE_NATIVE = 1;
    /**
     * Selects, in the download button handler, the flow that downloads and unpacks a zip package.
     */
    public static final int DOWNLOADTYPE_HYBRIDAPP = 2;
    /**
     * Wall-clock time in milliseconds of the previous update() call; 0 means no update has run
     * yet, and update() then starts measuring from the current time.
     */
    long lastTimeStamp;
    /**
     * Byte count reported by the previous update() call, subtracted from the next count to get the
     * bytes received in the interval.
     */
    long lastBytes = 0;
    /**
     * Set by downLoad or downLoadNative from the value OkHttpClientManager.downloadFile returns;
     * it stays null until a download starts, so the cancel button has nothing to cancel before
     * then.
     */
    OkHttpClient downloadClient;
    /**
     * Set to true by the cancel button before it cancels the calls, so the failure and error paths
     * that follow return quietly instead of showing an error toast.
     */
    boolean closeSoketMySelf = false;

    private TextView tv_ap_title;

    private TextView tv_ap_intro;

    private View lo_download;

    private TextView tv_ap_size;

    private TextView tv_ap_time;

    private ProgressBar pb_ap_progress;

    private TextView tv_dl_summary;

    private TextView tv_dl_speed;

    private Button btn_download;

    private Button btn_cancel;
    private View ic_close;

    private Context context;

    /**
     * Inflates the layout, fills in the title, size and update time, and wires the close, download
     * and cancel buttons. downloadType picks the flow. tempPath is the APK target for native
     * downloads and the zip target for hybrid ones. The callbacks capture the final parameters, so
     * every later download uses the values given here.
     */
    public AppDownLoadDialog(Context context, final int downloadType, String title, String intro, final String downLoadPath, final String id, final String upTime, final String tempPath, final String unZipPath, final String applicationId, final OnRefreshData onRefreshData, final PSRecyclerAdapter psRecyclerAdapter, String size) {
        System.out.println("enter AppDownLoadDialog-----");
        this.context = context;
        mDialog = new Dialog(context, R.style.dialog);
        System.out.println("mDialog:");
        // The layout is inflated with a null parent because it becomes the dialog's whole content
        // through setContentView at the end of the constructor.
        View v = LayoutInflater.from(context).inflate(
                R.layout.dialog_app_download, null);
        System.out.println("0--------");
        tv_ap_title = (TextView) v
                .findViewById(R.id.tv_ap_title);
        tv_ap_title.setText("" + title);
        tv_ap_intro = (TextView) v
                .findViewById(R.id.tv_ap_intro);
        tv_ap_intro.setText("");
        // The progress section stays hidden until the download button is pressed, which swaps it
        // in for the size line.
        lo_download = v.findViewById(R.id.lo_download);
        lo_download.setVisibility(View.GONE);

        tv_ap_size = (TextView) v
                .findViewById(R.id.tv_ap_size);
        // The size text is parsed as a float and truncated to bytes, so "1536.7" gives 1536 and
        // convertFileSize formats that value. Empty or unparsable text leaves tempSize at 0.
        int tempSize = 0;
        try {
            if (!TextUtils.isEmpty(size)) {
                tempSize = (int) Float.parseFloat(size);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        // A size of 0 from empty, unparsable or zero input shows "未知" instead of a formatted size.
        if(tempSize!=0) {
            tv_ap_size.setText("文件大小：" + FileUtils.convertFileSize(tempSize));
        }else{
            tv_ap_size.setText("文件大小：未知");
        }

        ic_close = v
                .findViewById(R.id.ic_close);
        // The close icon only dismisses the dialog. It is hidden once a download starts, so it
        // cannot run during a transfer.
        ic_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tv_ap_time = (TextView) v
                .findViewById(R.id.tv_ap_time);
        tv_ap_time.setText("" + upTime);
        pb_ap_progress = (ProgressBar) v.findViewById(R.id.pb_ap_progress);
        pb_ap_progress.setProgress(0);
        System.out.println("1--------------");
        tv_dl_summary = (TextView) v.findViewById(R.id.tv_dl_summary);
        tv_dl_speed = (TextView) v.findViewById(R.id.tv_dl_speed);
        btn_download = (Button) v.findViewById(R.id.btn_download);
        System.out.println("2--------------");

        // Switches the dialog into progress mode before the download starts: size hidden, progress
        // shown, close icon and download button hidden, cancel button shown. The download itself
        // waits for the permission callback.
        btn_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_ap_size.setVisibility(View.GONE);
                lo_download.setVisibility(View.VISIBLE);

                ic_close.setVisibility(View.GONE);

                btn_download.setVisibility(View.GONE);
                btn_cancel.setVisibility(View.VISIBLE);
                // A downloadType other than the two constants only switches the views and starts
                // no download.
                if (downloadType == DOWNLOADTYPE_NATIVE) {
                    // MainActivity is checked before BaseActivity. Any other context type starts
                    // no download, although the views have already switched to progress mode.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).cancelProgressDialogImmediately();
                        ((MainActivity) context).setAfterPermissiom(new AfterPermissiom() {
                            @Override
                            public void afterPermission() {
                                downLoadNative(downLoadPath, id, upTime, applicationId, tempPath, onRefreshData, psRecyclerAdapter);
                            }
                        });
                        ((MainActivity) context).getSDPermissionAfter();

                    } else if (context instanceof BaseActivity) {
                        ((BaseActivity) context).cancelProgressDialogImmediately();
                        ((BaseActivity) context).setAfterPermissiom(new AfterPermissiom() {
                            @Override
                            public void afterPermission() {
                                downLoadNative(downLoadPath, id, upTime, applicationId, tempPath, onRefreshData, psRecyclerAdapter);
                            }
                        });
                        ((BaseActivity) context).getSDPermissionAfter();
                    }
                } else if (downloadType == DOWNLOADTYPE_HYBRIDAPP) {
                    // The hybrid branch follows the same permission sequence as the native one but
                    // calls downLoad, which also receives unZipPath.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).cancelProgressDialogImmediately();
                        ((MainActivity) context).setAfterPermissiom(new AfterPermissiom() {
                            @Override
                            public void afterPermission() {
                                downLoad(downLoadPath, id, upTime, tempPath, unZipPath, onRefreshData, psRecyclerAdapter);
                            }
                        });
                        ((MainActivity) context).getSDPermissionAfter();
                    } else if (context instanceof BaseActivity) {
                        ((BaseActivity) context).cancelProgressDialogImmediately();
                        ((BaseActivity) context).setAfterPermissiom(new AfterPermissiom() {
                            @Override
                            public void afterPermission() {
                                downLoad(downLoadPath, id, upTime, tempPath, unZipPath, onRefreshData, psRecyclerAdapter);
                            }
                        });
                        ((BaseActivity) context).getSDPermissionAfter();
                    }

                }

            }
        });
        // btn_cancel is assigned after the download listener is installed. That listener reads the
        // field only when clicked, and the constructor has finished by then.
        btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
        btn_cancel.setVisibility(View.GONE);
        // Stops any running transfer, deletes the package files stored under the app path for this
        // id, and closes the dialog.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before cancelAll so the failure callback that the cancellation
                // triggers sees it and returns without a toast.
                if (downloadClient != null) {
                    closeSoketMySelf = true;
                    downloadClient.dispatcher().cancelAll();
                }

                // Both paths are built from PublicTools.getAppliPath and the id:
                // "<appPath>/<id>.zip" for the archive and "<appPath>/<id>" for the unpacked
                // folder.
                String zipPath = PublicTools.getAppliPath(context) + "/" + id + ".zip";
                String folderPath = PublicTools.getAppliPath(context) + "/" + id;
                if (!TextUtils.isEmpty(zipPath)) {
                    File file = new File(zipPath);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
                if (!TextUtils.isEmpty(folderPath)) {
                    File file = new File(folderPath);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }

                // cancel() closes the dialog only while the activity is not finishing.
                cancel();
            }
        });
        // With cancelable off, the back key cannot close the dialog. Only the close icon, the
        // cancel button and the success paths close it.
        mDialog.setCancelable(false);
        mDialog.setContentView(v);

    }


    /**
     * Closes the dialog only when it is showing and the context is an AppCompatActivity that is
     * not finishing. With any other context the call does nothing.
     */
    public void cancel() {
        if (mDialog.isShowing() && context != null
                && context instanceof AppCompatActivity) {
            if (!((AppCompatActivity) context).isFinishing())
                mDialog.cancel();
        }
    }

    /**
     * Uses the same guard as cancel() but calls dismiss. The inner isShowing check repeats the
     * outer one.
     */
    public void dismiss() {
        if (mDialog.isShowing() && context != null
                && context instanceof AppCompatActivity) {
            if (!((AppCompatActivity) context).isFinishing()) {
                if (mDialog.isShowing())
                    mDialog.dismiss();
            }
        }
    }

    /**
     * Downloads a hybrid package zip to path and unpacks it into unZipPath. On success it saves
     * upTime under id + "modifyTime" and calls onRefreshData. Every failure path deletes the files
     * stored under the id and refreshes the adapter.
     */
    public void downLoad(String url, final String id, final String upTime, final String path, final String unZipPath, final OnRefreshData onRefreshData, final PSRecyclerAdapter psRecyclerAdapter) {
        // The returned client is kept in downloadClient so the cancel button can cancel its calls.
        downloadClient = OkHttpClientManager.downloadFile(url, new ProgressListener() {
            @Override
            public void onProgress(long currentBytes, long contentLength, boolean done) {
                Log.i("down", "currentBytes==" + currentBytes + "==contentLength==" + contentLength + "==done==" + done);
                // A contentLength of 0 is skipped because update() divides by the total to get the
                // percentage.
                if (contentLength == 0) {
                    return;
                }
                update(currentBytes, contentLength);
            }
        }, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A failure caused by the user's own cancel has already been handled: the cancel
                // button deleted the files and closed the dialog.
                if (closeSoketMySelf) {
                    return;
                }
                String zipPath = PublicTools.getAppliPath(context) + "/" + id + ".zip";
                String folderPath = PublicTools.getAppliPath(context) + "/" + id;
                if (!TextUtils.isEmpty(zipPath)) {
                    File file = new File(zipPath);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
                if (!TextUtils.isEmpty(folderPath)) {
                    File file = new File(folderPath);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }

                // The toast reads "网络不给力" when no network is available; otherwise it shows the
                // message ExceptionEngine derives from the exception.
                if (call != null || e != null) {
                    if (!Netutil.isNetworkAvailable(context)) {
                        ToastUtil.showShortToast(context, "网络不给力");
                    } else {
                        ToastUtil.showShortToast(context, ExceptionEngine.handleException(e).message);
                    }
                }
                // The adapter refresh is posted to the UI thread because this callback may run
                // elsewhere. Only AppCompatActivity contexts get it.
                if (context != null && context instanceof AppCompatActivity) {
                    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (psRecyclerAdapter != null) {
                                psRecyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Streams the body to path in 2048-byte chunks. Only when external storage is
                // mounted does it write the file; otherwise nothing is written and no message is
                // shown.
                if (response != null) {
                    try {
                        InputStream is = response.body().byteStream();
                        String env = Environment.getExternalStorageState();
                        if (env.equals(Environment.MEDIA_MOUNTED)) {
                            // The output file is opened at path directly, so the parent folder of
                            // path must already exist.
                            FileOutputStream fos = new FileOutputStream(new File(path));
                            byte[] buf = new byte[2048];
                            int ch = -1;
                            while ((ch = is.read(buf)) != -1) {
                                fos.write(buf, 0, ch);
                            }
                            fos.flush();
                            fos.close();
                            is.close();
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (context instanceof BaseFragmentActivity) {
                                        ((BaseFragmentActivity) context).showProgressDialog("解压中");
                                    } else if (context instanceof BaseActivity) {
                                        ((BaseActivity) context).showProgressDialog("解压中");
                                    }
                                }
                            });
                            // Unpacking runs on the callback thread. Its result and any exception
                            // are saved so the UI runnable below can act on them.
                            boolean unzipOk;
                            Exception unzipError = null;
                            try {
                                unzipOk = ZipUtil.decompress(path, unZipPath);
                            } catch (Exception ex) {
                                unzipOk = false;
                                unzipError = ex;
                            }
                            // Final copies let the anonymous runnables read the outcome of the
                            // unpack.
                            final boolean unzipped = unzipOk;
                            final Exception unzipFailure = unzipError;
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The result is handled 500 ms later through a Handler created
                                    // on the UI thread, so the progress dialog is visible briefly
                                    // before this code closes or replaces it.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // An unzip exception is rethrown so the catch block
                                                // below runs the same cleanup and "解压失败" toast as
                                                // any other error.
                                                if (unzipFailure != null) {
                                                    throw unzipFailure;
                                                }

                                                if (unzipped) {
                                                    if (context instanceof BaseFragmentActivity) {
                                                        ((BaseFragmentActivity) context).cancelProgressDialogImmediately();
                                                    } else if (context instanceof BaseActivity) {
                                                        ((BaseActivity) context).cancelProgressDialogImmediately();
                                                    }
                                                    // Records upTime for this id. Comparing against this
                                                    // stored value later shows whether the package is
                                                    // current.
                                                    PublicTools.getSharedPreferences(context, "").putStringValue(id + "modifyTime", upTime);
                                                    // The unpacked package counts as valid only if
                                                    // "<appPath>/<id>/www/index.html" exists. Without
                                                    // that file the user sees a toast and the dialog
                                                    // closes.
                                                    String indexPath = PublicTools.getAppliPath(context) + "/" + id + File.separator + "www"+File.separator+"index.html";
                                                    if (TextUtils.isEmpty(indexPath)) {
                                                        ToastUtil.showShortToast(context, "没有找到相应文件，请联系管理员");
                                                        dismiss();
                                                    } else {
                                                        File file = new File(indexPath);
                                                        if (!file.exists()) {
                                                            ToastUtil.showShortToast(context, "没有找到相应文件，请联系管理员");
                                                            dismiss();
                                                        } else {
                                                            // The dialog closes here only when onRefreshData is
                                                            // non-null. With a null callback it stays open after
                                                            // a successful install.
                                                            if (onRefreshData != null) {
                                                                onRefreshData.onRefreshData();
                                                                dismiss();
                                                            }
                                                        }
                                                    }


                                                } else {
                                                    // When decompress returns false, the zip at path and
                                                    // the entry at unZipPath are deleted so a broken
                                                    // package is not left behind.
                                                    if (!TextUtils.isEmpty(path)) {
                                                        File file = new File(path);
                                                        if (file != null && file.exists()) {
                                                            file.delete();
                                                        }
                                                    }
                                                    if (!TextUtils.isEmpty(unZipPath)) {
                                                        File file = new File(unZipPath);
                                                        if (file != null && file.exists()) {
                                                            file.delete();
                                                        }
                                                    }
                                                    // The failure text is set and then cleared at once,
                                                    // so the progress dialog closes here.
                                                    if (context instanceof BaseFragmentActivity) {
                                                        ((BaseFragmentActivity) context).showProgressDialog("解压失败");
                                                        ((BaseFragmentActivity) context).cancelProgressDialogImmediately();
                                                    } else if (context instanceof BaseActivity) {
                                                        ((BaseActivity) context).showProgressDialog("解压失败");
                                                        ((BaseActivity) context).cancelProgressDialogImmediately();
                                                    }

                                                }
                                                // The adapter is refreshed after both success and
                                                // unzip failure, so the list shows the new install
                                                // state.
                                                if (context != null && context instanceof AppCompatActivity) {
                                                    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (psRecyclerAdapter != null) {
                                                                psRecyclerAdapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                // Cleans the id's zip and folder and shows "解压失败"
                                                // for any error raised while handling the unpack
                                                // result.
                                                String zipPath = PublicTools.getAppliPath(context) + "/" + id + ".zip";
                                                String folderPath = PublicTools.getAppliPath(context) + "/" + id;
                                                if (!TextUtils.isEmpty(zipPath)) {
                                                    File file = new File(zipPath);
                                                    if (file != null && file.exists()) {
                                                        file.delete();
                                                    }
                                                }
                                                if (!TextUtils.isEmpty(folderPath)) {
                                                    File file = new File(folderPath);
                                                    if (file != null && file.exists()) {
                                                        file.delete();
                                                    }
                                                }

                                                ToastUtil.showShortToast(context, "解压失败");
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 500);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Catches errors from reading the body or writing the file, as well as the
                        // exception thrown when the cancel button aborts the stream partway.
                        String zipPath = PublicTools.getAppliPath(context) + "/" + id + ".zip";
                        String folderPath = PublicTools.getAppliPath(context) + "/" + id;
                        if (!TextUtils.isEmpty(zipPath)) {
                            File file = new File(zipPath);
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }
                        if (!TextUtils.isEmpty(folderPath)) {
                            File file = new File(folderPath);
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }

                        // With no network the "网络不给力" toast is shown even if the user cancelled.
                        // The closeSoketMySelf check below applies only when a network is
                        // available, and it also skips the adapter refresh.
                        if (!Netutil.isNetworkAvailable(context)) {
                            ToastUtil.showShortToast(context, "网络不给力");
                        } else {
                            if (closeSoketMySelf) {
                                return;
                            }
                            ToastUtil.showShortToast(context, ExceptionEngine.handleException(e).message);
                        }

                        if (context != null && context instanceof AppCompatActivity) {
                            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (psRecyclerAdapter != null) {
                                        psRecyclerAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }

                }
            }
        });
    }


    /**
     * Downloads a plugin APK to tempPath and installs it with RePlugin.install. On success it
     * preloads the plugin, saves modifyTime under applicationId + "modifyTime" and calls
     * onRefreshData. A failed install deletes the APK.
     */
    public void downLoadNative(final String url, final String id, final String modifyTime, final String applicationId, final String tempPath, final OnRefreshData onRefreshData, final PSRecyclerAdapter psRecyclerAdapter) {
        downloadClient = OkHttpClientManager.downloadFile(url, new ProgressListener() {
            @Override
            public void onProgress(long currentBytes, long contentLength, boolean done) {
                // Skips progress reports without a length, since update() divides by the total.
                if (contentLength == 0) {
                    return;
                }
                update(currentBytes, contentLength);
            }
        }, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (closeSoketMySelf) {
                    return;
                }
                // The partial APK at tempPath is deleted on a network failure unless the user
                // cancelled.
                if (!TextUtils.isEmpty(tempPath)) {
                    File file = new File(tempPath);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
                if (call != null || e != null) {
                    if (!Netutil.isNetworkAvailable(context)) {
                        ToastUtil.showShortToast(context, "网络不给力");
                    } else {
                        ToastUtil.showShortToast(context, ExceptionEngine.handleException(e).message);
                    }
                }
                if (context != null && context instanceof AppCompatActivity) {
                    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (psRecyclerAdapter != null) {
                                psRecyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Writes the body to tempPath in 2048-byte chunks, and only while external storage
                // is mounted.
                if (response != null) {
                    try {
                        InputStream is = response.body().byteStream();
                        String env = Environment.getExternalStorageState();
                        if (env.equals(Environment.MEDIA_MOUNTED)) {
                            // tempPath names the APK file itself, so only its parent folders are
                            // created. The file is created when the output stream opens it.
                            File fileLocal = new File(tempPath);
                            if (!fileLocal.exists()) {
                                // create the parent folder, not the apk path itself
                                File parentDir = fileLocal.getParentFile();
                                if (parentDir != null) {
                                    parentDir.mkdirs();
                                }
                            }
                            FileOutputStream fos = new FileOutputStream(new File(tempPath));
                            byte[] buf = new byte[2048];
                            int ch = -1;
                            while ((ch = is.read(buf)) != -1) {
                                fos.write(buf, 0, ch);
                            }
                            fos.flush();
                            fos.close();
                            is.close();
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The install is deferred 500 ms on the UI thread.
                                    // RePlugin.install and preload then run on that thread while
                                    // the "插件安装中" progress dialog is shown.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The file is checked again before installing. If it
                                                // is missing, a toast appears, the dialog stays open
                                                // and the adapter is not refreshed.
                                                File sigFile = new File(tempPath);
                                                if (!sigFile.exists()) {
                                                    Toast.makeText(context, "插件apk不存在", Toast.LENGTH_SHORT).show();
                                                } else {

                                                    if (context instanceof BaseFragmentActivity) {
                                                        ((BaseFragmentActivity) context).showProgressDialog("插件安装中");
                                                    } else if (context instanceof BaseActivity) {
                                                        ((BaseActivity) context).showProgressDialog("插件安装中");
                                                    }

                                                    // RePlugin.install returns null when the APK cannot
                                                    // be installed; that case deletes the APK and shows
                                                    // "安装插件失败".
                                                    PluginInfo info = RePlugin.install(tempPath);
                                                    if (info == null) {
                                                        if (sigFile != null) {
                                                            sigFile.delete();
                                                        }

                                                        if (context instanceof BaseFragmentActivity) {
                                                            ((BaseFragmentActivity) context).cancelProgressDialogImmediately();
                                                        } else if (context instanceof BaseActivity) {
                                                            ((BaseActivity) context).cancelProgressDialogImmediately();
                                                        }

                                                        Toast.makeText(context, "安装插件失败", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        // The installed plugin is preloaded before success
                                                        // is reported.
                                                        RePlugin.preload(info);
                                                        if (context instanceof BaseFragmentActivity) {
                                                            ((BaseFragmentActivity) context).cancelProgressDialogImmediately();
                                                        } else if (context instanceof BaseActivity) {
                                                            ((BaseActivity) context).cancelProgressDialogImmediately();
                                                        }
                                                        // The stored time uses applicationId as the key
                                                        // prefix, while the hybrid flow uses id.
                                                        PublicTools.getSharedPreferences(context, "").putStringValue(applicationId + "modifyTime", modifyTime);
                                                        // As in the hybrid flow, the dialog closes only when
                                                        // onRefreshData is non-null.
                                                        if (onRefreshData != null) {
                                                            onRefreshData.onRefreshData();
                                                            dismiss();
                                                        }
                                                    }
                                                    // Refreshes the adapter after both a failed and a
                                                    // successful install.
                                                    if (context != null && context instanceof AppCompatActivity) {
                                                        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (psRecyclerAdapter != null) {
                                                                    psRecyclerAdapter.notifyDataSetChanged();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // The progress dialog is closed first so it does not
                                                // stay on screen after an install error.
                                                if (context instanceof BaseFragmentActivity) {
                                                    ((BaseFragmentActivity) context).cancelProgressDialogImmediately();
                                                } else if (context instanceof BaseActivity) {
                                                    ((BaseActivity) context).cancelProgressDialogImmediately();
                                                }
                                                // Deletes the id's zip and folder under the app path
                                                // and shows "下载出错" for any error raised while
                                                // installing.
                                                String zipPath = PublicTools.getAppliPath(context) + "/" + id + ".zip";
                                                String folderPath = PublicTools.getAppliPath(context) + "/" + id;
                                                if (!TextUtils.isEmpty(zipPath)) {
                                                    File file = new File(zipPath);
                                                    if (file != null && file.exists()) {
                                                        file.delete();
                                                    }
                                                }
                                                if (!TextUtils.isEmpty(folderPath)) {
                                                    File file = new File(folderPath);
                                                    if (file != null && file.exists()) {
                                                        file.delete();
                                                    }
                                                }

                                                ToastUtil.showShortToast(context, "下载出错");
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 500);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Here the cancel flag is checked before any cleanup or toast, so a user
                        // cancel ends the handling at once. The cancel button has already deleted
                        // its own files.
                        if (closeSoketMySelf) {
                            return;
                        }
                        String zipPath = PublicTools.getAppliPath(context) + "/" + id + ".zip";
                        String folderPath = PublicTools.getAppliPath(context) + "/" + id;
                        if (!TextUtils.isEmpty(zipPath)) {
                            File file = new File(zipPath);
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }
                        if (!TextUtils.isEmpty(folderPath)) {
                            File file = new File(folderPath);
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }
                        if (!Netutil.isNetworkAvailable(context)) {
                            ToastUtil.showShortToast(context, "网络不给力");
                        } else {
                            ToastUtil.showShortToast(context, ExceptionEngine.handleException(e).message);
                        }

                        if (context != null && context instanceof AppCompatActivity) {
                            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (psRecyclerAdapter != null) {
                                        psRecyclerAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }

                }
            }
        });
    }

    /**
     * Shows the dialog only when it is not already showing and the context is an AppCompatActivity
     * that is not finishing.
     */
    public void show() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        boolean networkConnected = activeNetInfo != null;
        if (networkConnected) {
            networkConnected = activeNetInfo.isConnected();
        }
        // The isShowing check keeps repeated show() calls from showing the dialog twice.
        if (!mDialog.isShowing() && context != null
                && context instanceof AppCompatActivity) {
            if (!((AppCompatActivity) context).isFinishing()) {
                mDialog.show();
            }
        }
    }

    /**
     * Updates the size summary, speed, remaining time and progress bar from a cumulative byte
     * count. Example: 300,000 new bytes in 500 ms give 300000 / 500 = 600, times 1000 = 600,000
     * bytes/s.
     */
    public void update(long currLenth, long totalLenth) {
        // On the first call the timestamp is set to now, so the interval is 0 and becomes 1000
        // below. The first speed is therefore the bytes so far per second.
        if (lastTimeStamp == 0) {
            lastTimeStamp = Calendar.getInstance().getTimeInMillis();
        }
        long curr = Calendar.getInstance().getTimeInMillis();
        long interval = curr - lastTimeStamp;
        // Both operands are longs, so every division below is integer division.
        long speed = (currLenth - lastBytes);
        if (interval == 0) {
            interval = 1000;
        }
        lastTimeStamp = curr;
        lastBytes = currLenth;
        // bytes per millisecond, scaled to bytes per second
        speed = speed / interval * 1000;

        tv_dl_summary.setText(FileUtils.convertFileSize(currLenth) + "/" + FileUtils.convertFileSize(totalLenth));
        if (speed != 0) {
            // Remaining seconds are the bytes left divided by bytes per second; for example,
            // 6,000,000 bytes at 600,000 B/s give 10 seconds.
            tv_dl_speed.setText("速度" + FileUtils.convertFileSize(speed) + "/s 还需要" + CutTimeUtils.formatSecondToHour((totalLenth - currLenth) / speed));
        }
        // When all bytes have arrived, "下载完成" replaces the speed text set just above.
        if (currLenth == totalLenth) {
            tv_dl_speed.setText("下载完成");
        }
        // Multiplying by 100 before dividing keeps the percentage exact in whole points; for
        // example, 5,000,000 of 20,000,000 gives 25.
        int current = (int) (currLenth * 100 / totalLenth);
        pb_ap_progress.setProgress(current);
    }
}
