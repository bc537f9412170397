/*
 * Holds where the video server is, as a base URL plus a separate host address and port, in a plain
 * mutable bean. Nothing here checks that the three values agree.
 */
package com.android.shuguotalk_lib.video.data;

/**
 * The video server of MobileUserMediaFile/getServerUrl: its base URL and address/port.
 */
public class ServerData {

    private String videoServer;
    private String address;
    /**
     * Stays 0 until setPort is called.
     */
    private int port;

    public String getVideoServer() {
        return videoServer;
    }

    public void setVideoServer(String videoServer) {
        this.videoServer = videoServer;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
