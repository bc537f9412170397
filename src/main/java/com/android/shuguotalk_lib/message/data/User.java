package com.android.shuguotalk_lib.message.data;

/**
 * A member entry of a chat message's memberList, as the chat server sends it.
 */
public class User {

    /**
     * Numeric here, while OAuthToken and SGLiveVideo hold uids as strings.
     */
    private int uid;
    private String uname;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }
}
