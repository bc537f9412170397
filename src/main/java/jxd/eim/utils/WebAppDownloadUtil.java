/*
 * Downloads each package zip listed in the first inner list of listList, saves it under the app's
 * storage path and unpacks it into a folder named after the bean's pub ID. After a successful
 * unpack, it stores the bean's update or modify time in shared preferences. download loops over
 * the beans without waiting: for each one it shows a progress dialog and enqueues an OkHttp call,
 * and the callback writes the file, updates that dialog and unpacks the zip. The index field is
 * shared between the loop and the callbacks. createFile gives each download an empty target file.
 */
package jxd.eim.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.android.logger.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jxd.eim.base.BaseActivity;
import jxd.eim.base.BaseApplication;
import jxd.eim.base.BaseFragment;
import jxd.eim.base.BaseFragmentActivity;
import jxd.eim.bean.PubPlatBean;
import jxd.eim.https.error.ExceptionEngine;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebAppDownloadUtil extends BaseFragment {
    /**
     * The loop advances this field after each enqueue, and the callbacks read whatever value it
     * has reached by the time they run.
     */
    private int index = 0;

    /**
     * Creates missing parent directories and deletes any existing file at the path, so each
     * download starts from an empty file. On IOException it shows a toast and returns null.
     */
    private File createFile(Context act, String pathStr) {
        MLog.d(act.getClass().getName(), " createFile Start。");
        try {
            File file = new File(pathStr);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            return file;
        } catch (IOException e) {
            ToastUtil.showShortToast(act, "下载文件创建失败，请查看手机设置！");
            MLog.d(act.getClass().getName(), " createFile End。");
            return null;
        }

    }


    /**
     * Only listList.get(0) is read, so an empty outer list throws here.
     */
    public void download(final Context context, List<List<PubPlatBean>> listList) {
        MLog.d(context.getClass().getName(), "WebAppDownloadUtil download Start。");
        index = 0;
        while (index < listList.get(0).size()) {
            // Each bean gets its own dialog. The cancel button only dismisses the dialog; the
            // enqueued request keeps running.
            ProgressDialog pd = new ProgressDialog(context);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setTitle("业务数据初始化：");
            pd.setMessage("正在处理，请稍候........");
            pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    pd.dismiss();
                }
            });
            pd.setMax(100);
            pd.setProgress(0);
            pd.setCancelable(true);
            pd.show();

            final PubPlatBean bean = listList.get(0).get(index);
            // For example, with pub ID "42" the zip is saved as <appPath>/42.zip and extracted
            // into <appPath>/42.
            final String path = PublicTools.getAppliPath(context) + "/" + bean.getPubID() + ".zip";
            final String unzipFile = PublicTools.getAppliPath(context) + "/" + bean.getPubID();
            // Prefers updateTime and falls back to modifyTime when updateTime is null or empty.
            final String tag = TextUtils.isEmpty(listList.get(0).get(index).getUpdateTime()) ? listList.get(0).get(index).getModifyTime() : listList.get(0).get(index).getUpdateTime();

            OkHttpClient okHttpClient = new OkHttpClient();
            final Request request = new Request.Builder().url(bean.getPath()).build();
            Call call = okHttpClient.newCall(request);

            // enqueue returns at once and the callback runs on an OkHttp background thread, so the
            // loop moves on to the next bean immediately.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Any single failed request logs the whole session off.
                    ToastUtil.showShortToast(context, "业务数据更新失败，请稍后再试。");
                    BaseApplication.getInstance().logOff(true);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    int len = 0;
                    byte[] data = new byte[20 * 1024];

                    try {
                        InputStream inputStream = response.body().byteStream();
                        File file = createFile(context, path);
                        FileOutputStream fout = new FileOutputStream(file);
                        // Progress is the byte fraction times 100. For example, 5120 of 20480
                        // bytes gives 0.25, so the dialog shows 25.
                        long sumLen = response.body().contentLength();
                        long readCount = 0;
                        while ((len = inputStream.read(data)) != -1) {
                            fout.write(data, 0, len);
                            readCount += len;
                            float readRate = readCount * 1f / sumLen;
                            pd.setProgress((int) (readRate * 100));
                        }
                        fout.flush();
                        fout.close();
                        inputStream.close();
                        // The dialog is dismissed here only if the loop index already equals the
                        // list size when this line runs.
                        if (index == listList.get(0).size()) {
                            pd.dismiss();
                        }

                        // A missing zip only triggers a toast; decompression is still attempted.
                        if (!(new File(path)).exists()) {

                            ToastUtil.showShortToast(context, "没有找到相应文件，请联系管理员");
                        }
                        // If decompression fails, the method returns before saving the tag, so the
                        // stored time keeps its previous value and the package is not marked as
                        // current.
                        boolean isUnCompress = ZipUtil.decompress(path, unzipFile);
                        if (isUnCompress) {
                            if (context instanceof BaseFragmentActivity)
                                ((BaseFragmentActivity) context).cancelProgressDialogImmediately();
                            else if (context instanceof BaseActivity) {
                                ((BaseActivity) context).cancelProgressDialogImmediately();
                            }

                            // The key is the pub ID followed by "modifyTime", so pub ID "42" gives
                            // the key "42modifyTime".
                            PublicTools.getSharedPreferences(context, "").putStringValue(bean.getPubID() + "modifyTime", tag);
                        } else {
                            return;
                        }

                        // Checks that the extracted package contains www/index.html. A missing
                        // file only shows a toast, because the tag has already been saved.
                        String filePath = PublicTools.getAppliPath(context) + "/" + bean.getPubID() + File.separator + "www" + File.separator + "index.html";

                        if (TextUtils.isEmpty(filePath)) {
                            ToastUtil.showShortToast(context, "没有找到相应文件，请联系管理员");
                        } else {
                            File webFile = new File(filePath);
                            if (!webFile.exists()) {
                                ToastUtil.showShortToast(context, "没有找到相应文件，请联系管理员");
                            }

                        }
                    } catch (Exception e) {
                        // On any exception, the zip and the extraction folder for this bean are
                        // removed before the error is reported.
                        String path = PublicTools.getAppliPath(context) + "/" + bean.getPubID() + ".zip";
                        String unzipFile = PublicTools.getAppliPath(context) + "/" + bean.getPubID();
                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path);
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }
                        if (!TextUtils.isEmpty(unzipFile)) {
                            File file = new File(unzipFile);
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }
                        // With no network, a fixed message is shown. Otherwise the message comes
                        // from ExceptionEngine's handling of the caught exception.
                        if (!Netutil.isNetworkAvailable(context)) {
                            ToastUtil.showShortToast(context, "网络不给力");
                            return;
                        }
                        ToastUtil.showShortToast(context, ExceptionEngine.handleException(e).message);
                    }
                }
            });

            index++;
        }
        MLog.d(context.getClass().getName(), "WebAppDownloadUtil download End。");
    }

    /**
     * Both overrides are empty because this class builds no views and sets no listeners.
     */
    @Override
    protected void findView() {

    }

    @Override
    protected void setListener() {

    }

}
