package jxd.eim.bean;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import jxd.eim.utils.BaseConfig;

/**
 * The HTTP settings of the manifest's meta-data (WebUrl, TokenWebUrl), applied to BaseConfig at
 * start-up.
 */
public class SettingInfoBean {
    private String webUrl;
    private String tokenWebUrl;

    /**
     * A null info, or a missing entry, leaves the BaseConfig value as it is.
     */
    public static SettingInfoBean getCurrentPushInfo(ApplicationInfo info) {
        SettingInfoBean bean = new SettingInfoBean();
        Bundle metaData = info == null ? null : info.metaData;
        if (metaData != null) {
            // getString gives null for a missing key, and applyHttpSetting then keeps the
            // BaseConfig value.
            bean.webUrl = metaData.getString("WebUrl");
            bean.tokenWebUrl = metaData.getString("TokenWebUrl");
        }
        return bean;
    }

    /**
     * Writes static BaseConfig fields, so every later request uses the new values.
     */
    public void applyHttpSetting() {
        if (webUrl != null) {
            BaseConfig.WebUrl = webUrl;
        }
        if (tokenWebUrl != null) {
            BaseConfig.TokenWebUrl = tokenWebUrl;
        }
    }
}
