package com.android.shuguotalk_lib.video.data;

/**
 * Replies of the video endpoints, parsed with fastjson.
 */
public class Result {

    /** {status, msg, data{videoServer, address, port}} */
    public static class ServerInfo {
        private int status;
        private String msg;
        private ServerData data;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public ServerData getData() {
            return data;
        }

        public void setData(ServerData data) {
            this.data = data;
        }
    }
}
