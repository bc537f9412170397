/*
 * Holds one participant's user id, device id and state string, set once in the constructor.
 */
package org.fenvavia.nsq;

public class Participator {
    private String userId;
    private String deviceId;
    private String state;

    public Participator(String uid, String device, String state) {
        userId = uid;
        deviceId = device;
        this.state = state;
    }
}
