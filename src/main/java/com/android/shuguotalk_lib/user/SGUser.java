/*
 * Holds one user's profile as filled from the server, and derives a display name and a cached
 * pinyin spelling of the real name for sorting or searching. The pinyin is computed on first
 * request and cached until rname changes. presence starts as "offline" until a reply sets it.
 */
package com.android.shuguotalk_lib.user;

import android.text.TextUtils;

import com.android.logger.MLog;

import java.util.Arrays;

import net.sourceforge.pinyin4j.PinyinHelper;

/** 用户建模 */
public class SGUser{
	/** 用户ID */
	private String uId;

	/** 用户名 */
	private String uname;

	/** 用户昵称 */
	private String rname;

	/** 个人头像地址 */
	private String photo;

	/** 用户签名 */
	private String intro;

	/** 是否为用户好友 */
	private boolean isFriend;

	/** 省份 */
	private int province;

	/** 城市 */
	private int city;

	/** 性别 */
	private int sex;
	/**
	 * Stays "offline" unless a server reply carries a presence value.
	 */
	private String presence = "offline";

	/**
	 * Cache filled by getPinyinName and reset by setRname.
	 */
	private String pinyinName;

	/** 部门ID */
	private String departmentId;
	
	/** 部门名称 */
	private String departmentName;
	
	/**公司ID*/
	private String companyId;
	/** 公司短代码 */
	private String companyCode;
	
	
	
	public int getCity() {
		return city;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public String getCompanyId() {
		return companyId;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	

	/**
	 * Uses rname unless it is null or empty. For example, rname "" with uname "li" gives "li".
	 */
	public String getDisplayName() {
		return TextUtils.isEmpty(rname) ? uname : rname;
	}

	public String getIntro() {
		return intro;
	}

	public String getPhoto() {
		return photo;
	}

	/**
	 * Each character is looked up in pinyin4j and the first reading is used, with its tone digit.
	 * Characters that have no reading are kept as they are, so "A中" gives "Azhong1". If rname is
	 * empty the result is uname, and a null uname leaves the cache empty so it is tried again on
	 * each call.
	 */
	public String getPinyinName() {
		if (TextUtils.isEmpty(pinyinName)) {
			if (!TextUtils.isEmpty(rname)) {
				StringBuilder pinyin = new StringBuilder();
				for (int i = 0; i < rname.length(); i++) {
					char c = rname.charAt(i);
					String[] pinyinTmp = PinyinHelper.toHanyuPinyinStringArray(c);
					MLog.i("SGUser", "rname pinyintmp ="
							+ Arrays.toString(pinyinTmp));
					pinyin.append(pinyinTmp != null ? pinyinTmp[0] : c);
				}
				pinyinName = pinyin.toString();
				MLog.i("SGUser", "rname pinyin =" + pinyinName);
			} else {
				pinyinName = uname;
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

	

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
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
		// Resets the cache so the next getPinyinName rebuilds the spelling from the new name.
		pinyinName = null;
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
	 * Lists every field, including the cached pinyin, for log output such as the lookups in the
	 * user service.
	 */
	@Override
	public String toString() {
		return "SGUser{" +
				"uId='" + uId + '\'' +
				", uname='" + uname + '\'' +
				", rname='" + rname + '\'' +
				", photo='" + photo + '\'' +
				", intro='" + intro + '\'' +
				", isFriend=" + isFriend +
				", province=" + province +
				", city=" + city +
				", sex=" + sex +
				", presence='" + presence + '\'' +
				", pinyinName='" + pinyinName + '\'' +
				", departmentId='" + departmentId + '\'' +
				", departmentName='" + departmentName + '\'' +
				", companyId='" + companyId + '\'' +
				", companyCode='" + companyCode + '\'' +
				'}';
	}
}
