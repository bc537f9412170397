/*
 * Maps the command strings carried in messages to constants and back; toString returns that string
 * rather than the constant name.
 */
package com.android.shuguotalk_lib.message;

public enum  Command {
    ALERT_ON("alert_create"),
    ALERT_OFF("alert_remove"),
    AUDIO_PLAY("audio_play")
    ,NORMAL("normal")
,CALLBACK("callback");
    private final String mCommand;

    Command(String s) {
        mCommand = s;
    }

    /**
     * Matches case-insensitively, so "ALERT_CREATE" gives ALERT_ON; null or unmatched input falls
     * back to NORMAL.
     */
    public static Command fromString(String s){
        if (s != null) {
            for (Command command : Command.values()) {
                if (s.equalsIgnoreCase(command.mCommand)) {
                    return command;
                }
            }
        }
        return NORMAL;
    }

    public String toString() {
        return mCommand;
    }
}
