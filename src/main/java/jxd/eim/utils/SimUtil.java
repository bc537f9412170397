/*
 * Wraps the platform TelephonyManager, fetched once from the given Context in the constructor, to
 * read the device identifier, the subscriber IMSI and the SIM readiness. It also reads a stored
 * device tag from the default shared preferences through PublicTools.
 */
package jxd.eim.utils;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

public class SimUtil {
    private Handler handler;

    private TelephonyManager tm;
    private Context context;
    public SimUtil(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
        this.tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns null when the telephony call throws, for example when the app lacks phone-state
     * permission, so callers must handle a null id.
     */
    public String getDeviceId() {
        String strDeviceId = null;
        try {

            strDeviceId = tm.getDeviceId();
        } catch (Exception e) {

        }
        return strDeviceId;
    }

    public String getDeviceTag() {
        String strDeviceTag = PublicTools.getDefaultSharedPreferences(context).getStringValue("deviceTag");
        if(strDeviceTag !=null){
            int len=strDeviceTag.length();
        }
        return strDeviceTag;
    }

    /**
     * Like getDeviceId, any exception from getSubscriberId yields null instead of propagating.
     */
    public String getPhoneImsi(){
        String imsi = null;
        try {
            imsi = tm.getSubscriberId();
        } catch (Exception e) {

        }
        return imsi;
    }

    /**
     * True only for SIM_STATE_READY; absent, locked or unknown SIM states all give false.
     */
    public Boolean simStateIsOk() {
        return tm.getSimState()== TelephonyManager.SIM_STATE_READY;
    }


}
