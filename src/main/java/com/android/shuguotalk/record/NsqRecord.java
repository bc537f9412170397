/*
 * Records timestamped frames straight into filePath as length-prefixed records, then saves them as
 * a "ptt_audio" message with a timing value. startRecord opens the file and resets the timing
 * fields. The timestamped write stores each frame as a 4-byte big-endian length followed by its
 * bytes. It batches through a 4096-byte buffer flushed above 2048 bytes, and tracks duration as
 * the latest timestamp minus the first. stopRecord flushes and closes the file; a background
 * thread then deletes it when duration is 0, or else saves a message with duration / 48 as timing.
 * The two write overloads without a timestamp ignore their data.
 */
package com.android.shuguotalk.record;

import com.android.logger.MLog;
import com.android.shuguotalk.TalkApplication;
import com.android.shuguotalk_lib.message.MessageController;
import com.android.shuguotalk_lib.message.data.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class NsqRecord extends  BaseRecord{
    private String filePath;
    private FileOutputStream output;
    private boolean recording;
    /**
     * byteCount sums frame payload sizes without the prefixes; a startTime of 0 means no frame has
     * been seen yet.
     */
    private long byteCount,startTime,duration;
    private ByteBuffer buffer;

    public NsqRecord(String filePath){
        super();
        this.filePath = null;
        this.output = null;
        this.recording = false;
        this.byteCount = 0;
        this.buffer=null;
        this.filePath=filePath;
        File dir=new File(talkDir);
        if(!dir.exists()){
            dir.mkdirs();
        }
        // Pending data stays at or below 2048 bytes, and each record adds at most 500, so every
        // put fits.
        buffer=ByteBuffer.allocate(4096);
    }
    @Override
    public void stopRecord(){
        recording = false;
        if (output != null) {
            try {
                // Only flushes when bytes are pending, since a stop straight after a flush leaves
                // none.
                if(buffer.position()>0){
                    output.write(this.buffer.array(),0,this.buffer.position());
                    MLog.i("NsqRecord","ProducerRecord write length = "+this.buffer.position());
                }
                output.flush();
                output.close();
                buffer.clear();
                // The save or delete runs on its own thread, reading filePath, byteCount and
                // duration after stopRecord returns.
                new Thread() {
                    @Override
                    public void run() {
                        Thread.currentThread().setName("NsqRecord.stopRecord");
                        final File file = new File(filePath);
                        if (file.exists()) {
                            // With no frames written, the file is left in place and no message is
                            // saved.
                            if (byteCount > 0) {
                                MLog.i("NsqRecord","stopRecord = "+duration);
                                // A single frame leaves duration at 0, so such a recording is
                                // deleted rather than saved.
                                if(duration==0){
                                    new File(filePath).delete();
                                }else {
                                    // Duration 1920 gives a timing of 1920 / 48 = 40.
                                    saveTimedMessage(filePath, duration / 48);
                                }
                            }
                        }
                    }
                }.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startRecord(){
        File file = new File(filePath);
        try {
            MLog.i("NsqRecord","record produce start");
            output = new FileOutputStream(file);
            // Both reset on each start, so the timing counts from the first frame of this
            // recording.
            startTime=0;
            duration=0;
            recording = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void write(byte[] data) {
    }

    @Override
    public void write(byte[] data, int offset, int len) {
    }

    @Override
    public void write(byte[] data, int offset, int len, long timestamp){
        // Frames arriving before startRecord or after stopRecord are only logged.
        if ((output == null) || !recording) {
            MLog.i("NsqRecord","produce write mTargetTmpOutput is null");
        } else {
            // Timestamps 1000, 1960 and 2920 give startTime 1000 and, after the last frame,
            // duration 1920. A first timestamp of 0 leaves startTime at 0, so the next frame
            // becomes the start.
            if(startTime==0){
                startTime=timestamp;
            }else{
                duration=timestamp-startTime;
            }
            int size=len;
            byteCount+=size;
            try {
                // each frame is stored as a length prefix followed by its data
                ByteBuffer buffer=ByteBuffer.allocate(500);
                buffer.putInt(size);
                buffer.put(data,offset,size);
                // Copies only the filled part of the record, prefix and data, into the batch
                // buffer.
                this.buffer.put(buffer.array(),0,buffer.position());
                // With 300-byte frames, each record is 304 bytes, and the seventh brings the batch
                // to 2128, which triggers the write.
                if(this.buffer.position()>2048){
                    output.write(this.buffer.array(),0,this.buffer.position());
                    MLog.i("NsqRecord","ProducerRecord write length = "+this.buffer.position());
                    this.buffer.clear();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * time is stored in the message as a decimal string. mTime is in milliseconds, as the
     * messages it is listed with.
     */
    public void saveTimedMessage(String url, long time){
        Message message = new Message();
        message.setFromUid(fromUid);
        message.setmTime(System.currentTimeMillis());
        message.setTiming("" + time);
        message.setRoomId(roomId);
        message.setGroupId(groupId);
        message.setAttachUrl(url);
        message.setType("ptt_audio");
        MessageController.getInstance().saveMessage(message, TalkApplication.getContext());
    }
}
