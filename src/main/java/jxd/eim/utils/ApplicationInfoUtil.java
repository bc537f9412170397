/*
 * Reads boolean meta-data values from the app's manifest, caching the ApplicationInfo in a static
 * field after the first successful lookup.
 */
package jxd.eim.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ApplicationInfoUtil {

    /**
     * Shared cache. It stays null after a failed lookup, so the next call retries. Once set, it is
     * reused whatever Context is passed later.
     */
    public static ApplicationInfo applicationInfo = null;

    /**
     * 获取Manifest文件中的 <application> 标签内的meta参数
     */
    public static boolean getApplicationBoolean(Context context, String key, boolean defValue){
        boolean value = defValue;
        try {
            ApplicationInfo applicationInfo = getApplicationInfo(context);
            if (applicationInfo != null) {
                // metaData is null when the manifest declares no meta-data; the resulting
                // exception is caught and defValue is returned.
                value = applicationInfo.metaData.getBoolean(key, defValue);
            }
        } catch (Exception e) {
            e.toString();
        }
        return value;
    }

    /**
     * 获取ApplicationInfo实例
     * @param context
     * @return
     */
    public static ApplicationInfo getApplicationInfo(Context context){
        if (applicationInfo == null){
            try {
                PackageManager packageManager = context.getPackageManager();
                applicationInfo  = packageManager.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return applicationInfo;
    }
}
