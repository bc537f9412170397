/*
 * Shows the app's about screen: name and version, an update-check row with a "new" badge, and a
 * hidden entry into a test screen. onCreate reads whether an upgrade is pending before initUI, so
 * the badge starts in the right state. Tapping the update row runs checkUpgrade, which asks
 * AppUpgradeManager for the latest version and offers a ConfirmDialog2 when one is needed. A URL
 * kept from that offer makes onStop start a background download. Five logo taps in a row open
 * TestActivity, and tapping either setting row resets that count.
 */
package com.android.shuguotalk.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.activity.test.TestActivity;
import com.android.shuguotalk.dialog.ConfirmDialog2;
import com.android.shuguotalk.dialog.UpdateDialogCallback;
import com.android.shuguotalk.manager.AppUpgradeManager;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.manager.ResultCallback;
import com.android.shuguotalk.view.SettingItemView;

public class AboutUsActivity extends BaseActivity implements OnClickListener {
    private final String TAG = "AboutUsActivity";

    ImageView logo;
    TextView show;
    TextView sdk;
    SettingItemView checkUpdate;
    SettingItemView functionShow;
    ImageView newFlag;

    private Context mContext;

    private boolean needUpgrade = false;
    /**
     * Logo taps in a row; reset to 0 by the setting rows and raised by the logo in checkTest.
     */
    private int backCode = 0;

    /**
     * Set only when an upgrade dialog has been shown; a non-empty value makes onStop start the
     * download.
     */
    private String downloadUrl;

    TextView mCopyRightText;


    /**
     * With addCount false the count resets; otherwise it grows by one. The count is not reset
     * after opening, so the 5th, 6th and later taps each open TestActivity again.
     */
    private void checkTest(boolean addCount) {
        if (!addCount)
            backCode = 0;
        else
            backCode++;
        if (backCode >= 5) {
            // 开始测试
            Navigator.startActivityOfClass(this, TestActivity.class);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);

        setViewContent(R.layout.general_about_us);

        // Must run before initUI, which reads needUpgrade to set the badge's first visibility.
        needUpgrade = AppUtil.needUpgrade();
        this.initUI();
        setTitleStr(getString(R.string.str_setting_about_us));
    }

    private void checkUpgrade() {
        final AppUpgradeManager updateManager = AppUpgradeManager.getInstance();
        // A download already in progress blocks a new check and only shows a toast.
        if (!updateManager.isDownloading()) {
            showProgressDialog(R.string.tip_handleing_request);

            updateManager.checkVersion(new ResultCallback() {
                @Override
                public void onResult(String version, int newVersion, String url, String msg, boolean isMust) {
                    MLog.i(TAG, "onResult: version=" + version + ", versionCode=" + newVersion + ", msg=" + msg
                            + ", url=" + url + ", isMust=" + isMust);
                    hideProgressDialog(R.string.tip_handleing_request);
                    // An empty URL means the server offered nothing, so the app is already
                    // current.
                    if (TextUtils.isEmpty(url)) {
                        showToast(getString(R.string.tip_already_neweast_version));
                    } else {
                        // Recomputed after the check so the badge and the dialog match the latest
                        // answer rather than the value from onCreate.
                        needUpgrade = AppUtil.needUpgrade();
                        newFlag.setVisibility(!needUpgrade ? View.GONE : View.VISIBLE);
                        if (!needUpgrade) {
                            showToast(getString(R.string.tip_already_neweast_version));
                        } else {
                            // Kept here so that leaving the screen (onStop) starts the download
                            // even if no dialog button was pressed.
                            downloadUrl = url;
                            final String textLeft = getString(R.string.str_upgrade_now);
                            // A mandatory update replaces "later" with "exit" on the right-hand
                            // button.
                            final String textRight = getString(isMust ? R.string.exit : R.string.str_upgrade_later);
                            String tip = version + getString(R.string.downloading_version_mark);
                            tip = tip + msg;

                            ConfirmDialog2 confirmDialog = new ConfirmDialog2(AboutUsActivity.this);
                            confirmDialog.setActionListener(new UpdateDialogCallback(AboutUsActivity.this, url, isMust) {
                                @Override
                                public boolean onPositiveClick() {
                                    // For a mandatory update the download starts here, before the
                                    // base callback's own handling; its result is passed on
                                    // unchanged.
                                    if (isMust)
                                        AppUpgradeManager.getInstance().downloadInBackground(AboutUsActivity.this.downloadUrl);
                                    return super.onPositiveClick();
                                }
                            });
                            confirmDialog.showContent(tip, getString(R.string.new_version_availble), false);
                            confirmDialog.showButtons(textLeft, textRight);
                            confirmDialog.setPositiveTextColor(getResources().getColor(R.color.main_fg_color));
                            confirmDialog.setNegativeTextColor(getResources().getColor(R.color.black));
                        }
                    }
                }

            });
        } else {
            showToast(getString(R.string.tip_already_downloading));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any upgrade offered on this screen is downloaded in the background once the activity
        // stops.
        if (!TextUtils.isEmpty(downloadUrl)) {
            AppUpgradeManager.getInstance().downloadInBackground(downloadUrl);
        }
    }

    /* 初始化各部件 */
    private void initUI() {
        MLog.d(TAG, "begin initUI");

        logo = (ImageView) findViewById(R.id.joyCity_logo_iv);
        logo.setOnClickListener(this);
        show = (TextView) findViewById(R.id.joyCity_desc_tv);
        sdk = (TextView) findViewById(R.id.joyCity_sdk_tv);
        checkUpdate = (SettingItemView) findViewById(R.id.check_update);
        functionShow = (SettingItemView) findViewById(R.id.function_show);
        mCopyRightText = (TextView) findViewById(R.id.copyright_id);
        // The badge is built in code and handed to the update row, so its visibility is driven
        // from here and from checkUpgrade.
        newFlag = new ImageView(this);
        newFlag.setImageResource(R.drawable.new_flag);
        checkUpdate.setIconItem(0, R.string.check_update, newFlag, false, true, this);
        newFlag.setVisibility(!needUpgrade ? View.GONE : View.VISIBLE);
        checkUpdate.requestFocus();

        functionShow.setIconItem(0, R.string.function_show, true, this);

        String aboutMsg = getString(R.string.app_name);
        // The function row is set up with a listener but kept hidden.
        functionShow.setVisibility(View.GONE);

        String version = AppUtil.getAppVersionName(mContext);
        aboutMsg += version;
        show.setText(aboutMsg);
        // Colours the "POC" part of the name-and-version text orange, RGB 237/109/0.
        AppUtil.highlightText(show, Color.rgb(237, 109, 0), "POC");

        if (sdk != null) {
            sdk.setText("SDK ");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The setting rows reset the logo-tap count, so only an unbroken run of logo taps reaches
        // TestActivity.
        if (v == checkUpdate) {
            checkTest(false);
            checkUpgrade();
        } else if (v == functionShow) {
            checkTest(false);
        } else {
            if (v == logo) {
                checkTest(true);
            }
        }

    }

}
