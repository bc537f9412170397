/*
 * Records outgoing audio into a temporary WAV file and turns it into an AMR audio message.
 * startRecord opens the .wav sibling of filePath and writes 44 zero bytes for the header.
 * write(byte[], int, int) batches slices through a 4096-byte buffer, writing to the file once more
 * than 2048 bytes are pending. stopRecord writes what remains and closes the file; a background
 * thread then writes the header and encodes the WAV into filePath with AudioFileUtil. It saves a
 * message, or deletes a zero-length AMR. write(byte[]) and the timestamped overload ignore their
 * data.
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

public class ProducerRecord extends  BaseRecord{
    private String filePath;
    private String recordPath;
    private FileOutputStream output;
    private boolean recording;
    private long byteCount;
    private ByteBuffer buffer;

    public ProducerRecord(IPocSession session, String filePath){
        super();
        this.recordPath=null;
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
        // At most 2048 bytes stay pending, so any slice up to 2048 bytes fits; 2048 pending plus
        // 2049 would exceed 4096.
        buffer=ByteBuffer.allocate(4096);
    }
    @Override
    public void stopRecord(){
        // Cleared first, so any write arriving from now on is dropped.
        recording = false;
        if (output != null) {
            try {
                MLog.i("producer","record produce stop mSize =" + byteCount);
                // Skips the write when a flush in write already emptied the buffer.
                if (buffer.position() > 0) {
                    output.write(buffer.array(), 0, buffer.position());
                }
                // The buffer can be cleared before close because the thread below reads only the
                // files.
                buffer.clear();
                output.flush();
                output.close();
                // Encoding runs on its own thread, reading filePath and byteCount after stopRecord
                // returns.
                new Thread() {
                    @Override
                    public void run() {
                        Thread.currentThread().setName("ProducerRecord.stopRecord");
                        // Same .amr to .wav mapping as startRecord, so this names the file just
                        // closed.
                        final String wavePath = filePath.replace(".amr", ".wav");
                        final File file = new File(wavePath);
                        if (file.exists()) {
                            // With no bytes recorded nothing is encoded, and only the temporary
                            // WAV is removed below.
                            if (byteCount > 0) {
                                   AudioFileUtil.writeWavHeader(wavePath);
                                   AudioFileUtil.writeAmrFile(wavePath, filePath);
                                  MLog.i("producer", "encode finish");
                                  // An AMR of zero duration is deleted instead of being saved as a
                                  // message.
                                  if(TalkUtil.getAmrDuration(new File(filePath)) ==0){
                                      new File(filePath).delete();
                                  }else {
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
        final String wavePath = filePath.replace(".amr", ".wav");
        File file = new File(wavePath);
        try {
            MLog.i("producer","record produce start");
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
    public void write(byte[] data){
    }

    @Override
    public void write(byte []data, int offset, int len){
        // Slices arriving before startRecord or after stopRecord are only logged.
        if ((output == null) || !recording) {
            MLog.i("producer","produce write mTargetTmpOutput is null");
        } else {
            // Counted before the put, so a slice that overflows the buffer is still counted even
            // though it is not stored.
            byteCount+=len;
            try {
                // A slice larger than the remaining space throws BufferOverflowException, which is
                // caught and printed, and the slice is lost.
                buffer.put(data, offset, len);
                // With 1024-byte slices, the third put reaches 3072, which is above 2048, so all
                // 3072 bytes go to the file and the buffer empties.
                if(buffer.position()>2048){
                    output.write(this.buffer.array(),0,buffer.position());
                    MLog.i("producer","ProducerRecord write length = "+this.buffer.position());
                    this.buffer.clear();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
