/*
 * Handles two upgrade actions that carry a "fileurl" extra. CONTINUE_DOWNLOAD resumes the download
 * of that url through AppUpgradeManager. OPEN_FILE_ACTION looks up the download record for the url
 * and hands it to AppUpgradeManager's installer.
 */
package com.android.shuguotalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.manager.AppUpgradeManager;
import com.android.shuguotalk_lib.download.DownloadResource;

/**
 * 处理升级包的安装或继续下载
 */
public class InstallApkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context arg0, Intent arg1) {
        String action = arg1.getAction();
        if ("UpgradeManager.OPEN_FILE_ACTION".equals(action)
                || "UpgradeManager.CONTINUE_DOWNLOAD".equals(action)) {
            String downUrl = arg1.getStringExtra("fileurl");
            // An empty or missing url ends the broadcast silently for both actions.
            if (!TextUtils.isEmpty(downUrl)) {
                if (!"UpgradeManager.OPEN_FILE_ACTION".equals(action)) {
                    AppUpgradeManager.getInstance().continueDownload(downUrl);
                } else {
                    DownloadResource resource = TalkEnvironment.getInstance().getApi()
                            .getDownloadResourceByUrl(downUrl);
                    // When the API has no download record for the url, nothing is installed and no
                    // message is shown.
                    if (resource != null) {
                        AppUpgradeManager.getInstance().
                                installApk(arg0, resource);
                    }
                }
            }
        }
    }

}
