/*
 * Holds one room entry as mutable fields: ten int and long values for ids, counts, a type code and
 * times, plus title, logo and minMax strings. Every setter stores its argument without a check,
 * and unset fields stay 0 or null.
 */
package com.android.shuguotalk_lib.message.data;

public final class Room {

    private int listId;
    private int memberNum;
    private int fromUid;
    private int memberUid;
    /**
     * An int code, unlike the String type in Message; its values are neither checked nor named
     * here.
     */
    private int type;
    private int msgNum;
    private int msgNew;
    private long joinTime;
    private long sendTime;
    private String title;
    private String logo;
    /**
     * Kept as a single String; nothing here splits or parses it.
     */
    private String minMax;
    /**
     * A long like joinTime and sendTime; its accessors getmTime and setmTime keep the lowercase m
     * after get and set.
     */
    private long mTime;

    public int getFromUid() {
        return fromUid;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public int getListId() {
        return listId;
    }

    public String getLogo() {
        return logo;
    }

    public int getMemberNum() {
        return memberNum;
    }

    public int getMemberUid() {
        return memberUid;
    }

    public String getMinMax() {
        return minMax;
    }

    public int getMsgNew() {
        return msgNew;
    }

    public int getMsgNum() {
        return msgNum;
    }

    public long getSendTime() {
        return sendTime;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public long getmTime() {
        return mTime;
    }

    public void setFromUid(int fromUid) {
        this.fromUid = fromUid;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setMemberNum(int memberNum) {
        this.memberNum = memberNum;
    }

    public void setMemberUid(int memberUid) {
        this.memberUid = memberUid;
    }

    public void setMinMax(String minMax) {
        this.minMax = minMax;
    }

    public void setMsgNew(int msgNew) {
        this.msgNew = msgNew;
    }

    public void setMsgNum(int msgNum) {
        this.msgNum = msgNum;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setmTime(long mTime) {
        this.mTime = mTime;
    }
}
