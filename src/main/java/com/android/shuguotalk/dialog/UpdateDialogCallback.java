/*
 * Handles the buttons of an upgrade prompt as a BaseDialog.DialogListener. On mobile data, the
 * first positive click only shows a warning toast and returns false, and the next positive click
 * proceeds. On other networks the first click proceeds at once. Proceeding hands the URL to
 * AppUpgradeManager, or shows an error toast when the URL is empty. The negative click returns
 * true and does nothing else.
 */
package com.android.shuguotalk.dialog;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.shuguotalk.R;
import com.android.shuguotalk.manager.AppUpgradeManager;
import com.android.shuguotalk_lib.netstate.NetworkStateReceiver;

/**
 * 处理跟新下载
 */
public class UpdateDialogCallback implements BaseDialog.DialogListener {
    private String downladUrl;
    private boolean isMust;
    private Activity mCallerActivity = null;
    /**
     * Set after the first mobile-data warning and never reset, so each callback instance warns at
     * most once.
     */
    private boolean checkedNet = false;

    public UpdateDialogCallback(Activity activity, String url, boolean isMust) {
        this.downladUrl = url;
        this.isMust = isMust;
        this.mCallerActivity = activity;
    }

    @Override
    public void onDialogDismiss(boolean isPositiveClick) {

    }

    @Override
    public boolean onPositiveClick() {
        boolean isMobile = NetworkStateReceiver.getNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE;
        if (isMobile && !checkedNet) {
            Toast.makeText(mCallerActivity, R.string.tip_mobile_network_type, Toast.LENGTH_LONG).show();
            checkedNet = true;
            return false;
        }
        this.doUpgrade(downladUrl);
        return true;
    }

    /**
     * 启动下载
     */
    private void doUpgrade(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) {
            Toast.makeText(mCallerActivity, R.string.download_faildtip_wrongurl, Toast.LENGTH_SHORT).show();
        } else {
            AppUpgradeManager manager = AppUpgradeManager.getInstance();
            // The host activity is registered with the manager before downloadFile starts, and
            // isMust is passed through unchanged.
            manager.setHostActivity(mCallerActivity, true);
            manager.downloadFile(downloadUrl, mCallerActivity, isMust);
        }
    }

    @Override
    public boolean onNagitiveClick() {
        return true;
    }
}
