/*
 * Downloads an APK over HTTP with OkHttp, shows its progress in a horizontal dialog, saves it
 * under external storage, then opens the system installer and ends the app's process. downApk
 * drives the flow: it sets up the request and dialog, then enqueues the call. The response
 * callback recreates the target file through createFile, streams the body into it, optionally logs
 * the user off, and passes the file to installApk.
 */
package jxd.eim.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.android.logger.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jxd.eim.base.BaseApplication;
import jxd.eim.base.BaseFragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class APKDownloadUtil extends BaseFragment {

    @Override
    protected void findView() {

    }

    @Override
    protected void setListener() {

    }

    /**
     * Resolves apk/<name> under the external storage root and creates any missing parent folders.
     * It returns an empty file, or null after a toast if creating it throws IOException.
     */
    private File createFile(final Context context, final String downLoadApkName){
        MLog.d(context.getClass().getName()," createFile Start。");
        File mFile ;
        String saveFileName =  "/apk/" + downLoadApkName;
        mFile = new File(Environment.getExternalStorageDirectory(),saveFileName);
        if (!mFile.getParentFile().exists()) {
            mFile.getParentFile().mkdirs();
        }
        // Removing an old copy first means every download is written into a fresh empty file.
        if (mFile.exists()) {
            mFile.delete();
        }
        try {
            mFile.createNewFile();
        } catch (IOException e) {
            mFile = null;
            ToastUtil.showShortToast(context,"下载文件创建失败，请查看手机设置！");
            MLog.d(context.getClass().getName()," createFile End。");
        }
        return mFile;
    }
    /**
     * When cancel is true, the dialog gets a button that stops the download. When reLoginFlg is
     * true, the user is logged off before the installer opens.
     */
    public void downApk(final Context context, String url,boolean cancel,final boolean reLoginFlg) {
        MLog.d(context.getClass().getName()," downApk Start。");
        String []apkStr = url.split("[/]");
        OkHttpClient okHttpClient=new OkHttpClient();
        final Request request=new Request.Builder().url(url).build();
        final Call call=okHttpClient.newCall(request);
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        if (cancel) {
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new
                    DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pd.dismiss(); // 关闭ProgressDialog
                            // OkHttp reports a cancelled call through onFailure or by failing the
                            // read in onResponse, so both paths show the failure toast.
                            call.cancel();
                        }
                    });
        }
        pd.setTitle("新版本下载");
        pd.setMessage("已完成:");
        pd.setMax(100);
        pd.setProgress(0);
        // With the dialog not cancelable, the back key cannot close it. Only the optional button
        // or the callbacks dismiss it.
        pd.setCancelable(false);
        pd.show();
        final String downLoadApkName = apkStr[apkStr.length -1];
        //下载文件
        createFile(context,downLoadApkName);
        // OkHttp runs these callbacks on its own background thread, not the caller's.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                pd.dismiss();
                ToastUtil.showShortToast(context,"应用下载失败！请重新下载！");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                // The body is copied in chunks of up to 20 KB per read.
                byte[] buf = new byte[20 * 1024];
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    File file = createFile(context,downLoadApkName);
                    fos = new FileOutputStream(file);
                    long total = response.body().contentLength();
                    long sum = 0;
                    int len;
                    while( (len = is.read(buf))!=-1){
                        fos.write(buf,0,len);
                        sum+=len;
                        // Percent done is sum/total scaled to 100, e.g. 512000 of 2048000 bytes
                        // gives 0.25 * 100 = 25.
                        pd.setProgress((int)((sum*1.0f/ total  )*100));
                    }
                    fos.flush();
                    fos.close();
                    pd.dismiss();
                    if (reLoginFlg){
                        BaseApplication.getInstance().logOff(true);
                    }
                    installApk(context, file);
                }catch( Exception e){
                    e.printStackTrace();
                    pd.dismiss();
                    ToastUtil.showShortToast(context,"应用下载失败！请重新下载！");
                }finally {
                    try {
                        if (is!=null){
                            is.close();
                        }
                        if (fos!=null){
                            fos.close();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        MLog.d(context.getClass().getName()," downApk End。");
    }

    /**
     * An ACTION_VIEW intent with the file URI and the package-archive MIME type opens the
     * installer. NEW_TASK lets a non-activity context start it.
     */
    public void installApk(Context context, File mFile) {
        MLog.d(context.getClass().getName()," installApk Start。");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //安装程序
        i.setDataAndType(Uri.fromFile(mFile),
                "application/vnd.android.package-archive");
        context.startActivity(i);
        // Killing this pid ends the app right after the installer intent is sent.
        android.os.Process.killProcess(android.os.Process.myPid()); // 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
        MLog.d(context.getClass().getName()," installApk End。");
    }

}
