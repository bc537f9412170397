/*
 * Records incoming audio into a temporary WAV file and turns it into an AMR audio message.
 * startRecord opens the .wav sibling of filePath and writes 44 zero bytes for the header.
 * write(byte[]) collects data in a 4000-byte buffer and writes it to the file once more than 2048
 * bytes are pending. stopRecord writes the rest and closes the file; a background thread then
 * calls AudioFileUtil to write the header and encode the WAV into filePath. It saves a message, or
 * deletes a zero-length AMR. Only write(byte[]) is overridden, so the other write overloads fall
 * back to BaseRecord's empty ones.
 */
package com.android.shuguotalk.record;

import com.android.logger.MLog;
import com.android.shuguotalk.TalkUtil;
import com.android.shuguotalk.audio.AudioFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.fenvavia.ngn.services.IPocSession;

public class ConsumerRecord extends BaseRecord{
    private String filePath;
    private FileOutputStream output;
    private boolean recording;
    private long byteCount;
    private ByteBuffer buffer;

    public ConsumerRecord(IPocSession session, String filePath){
        super();
        this.filePath = null;
        this.output = null;
        this.recording = false;
        this.byteCount = 0;
        this.buffer=null;
        this.filePath=filePath;
        // Creates the shared talk directory if it is missing; the result of mkdirs is not checked.
        File dir=new File(talkDir);
        if(!dir.exists()){
            dir.mkdirs();
        }
        // At most 2048 bytes stay pending between writes. A chunk that does not fit, such as 2048
        // pending plus 2000, throws BufferOverflowException, which write catches and prints, so
        // that chunk is lost.
        buffer=ByteBuffer.allocate(4000);
    }
    @Override
    public void stopRecord(){
        // Cleared first, so any write arriving from now on is dropped.
        recording = false;
        if (output != null) {
            try {
                MLog.i("consume","record consume stop mSize = " + byteCount);
                // Writes whatever is still pending, possibly zero bytes.
                output.write(buffer.array(), 0, buffer.position());
                output.flush();
                output.close();
                buffer.clear();
                // Encoding runs on its own thread, reading filePath and byteCount after stopRecord
                // returns.
                new Thread() {
                    @Override
                    public void run() {
                        Thread.currentThread().setName("ConsumerRecord.stopRecord");
                        // Same .amr to .wav mapping as startRecord, so this names the file just
                        // closed; replace changes every ".amr" in the path.
                        final String wavePath = filePath.replace(".amr", ".wav");
                        final File file = new File(wavePath);
                        if (file.exists()) {
                            // With no bytes recorded nothing is encoded, and only the temporary
                            // WAV is removed below.
                            if (byteCount > 0) {
                                AudioFileUtil.writeWavHeader(wavePath);
                                AudioFileUtil.writeAmrFile(wavePath, filePath);
                                MLog.i("consume", "encode finish");
                                // An AMR of zero duration is deleted instead of being saved as a
                                // message.
                                if (TalkUtil.getAmrDuration(new File(filePath)) == 0) {
                                    new File(filePath).delete();
                                } else {
                                    saveAudioMessage(filePath);
                                }
                            }
                            // The temporary WAV is removed whether or not encoding happened.
                            file.delete();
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
        String wavePath = filePath.replace(".amr", ".wav");
        File file = new File(wavePath);
        try {
            MLog.i("consume","record consume start");
            // If opening fails, the exception is printed, recording stays unset and writes are
            // dropped.
            output = new FileOutputStream(file);
            // reserve room for the 44-byte WAV header
            byte[] buffer = new byte[44];
            output.write(buffer, 0, buffer.length);
            recording = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void write(byte[] buffer){
        // Writes before startRecord or after stopRecord are only logged.
        if ((output == null) || !recording) {
            MLog.i("consume","consumer write mTargetTmpOutput is null");
        } else {
            // Counts every byte offered, including those still in the buffer, so stopRecord sees
            // the full total.
            byteCount+=buffer.length;
            try {
               this.buffer.put(buffer);
                // With 1000-byte chunks, the third put reaches 3000, which is above 2048, so all
                // 3000 bytes go to the file and the buffer empties.
                if(this.buffer.position()>2048){
                    output.write(this.buffer.array(),0,this.buffer.position());
                    MLog.i("consume","consumer write length = "+this.buffer.position());
                    this.buffer.clear();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
