package jxd.eim.utils;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.security.MessageDigest;
import java.util.UUID;

import jxd.eim.base.BaseApplication;

/**
 * Shared helpers: preferences, storage paths, screen sizes, the password hash and the token.
 */
public class PublicTools {

    public static SharedPreferencesHelper getDefaultSharedPreferences(Context context) {
        // A new wrapper is made on every call, always over the app's default preferences file.
        return new SharedPreferencesHelper(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static SharedPreferencesHelper getSharedPreferences(Context context, String name) {
        return new SharedPreferencesHelper(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * Folder of the downloaded micro-apps (one sub-folder per pubId).
     */
    public static String getAppliPath(Context context) {
        // This is internal storage, so the folder goes when the app is uninstalled.
        return context.getFilesDir().getAbsolutePath() + "/application";
    }

    public static String getSDCardDCIM(Context context) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5
        // instead of 4.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * SHA-256 of the UTF-8 text as lower-case hex; the password is sent this way.
     */
    public static String getSHA256(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // parseByte2HexStr writes upper case, hence the lower-casing. The 32-byte digest gives
            // 64 characters.
            return StringUtil.parseByte2HexStr(digest.digest(str.getBytes("UTF-8"))).toLowerCase();
        } catch (Exception e) {
            // SHA-256 and UTF-8 are always on the platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public static String GenerateGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The access token that TokenUtil stored in the default preferences.
     */
    public static String getToken() {
        // This gives the empty string, not null, when no token is stored.
        return getDefaultSharedPreferences(BaseApplication.getInstance()).getStringValue("token");
    }
}
