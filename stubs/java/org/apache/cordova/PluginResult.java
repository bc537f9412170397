// Stand-in for Apache Cordova's PluginResult (org.apache.cordova): a status and a JSON-encoded
// message sent back to a JavaScript callback.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {
    /**
     * The ordinals differ from Cordova's enum, which begins with NO_RESULT and has more members,
     * so OK is 0 here but 1 there.
     */
    public enum Status {
        OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
    }

    final Status status;
    final String encodedMessage;
    private boolean keepCallback;

    public PluginResult(Status status) {
        this(status, JSONObject.quote(status.name()), 0);
    }

    public PluginResult(Status status, String message) {
        this(status, JSONObject.quote(message), 0);
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message.toString(), 0);
    }

    public PluginResult(Status status, JSONArray message) {
        this(status, message.toString(), 0);
    }

    public PluginResult(Status status, boolean message) {
        this(status, String.valueOf(message), 0);
    }

    private PluginResult(Status status, String encodedMessage, int unused) {
        this.status = status;
        this.encodedMessage = encodedMessage;
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }
}
