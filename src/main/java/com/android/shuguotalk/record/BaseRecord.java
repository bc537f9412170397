package com.android.shuguotalk.record;

import android.os.Environment;

import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk_lib.message.MessageController;
import com.android.shuguotalk_lib.message.data.Message;

import org.fenvavia.poc.talk.Record;

/**
 * Base class for the recorders. Every record operation here does nothing, and subclasses override
 * the ones their source feeds.
 */
public class BaseRecord implements  Record{

    /**
     * Resolved once when the class loads. Recorder constructors create the directory if it is
     * missing.
     */
    public static final String talkDir= Environment.getExternalStorageDirectory().getAbsolutePath()+"/talk";
    protected String fromUid;
    protected String groupId;
    protected String roomId;
    public BaseRecord(){
    }

    public void stopRecord() {

    }

    @Override
    public void write(byte[] data) {

    }

    @Override
    public void write(byte[] data, int offset, int len) {

    }

    public void startRecord() {

    }


    @Override
    public void write(byte[] data, int offset, int len, long timestamp) {

    }

    public void setFromUid(String uid){
        this.fromUid=uid;
    }

    public void setGroupId(String groupId){
        this.groupId=groupId;
    }

    public void setRoomId(String roomId){
        this.roomId=roomId;
    }

    /**
     * Saves the file at url as an audio message. mTime is in milliseconds, as the messages it is
     * listed with, and the three ids come from the setters, null if never set.
     */
    public void saveAudioMessage(String url){
        Message message = new Message();
        message.setFromUid(fromUid);
        message.setmTime(System.currentTimeMillis());
        message.setRoomId(roomId);
        message.setGroupId(groupId);
        message.setAttachUrl(url);
        message.setType("audio");
        MessageController.getInstance().saveMessage(message, TalkApplication.getContext());
    }

}
