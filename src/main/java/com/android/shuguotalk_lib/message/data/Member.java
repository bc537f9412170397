/*
 * Holds one member record as mutable fields: six ints and two longs. Each setter stores its
 * argument without any check, and unset fields stay 0.
 */
package com.android.shuguotalk_lib.message.data;

public final class Member {

    private int id;
    private int newCount;
    private int messageNum;
    private int memberUid;
    private long listCTime;
    /**
     * An int rather than a boolean, so any value can be stored and callers decide what each value
     * means.
     */
    private int isDel;
    private long cTime;
    private int lastId;

    public int getId() {
        return id;
    }

    public int getIsDel() {
        return isDel;
    }

    public int getLastId() {
        return lastId;
    }

    public long getListCTime() {
        return listCTime;
    }

    public int getMemberUid() {
        return memberUid;
    }

    public int getMessageNum() {
        return messageNum;
    }

    public int getNewCount() {
        return newCount;
    }

    /**
     * The lowercase c after get follows the field name cTime; setcTime does the same.
     */
    public long getcTime() {
        return cTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsDel(int isDel) {
        this.isDel = isDel;
    }

    public void setLastId(int lastId) {
        this.lastId = lastId;
    }

    public void setListCTime(long listCTime) {
        this.listCTime = listCTime;
    }

    public void setMemberUid(int memberUid) {
        this.memberUid = memberUid;
    }

    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public void setcTime(long cTime) {
        this.cTime = cTime;
    }
}
