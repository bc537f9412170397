/*
 * Requests a password-grant access token for a user name and password through one host that can
 * make HTTP calls: a BaseActivity, else a BaseFragmentActivity, else the fragment. The host's
 * httpFile runs the tokenApi request with an error callback, an optional progress message and a
 * success callback, and each callback first dismisses the progress dialog. On success the
 * access_token field is saved under "token" in the default shared preferences and the optional
 * AfterPermissiom callback runs. An empty token, a parse failure or a request error is reported
 * instead; an error mentioning "400" also refreshes the CheckView image into LoginActivity._res.
 */
package jxd.eim.utils;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.mydraw.CheckView;

import jxd.eim.activity.LoginActivity;
import jxd.eim.activity.MainActivity;
import jxd.eim.base.BaseActivity;
import jxd.eim.base.BaseApplication;
import jxd.eim.base.BaseFragment;
import jxd.eim.base.BaseFragmentActivity;
import jxd.eim.callback.AfterPermissiom;
import jxd.eim.https.error.ServerException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class TokenUtil {

    /**
     * Only one host is used. activity wins when it is a BaseActivity or BaseFragmentActivity, and
     * fragment is used only when activity is null or of another type. If no host applies, no
     * request is sent. check is used only on a "400" error, and permission may be null.
     */
    public static void getToken(final AppCompatActivity activity, final BaseFragment fragment, final String pwd, final String userName, final AfterPermissiom permission, final boolean isShowDialog, final CheckView check) {
        final BaseActivity mActivity;
        final BaseFragmentActivity mFragmentActivity;
        if (activity != null) {
            if (activity instanceof BaseActivity) {
                mActivity = (BaseActivity) activity;
                mFragmentActivity = null;
            } else if(activity instanceof  BaseFragmentActivity){
                mFragmentActivity = (BaseFragmentActivity) activity;
                mActivity = null;
            } else{
                mFragmentActivity = null;
                mActivity = null;
            }
        } else {
            mFragmentActivity = null;
            mActivity = null;
        }
        if (mActivity != null) {
            // httpFile receives the request, the error callback, a null third argument, the
            // progress text and the success callback. The progress text is null when isShowDialog
            // is false.
            mActivity.httpFile(mActivity.tokenApi.getToken("mobile", "mobile", "password", "read write", userName, pwd, "1"), (Throwable t) -> {
                    mActivity.cancelProgressDialogImmediately();
                    String message = "";
                    if (t instanceof ServerException) {
                        ServerException ex = (ServerException) t;
                        message = ex.message;
                        int code = ex.code;
                    } else {
                        // Non-server errors use the throwable's message, or toString when it has
                        // none, so message is never null at the contains check below.
                        message = t.getMessage() != null ? t.getMessage() : t.toString();
                    }
                    // Any error whose text contains "400" counts as bad credentials. The message
                    // is replaced with a fixed text, and the value from
                    // check.getValidataAndSetImage is stored in LoginActivity._res.
                    if (message.contains("400")) {
                        message = "账号或密码错误";
                        LoginActivity._res = check.getValidataAndSetImage();
                    }
                    // Error dialogs depend on isShowDialog, while the empty-token dialog in the
                    // success path is shown regardless.
                    if (isShowDialog) {
                        mActivity.showTextDialog(message);
                    }
            }, null, isShowDialog ? "正在连接认证中心" : null, (ResponseBody body) -> {
                    mActivity.cancelProgressDialogImmediately();
                    byte[] responseBody = body.bytes();
                    String responseBodyString;
                    responseBodyString = new String(responseBody, "UTF-8");
                    try {
                        JSONObject result = new JSONObject(responseBodyString);
                        // optString returns an empty string when access_token is absent, so a
                        // missing key and an empty value both take the failure branch.
                        String token = result.optString("access_token");
                        if (TextUtils.isEmpty(token)) {
                            mActivity.showTextDialog("获取Token失败");
                        } else {
                            // Saves through the application Context, not the host, and does so
                            // before the follow-up callback runs.
                            PublicTools.getDefaultSharedPreferences(BaseApplication.getInstance()).putStringValue("token", token);
                            if (permission != null) {
                                permission.afterPermission();
                            }
                        }
                    } catch (Exception e) {
                        // A body that is not valid JSON ends up here. It is logged, and a dialog
                        // is shown only when isShowDialog is set.
                        Log.i("数据解析错误:", e + "");
                        e.printStackTrace();
                        if (isShowDialog) {
                            mActivity.showTextDialog("数据解析错误");
                        }
                    }
            });
        } else if (mFragmentActivity != null) {
            // Same request as the BaseActivity branch, but failures go to
            // MainActivity.filedConnect when the host is a MainActivity.
            mFragmentActivity.httpFile(mFragmentActivity.tokenApi.getToken("mobile", "mobile", "password", "read write", userName, pwd, "1"), (Throwable t) -> {
                    mFragmentActivity.cancelProgressDialogImmediately();
                    String message = "";
                    if (t instanceof ServerException) {
                        ServerException ex = (ServerException) t;
                        message = ex.message;
                        int code = ex.code;
                    } else {
                        message = t.getMessage() != null ? t.getMessage() : t.toString();
                    }
                    // Tells filedConnect whether the failure was a credential error, meaning the
                    // message contained "400".
                    boolean isLogin = false;
                    if (message.contains("400")) {
                        message = "账号或密码错误";
                        isLogin = true;
                        LoginActivity._res = check.getValidataAndSetImage();
                    }
                    // A MainActivity host always gets filedConnect, even when isShowDialog is
                    // false. Other hosts get a dialog only when it is set.
                    if (mFragmentActivity instanceof MainActivity) {
                        ((MainActivity)mFragmentActivity).filedConnect(message, isLogin);
                    } else if (isShowDialog) {
                        mFragmentActivity.showTextDialog(message);
                    }

            }, null, isShowDialog ? "正在连接认证中心" : null, (ResponseBody body) -> {
                    mFragmentActivity.cancelProgressDialogImmediately();
                    byte[] responseBody = body.bytes();
                    String responseBodyString;
                    responseBodyString = new String(responseBody, "UTF-8");
                    try {
                        JSONObject result = new JSONObject(responseBodyString);
                        String token = result.optString("access_token");
                        if (TextUtils.isEmpty(token)) {
                            mFragmentActivity.showTextDialog("获取Token失败");
                        } else {
                            PublicTools.getDefaultSharedPreferences(BaseApplication.getInstance()).putStringValue("token", token);
                            if (permission != null) {
                                permission.afterPermission();
                            }

                        }
                    } catch (Exception e) {
                        Log.i("2数据解析错误:", e + "");
                        e.printStackTrace();
                        // Parse failures follow the same routing, with isLogin passed as false.
                        if (mFragmentActivity instanceof MainActivity) {
                            ((MainActivity)mFragmentActivity).filedConnect("数据解析错误", false);
                        } else if (isShowDialog) {
                            mFragmentActivity.showTextDialog("数据解析错误");
                        }
                    }
            });
        } else if (fragment != null) {
            // In the fragment path, progress and empty-token dialogs go through the fragment, but
            // error dialogs go through its host activity.
            fragment.httpFile(fragment.tokenApi.getToken("mobile", "mobile", "password", "read write", userName, pwd, "1"), (Throwable t) -> {
                    fragment.cancelProgressDialogImmediately();
                    // The fragment must be attached to a BaseFragmentActivity, because getActivity
                    // is cast to that type.
                    BaseFragmentActivity mActivity1 = (BaseFragmentActivity) fragment.getActivity();
                    String message = "";
                    if (t instanceof ServerException) {
                        ServerException ex = (ServerException) t;
                        message = ex.message;
                        int code = ex.code;
                    } else {
                        message = t.getMessage() != null ? t.getMessage() : t.toString();
                    }
                    if (message.contains("400")) {
                        message = "账号或密码错误";
                        LoginActivity._res = check.getValidataAndSetImage();
                    }
                    if (isShowDialog) {
                        mActivity1.showTextDialog(message);
                    }

            }, null, isShowDialog ? "正在连接认证中心" : null, (ResponseBody body) -> {
                    fragment.cancelProgressDialogImmediately();
                    byte[] responseBody = body.bytes();
                    String responseBodyString;
                    responseBodyString = new String(responseBody, "UTF-8");
                    try {
                        JSONObject result = new JSONObject(responseBodyString);
                        String token = result.optString("access_token");
                        if (TextUtils.isEmpty(token)) {
                            fragment.showTextDialog("获取Token失败");
                        } else {
                            PublicTools.getDefaultSharedPreferences(BaseApplication.getInstance()).putStringValue("token", token);
                            if (permission != null) {
                                permission.afterPermission();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The host activity is fetched again here because the success lambda
                        // cannot see the one from the error lambda.
                        BaseFragmentActivity mActivity1 = (BaseFragmentActivity) fragment.getActivity();
                        if (isShowDialog) {
                            mActivity1.showTextDialog("数据解析错误");
                        }
                    }
            });
        }

    }
}
