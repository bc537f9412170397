package com.android.shuguotalk_lib.video.data;

/**
 * Replies of the video endpoints, parsed with fastjson.
 */
public class Result {

    /** {status, msg, data{videoServer, address, port}} */
    public static class ServerInfo extends com.android.shuguotalk_lib.message.data.Result.Base<ServerData> {
    }
}
