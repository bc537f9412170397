/*
 * Holds one group's attributes as plain fields, plus an optional map of its members keyed by uid.
 * Identity rests on groupId and owner: equals and hashCode both read them from this object, so
 * both must be non-null before the group is compared or put in a hash-based collection. The member
 * count comes from the map once any member has been added, and from the stored memberCount until
 * then. getPinyinName converts displayName to a pinyin string once and caches it.
 */
package com.android.shuguotalk_lib.group;

import android.text.TextUtils;

import com.android.logger.MLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;

public class SGGroup {
    /**
     * Possible values for type; setType accepts any string, so nothing here checks against them.
     */
    public static final String GROUP_TYPE_NORMAL = "normal";
    public static final String GROUP_TYPE_WARNING = "warning";
    // 大群
    public static final String GROUP_TYPE_LARGE = "large";
	private String groupId = null;
	private String roomId = null; 
	private String channelCode = null;
	private String displayName = null;
	private String type = null;
	private String owner = null;
	private String owneruname;
	private String ownerrname;
	private String ownerremarks;
	private String waveLength = null;
	private String logo = null;
	private String sign = null;
	private String groupOrder;
	
    /**
     * Stays null until addMember first gets a non-null member. Members are keyed by uid, so adding
     * a second member with the same uid replaces the first.
     */
    private Map<String, SGGroupMember> members = null; 
    /**
     * Cache for getPinyinName; setDisplayName does not clear it, so after the first call it keeps
     * the pinyin of the name in effect then.
     */
    private  String pinyinName = null;
    
    /**
     * Read only while members is null. For example, after setMemberCount(12) with no member added,
     * getMemberCount returns 12; after one addMember it returns 1.
     */
    private int memberCount = 0;
	/**
	 * -1 means no level has been set.
	 */
	private int groupLevel = -1;
	
	public SGGroup () {
	}

	/**
	 * Null members are ignored without error; the map is created on the first real add.
	 */
	public void addMember (SGGroupMember member) {
		MLog.i("SGGroupmodel", "addMember " + member);
		if (member != null) {
			if (members == null) {
				MLog.i("SGGroupmodel", "new MemberMap ");
				members = new HashMap<String, SGGroupMember>();
			}
			MLog.i("SGGroupmodel", "put member ");
			members.put(member.getUid(), member);
		}
	}
	
	public boolean equals (Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		SGGroup group = (SGGroup)obj;
		// A null groupId or owner on the other object makes equals return false, but on this
		// object it throws NullPointerException.
		if (this.groupId.equals(group.groupId) && this.owner.equals(group.owner)) {
			return true;
		}
		return false;
	}
	
	public String getChannelCode() {
		return channelCode;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getGroupId() {
		return groupId;
	}

	public int getGroupLevel() {
		return groupLevel;
	}
	
	public String getGroupOrder () {
		return this.groupOrder;
	}

	public String getLogo() {
		return logo;
	}
	
	public SGGroupMember getMember(String memberId) {
		if (members == null) {
			return null;
		}
		else {
			return members.get(memberId);
		}
	}

	public int getMemberCount() {
		if (members == null) {
			return memberCount;
		}
		else {
			return members.size();
		}
	}

	/**
	 * Returns the map's live key view, so removing an id through it removes that member. The
	 * result is null only if no member was ever added; after removeAllMembers it is an empty set.
	 */
	public Set<String> getMemberIds () {
        if (members != null) {
    		return members.keySet();
        }
        else {
        	return null;
        }
	}
	
	public Collection<SGGroupMember> getMembers () {
        if (members != null) {
    		return members.values();
        }
        else {
        	return null;
        }
	}
	
	public String getOwner() {
		return owner;
	}
	
	public String getOwnerremarks() {
		return ownerremarks;
	}

	public String getOwnerrname() {
		return ownerrname;
	}

	public String getOwneruname() {
		return owneruname;
	}

	/**
	 * displayName must be non-null on the first call. For example, "中A" gives "zhong1A": the
	 * Chinese character becomes its first pinyin reading with its tone digit, and the Latin letter
	 * is copied unchanged.
	 */
	public String getPinyinName () {
		if (!TextUtils.isEmpty(pinyinName)) {
			return pinyinName;
    	}
		else {
    		String tmp = "";
    		for (int i = 0; i < displayName.length(); i++) {
    			char ch = displayName.charAt(i);
    			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(ch);
    			MLog.i("SGGroup", "displayName tmp =" + ch + "," + pinyin);
    			// When toHanyuPinyinStringArray returns null the character is copied unchanged. Otherwise only the
    			// first array entry is used.
    			if (pinyin != null) {
    				tmp += pinyin[0];
    			}
    			else {
    				tmp += ch;
    			}
    		}
    		// The result is cached only when non-empty, so an empty display name is recomputed on
    		// every call.
    		pinyinName = tmp;
    		MLog.i("SGGroup", "displayName pinyinName =" + pinyinName);
            return pinyinName;
    	}
	}
	public String getRoomId() {
		return roomId;
	}

	public String getSign() {
		return sign;
	}
	
	public String getType() {
		return type;
	}
	
	public String getWaveLength() {
		return waveLength;
	}

	/**
	 * Uses the same two fields as equals, so equal groups get equal hash codes; both fields must
	 * be non-null.
	 */
	public int hashCode() {
        int result = groupId.hashCode();
        result = result * 31 + owner.hashCode();
        return result;
    }
	
	/**
	 * Clears the map but keeps it, so getMemberCount then returns 0 rather than falling back to
	 * memberCount.
	 */
	public void removeAllMembers() {
		if (members != null) {
			members.clear();
		}
	}
	
	public void removeMember(String memberId) {
		if (members != null) {
			members.remove(memberId);
		}
	}

	public void setChannelCode(String channelCode) {
		this.channelCode = channelCode;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	public void setGroupLevel(int groupLevel) {
		this.groupLevel = groupLevel;
	}
	
	public void setGroupOrder (String groupOrder) {
		this.groupOrder = groupOrder;
	}
	
	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	
	public void setOwnerremarks(String ownerremarks) {
		this.ownerremarks = ownerremarks;
	}

	public void setOwnerrname(String ownerrname) {
		this.ownerrname = ownerrname;
	}

	public void setOwneruname(String owneruname) {
		this.owneruname = owneruname;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setWaveLength(String waveLength) {
		this.waveLength = waveLength;
	}

	/**
	 * Printing members calls each SGGroupMember.toString, which computes that member's display
	 * name.
	 */
	public String toString() {
		return "SGGroup{" +
				"groupId=" + groupId +
				", roomId=" + roomId +
				", displayName='" + displayName + '\'' +
				", type=" + type + "\'" +
				", channelCode='" + channelCode + '\'' +
				", groupLevel=" + groupLevel +
				", owner=" + owner +
				", waveLength='" + waveLength + '\'' +
				", logo='" + logo + '\'' +
				", memberCount=" + memberCount +
				", sign='" + sign + '\'' +
				", members=" + members +
				'}';
	}
	
}
