/*
 * Runs the launch screen. On every start it asks the upgrade manager for a newer version, and once
 * that check settles it opens the login or main screen and closes itself. When a newer version
 * needs installing, a dialog appears. A forced upgrade leaves only downloading or exiting, while
 * an optional one continues to login when the dialog closes. checkVersionFinish records that the
 * check no longer blocks startup, so the end of the 2-second fade-in can also trigger routing.
 * When not logged in, a username and password passed in the intent are decrypted and stored in
 * Configuration before the login screen opens.
 */
package com.android.shuguotalk.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.dialog.ConfirmDialog2;
import com.android.shuguotalk.dialog.UpdateDialogCallback;
import com.android.shuguotalk.manager.AppUpgradeManager;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.manager.ResultCallback;

import org.fenvavia.ngn.utils.NgnPasswordUtil;
import org.fenvavia.poc.configuration.Configuration;

public class WelcomeActivity extends BaseActivity {
    private static final String TAG = "WelcomeActivity";

    /**
     * Set once the version check no longer blocks startup. It is read when the fade-in ends to
     * decide whether to route from there.
     */
    private boolean checkVersionFinish = false;

    ConfirmDialog2 showDialog = null;

    private String[] PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
    };

    private void checkLogin() {
        boolean isLogin = AppUtil.isLoggedIn();
        MLog.i(TAG,"checkLogin: ==="+isLogin);
        // Not logged in: if both "username" and "password" extras are present, the password is
        // decrypted using the account number and stored with the user name and the auto-login flag
        // set.
        if (!isLogin) {
            Intent intent = getIntent();
            String accountNumber = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");

            if (!TextUtils.isEmpty(accountNumber) && !TextUtils.isEmpty(password)) {
                try {
                    String pwd = NgnPasswordUtil.secretDecrypt(accountNumber, password);
                    Configuration.getInstance().setPassword(pwd);
                    Configuration.getInstance().setUserName(accountNumber);
                    Configuration.getInstance().setPOCAutoLoginFlag(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Navigator.startLoginActivity(this);
        } else {
            Navigator.startMainActivity(this);
        }
        // Both branches close the welcome screen, so going back does not return to it.
        finish();
    }

    private void checkVersion() {
        AppUpgradeManager mgr = AppUpgradeManager.getInstance();
        // While a download is already running, no new version check is made. The else branch
        // decides instead.
        if (!mgr.isDownloading()) {
            mgr.checkVersion(new ResultCallback() {
                @Override
                public void onResult(String version, int versionCode, String apkUrl, String upgradecontent, boolean force) {
                    MLog.i(TAG, "onResult: " +
                            "version=" + version +
                            ", versionCode=" + versionCode +
                            ", msg=" + upgradecontent +
                            ", url=" + apkUrl +
                            ", isMust=" + force);
                    // An empty apkUrl means nothing is on offer, which the final else branch
                    // treats as a finished check.
                    if (!TextUtils.isEmpty(apkUrl)) {
                        // Even with a URL, AppUtil.needUpgrade decides whether to prompt. If it
                        // returns false, routing happens at once.
                        if (!AppUtil.needUpgrade()) {
                            checkLogin();
                        } else {
                            String buttonText = getString(R.string.str_upgrade_now);
                            // For a forced upgrade the second button reads Exit, since there is no
                            // way past it without upgrading.
                            String cancleText = getString(force ? R.string.exit : R.string.str_upgrade_later);

                            String content = version + getString(R.string.downloading_version_mark) + upgradecontent;

                            showDialog = new ConfirmDialog2(WelcomeActivity.this);
                            showDialog.setActionListener(new UpdateDialogCallback(WelcomeActivity.this, apkUrl, force) {
                                @Override
                                public boolean onPositiveClick() {
                                    // The download is started in the background before the default
                                    // positive handling runs.
                                    AppUpgradeManager.getInstance().downloadInBackground(apkUrl);
                                    return super.onPositiveClick();
                                }

                                @Override
                                public void onDialogDismiss(boolean isPositive) {
                                    MLog.i(TAG,"onDialogDismiss: isMust:"+force+",fromPositive:" + isPositive);
                                    // Optional upgrade: continue to login whichever button closed
                                    // the dialog. Forced and declined: close this screen. Forced
                                    // and accepted: stay here and tell the user a download is
                                    // running.
                                    if (!force) {
                                        checkVersionFinish = true;
                                        checkLogin();
                                    } else if(!isPositive){
                                        finish();
                                    }else {
                                        showToast(getString(R.string.tip_already_downloading));
                                    }

                                    super.onDialogDismiss(isPositive);
                                }
                            });
                            showDialog.showContent(content, getString(R.string.new_version_availble), false);
                            showDialog.showButtons(buttonText, cancleText);

                            showDialog.setTitleColor(WelcomeActivity.this.getResources()
                                    .getColor(R.color.main_fg_color));
                            showDialog.setButtonColor(WelcomeActivity.this.getResources()
                                    .getColor(R.color.black));
                        }
                    } else {
                        checkVersionFinish = true;
                        checkLogin();
                    }
                }
            });
        } else {
            // A download is already running, and the stored "download_type" flag decides what
            // happens. When the flag is false, only checkVersionFinish is set, so routing waits
            // for the fade-in to end. When it is true, the screen shows a toast and closes.
            boolean update = TalkEnvironment.getInstance().getBoolean("download_type", false);
            MLog.i(TAG, "already in downloading " + update);

            if (!update) {
                checkVersionFinish = true;
            } else {
                showToast(getString(R.string.tip_already_downloading));
                finish();
            }
        }
    }


    private boolean hasPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(WelcomeActivity.this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests all three location and phone-state permissions together if any one of them is
     * missing. Request code 0 matches the check in onRequestPermissionsResult.
     */
    private void requestNeedPermission() {
        boolean hasPermissionsOfWrite = false;

        for(String permission : PERMISSIONS) {
            if(!hasPermissionGranted(permission)) {
                hasPermissionsOfWrite = true;
                break;
            }
        }

        if(hasPermissionsOfWrite) {
            ActivityCompat.requestPermissions(this,
                    PERMISSIONS,
                    0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleLay();

        setViewContent(R.layout.activity_welcome);

        // Fades the layout from 30% to full opacity over 2000 ms. The end of this fade is the
        // second place routing can start.
        AlphaAnimation animation = new AlphaAnimation(0.3f, 1f);
        animation.setDuration(2000);
        findViewById(R.id.welcome_layout_id).startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MLog.i(TAG,"onAnimationEnd: ==="+checkVersionFinish);
                // Routes from here only when the version check has already finished. Otherwise
                // routing is left to the version callback.
                if (checkVersionFinish) {
                    checkLogin();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 0){
            boolean hasError = false;
            for (int i = 0; i < grantResults.length; i++) {
                // -1 is PackageManager.PERMISSION_DENIED. The first denial found ends the scan and
                // asks for the permissions again.
                if(grantResults[i] == -1){
                    Toast.makeText(this, "reject"+grantResults[i]+"Permission will make locate fail!", Toast.LENGTH_LONG).show();
                    hasError = true;
                    break;
                }
            }
            if (hasError) {
                requestNeedPermission();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        MLog.i(TAG,"onStart");
        // Runs on every start, not only on create, so returning to this screen checks the version
        // again.
        checkVersion();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MLog.i(TAG,"onStop");
        // Closes any open upgrade dialog when the screen stops. The next onStart runs a new check,
        // which may show a fresh one.
        if(showDialog != null && showDialog.isShowing()){
            showDialog.dismiss();
        }
    }
}
