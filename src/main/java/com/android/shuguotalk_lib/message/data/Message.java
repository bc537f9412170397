/*
 * Models one chat message as a LitePal model: extending DataSupport gives it that library's
 * persistence methods. Its fields hold sender, room and group ids, text, location strings,
 * attachment data and a long mTime. getCommand turns the raw type string into a Command on every
 * call. compareTo orders messages by mTime, and toString joins most fields into one readable
 * string.
 */
package com.android.shuguotalk_lib.message.data;

import android.support.annotation.NonNull;

import com.android.shuguotalk_lib.message.Command;

import java.util.Map;

import org.litepal.crud.DataSupport;

public final class Message extends DataSupport implements Comparable<Message> {

    private String notifyType;
    /**
     * A map of User values with string keys; the reference is stored and returned as is, so edits
     * made by one holder are seen by all.
     */
    private Map<String, User> memberList;

    private int roomMemberNum;
    private String fromUid;
    private String type;

    private String content;
    private String timing;

    private String roomId;

    private String groupId;

    /**
     * The only sort key compareTo uses. It is compared with Long.compare, so large values cannot
     * overflow the way a subtraction could.
     */
    private long mTime;
    private int messageID;

    private String latitude;
    private String longitude;
    private String address;

    /**
     * A single int despite the plural name, so it holds just one id.
     */
    private int attachIds;

    private String attachUrl;
    private String workmode;


    public String getAddress() {
        return address;
    }

    public int getAttachIds() {
        return attachIds;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    /**
     * No field backs this: the Command is derived from type on each call, so setType changes the
     * result at once and nothing is cached.
     */
    public Command getCommand() {
        return Command.fromString(type);
    }

    public String getContent() {
        return content;
    }

    public String getFromUid() {
        return fromUid;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public Map<String, User> getMemberList() {
        return memberList;
    }

    public int getMessageID() {
        return messageID;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getRoomMemberNum() {
        return roomMemberNum;
    }

    public String getTiming() {
        return timing;
    }

    public String getType() {
        return type;
    }

    public String getWorkmode() {
        return workmode;
    }

    public long getmTime() {
        return mTime;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAttachIds(int attachIds) {
        this.attachIds = attachIds;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFromUid(String fromUid) {
        this.fromUid = fromUid;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMemberList(Map<String, User> memberList) {
        this.memberList = memberList;
    }

    public void setMessageID(int messageID) {
        this.messageID = messageID;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setRoomMemberNum(int roomMemberNum) {
        this.roomMemberNum = roomMemberNum;
    }

    public void setTiming(String timing) {
        this.timing = timing;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWorkmode(String workmode) {
        this.workmode = workmode;
    }

    public void setmTime(long mTime) {
        this.mTime = mTime;
    }

    /**
     * Sorts ascending by mTime. A message with mTime 100 against one with 200 gives a negative
     * result, so the first one sorts first. Equal mTime gives 0 whatever the other fields hold.
     */
    @Override
    public int compareTo(@NonNull Message another) {
        return Long.compare(getmTime(), another.getmTime());
    }

    /**
     * Includes every field except workmode. type, content, timing and attachUrl are wrapped in
     * quotes and the rest are not. memberList is printed with the Map's own toString.
     */
    @Override
    public String toString() {
        return "Message{" +
                "notifyType='" + notifyType + '\'' +
                ", memberList=" + memberList +
                ", roomMemberNum=" + roomMemberNum +
                ", fromUid=" + fromUid +
                ", type='" + type + '\'' +
                ", content='" + content + '\'' +
                ", timing='" + timing + '\'' +
                ", roomId=" + roomId +
                ", groupId=" + groupId +
                ", mTime=" + mTime +
                ", messageID=" + messageID +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", address=" + address +
                ", attachIds=" + attachIds +
                ", attachUrl='" + attachUrl + '\'' +
                '}';
    }
}
