/*
 * Holds one admin's profile fields, set through setters and read through getters, and adds two
 * derived views. getDisplayName uses rname when it is non-empty and uname otherwise. getPinyinName
 * builds a pinyin form of rname with pinyin4j and caches it in pinyinName. That cache is the only
 * state shared between methods; setRname clears it, so the next getPinyinName call rebuilds it
 * from the new value.
 */
package com.android.shuguotalk_lib.admin;

import android.text.TextUtils;

import com.android.logger.MLog;

import java.util.Arrays;

import net.sourceforge.pinyin4j.PinyinHelper;

public class Admin {
    private String uId;
    private String uname;
    private String rname;
    /**
     * Cache filled lazily by getPinyinName; null or empty means it has not been computed yet.
     */
    private String pinyinName;
    private String photo;
    private String intro;
    private boolean isFriend;
    private int province;
    private int city;
    private int sex;
    private String departmentId;
    /**
     * Starts as "offline"; DefautAdminServiceImpl.parseAdmin overwrites it only when the JSON
     * object has a presence key.
     */
    private String presence = "offline";

    public int getCity() {
        return city;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either falls back to uname, which may
     * itself be null.
     */
    public String getDisplayName(){
        if(TextUtils.isEmpty(rname)){
            return uname;
        }else {
            return rname;
        }
    }

    public String getIntro() {
        return intro;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPinyinName() {

        // Recomputes only while the cache is empty, and only setRname clears it, so calling
        // setUname after an earlier uname-based result keeps the old value.
        if(TextUtils.isEmpty(pinyinName)) {
            if (TextUtils.isEmpty(rname)) {
                pinyinName = uname;
            } else {
                String pinyin = "";
                String[] tmp = null;
                // Converts one char at a time: a char pinyin4j recognises contributes the first
                // reading in the returned array, and any char it returns null for is appended
                // unchanged. Example: rname "A1" gives "A1", because both lookups return null.
                for (int i = 0; i < rname.length(); i++) {
                    char hanzi = rname.charAt(i);
                    tmp = PinyinHelper.toHanyuPinyinStringArray(hanzi);
                    MLog.i("SGUser", "rname pinyintmp =" + Arrays.toString(tmp));
                    if (tmp != null) {
                        pinyin += tmp[0];
                    } else {
                        pinyin += hanzi;
                    }
                }
                pinyinName = pinyin;
                MLog.i("SGUser", "rname pinyin =" + pinyinName);
            }
        }
        return pinyinName;
    }

    public String getPresence() {
        return presence;
    }

    public int getProvince() {
        return province;
    }

    public String getRname() {
        return rname;
    }

    public int getSex() {
        return sex;
    }

    public String getUname() {
        return uname;
    }

    public String getuId() {
        return uId;
    }


    public boolean isFriend() {
        return isFriend;
    }

    public void setCity(int city) {
        this.city = city;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setIsFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }

    public void setProvince(int province) {
        this.province = province;
    }

    public void setRname(String rname) {
        // The cache is cleared before the new rname is stored, so getPinyinName cannot return a
        // value built from the old rname.
        this.pinyinName = null;
        this.rname = rname;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    /**
     * Leaves out pinyinName, departmentId and presence.
     */
    @Override
    public String toString() {
        return "Admin{" +
                "uId=" + uId +
                ", uname='" + uname + '\'' +
                ", rname='" + rname + '\'' +
                ", photo='" + photo + '\'' +
                ", intro='" + intro + '\'' +
                ", isFriend=" + isFriend +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", sex=" + sex +
                '}';
    }
}
