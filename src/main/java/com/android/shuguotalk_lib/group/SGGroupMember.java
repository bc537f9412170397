/*
 * Holds one group member's ids, three name variants, photo and two levels, and derives a display
 * name and a cached pinyin key from the names. getDisplayName prefers bname, then rname, then
 * uname, and skips empty values. setBname and setRname clear the pinyin cache, but setUname does
 * not. Identity is uid plus groupId, and both must be non-null for equals and hashCode.
 */
package com.android.shuguotalk_lib.group;

import android.text.TextUtils;

import com.android.logger.MLog;

import net.sourceforge.pinyin4j.PinyinHelper;

public class SGGroupMember {
    private String uid = null;
    private String groupId = null;
    private String bname = null;
    private String rname = null;
    private String uname = null;
    private String photo = null;
    private int talkLevel = 0;
    private  int manageLevel = 0;

    /**
     * Null or empty means getPinyinName has to compute the key again.
     */
    private String pinyinName;
    
	public SGGroupMember() {
	}

	public boolean equals (Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		SGGroupMember member = (SGGroupMember)obj;
		if (this.uid.equals(member.uid) && this.groupId.equals(member.groupId)) {
			return true;
		}
		return false;
	}
	
    public String getBname() {
		return bname;
	}
    
	/**
	 * For example, with bname "" and rname "Li", the result is "Li"; with both empty it is uname,
	 * which may be null.
	 */
	public String getDisplayName() {
		if (TextUtils.isEmpty(bname)) {
	    	if (TextUtils.isEmpty(rname)) {
	    		return uname;
	    	}
	    	else {
	    		return rname;
	    	}
		}
		else {
    		return bname;
		}
	}
    
    public String getGroupId() {
    	return groupId;
    }

	public int getManageLevel() {
		return manageLevel;
	}
    
    public String getPhoto() {
		return photo;
	}
	
	/**
	 * The result is cached until the name changes, and uname must be non-null.
	 */
	public String getPinyinName() {
        if (!TextUtils.isEmpty(pinyinName)) {
            return pinyinName;
    	}
        final String displayName = getDisplayName();
        // When the display name falls back to uname, uname itself is cached without pinyin
        // conversion. Because uname.equals(displayName) runs first, a null uname throws here
        // before the loop below.
        if (uname.equals(displayName)) {
        	pinyinName = uname;
        	return pinyinName;
        }
        
		String tmp = "";
		for (int i = 0; i < displayName.length(); i++) {
			char ch = displayName.charAt(i);
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(ch);
			// When toHanyuPinyinStringArray returns null the character is copied unchanged. Otherwise only the first
			// entry is used.
			if (pinyin != null) {
				tmp += pinyin[0];
			}
			else {
				tmp += ch;
			}
		}
		pinyinName = tmp;
		MLog.i("SGGroupMember", "displayName pinyinName =" + pinyinName);
        return pinyinName;
	}
	
    public String getRname() {
		return rname;
	}

	public int getTalkLevel() {
		return talkLevel;
	}
    
    public String getUid() {
		return uid;
	}
    
    public String getUname() {
		return uname;
	}
		
	/**
	 * Consistent with equals; uid and groupId must both be non-null.
	 */
	public int hashCode() {
        int result = uid.hashCode();
        result = result * 31 + groupId.hashCode();
        return result;
    }
	
	public void setBname(String name) {
		this.bname = name;
		this.pinyinName = null;
	}
	
	public void setGroupId (String id) {
		groupId = id;
	}
	
	public void setManageLevel (int manageLevel) {
		this.manageLevel = manageLevel;
	}
	
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
	public void setRname(String rname) {
		this.rname = rname;
		this.pinyinName = null;
	}
	
	public void setTalkLevel (int talkLevel) {
		this.talkLevel = talkLevel;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	/**
	 * Does not reset pinyinName, so a key already cached from uname stays the same after this
	 * call.
	 */
	public void setUname(String uname) {
		this.uname = uname;
	}
	
	
	/**
	 * Calls getDisplayName, so the printed name follows the same bname, then rname, then uname
	 * fallback.
	 */
	public String toString () {
		return "SGGroupMember{" +
				"uid=" + uid +
				", groupId=" + groupId +
				", displayName='" + getDisplayName() + '\'' +
				", name=" + bname + "," + rname + "," + uname +
				",talkLevel=" + talkLevel +
				", manageLevel=" + manageLevel +
				'}';
	}
}
