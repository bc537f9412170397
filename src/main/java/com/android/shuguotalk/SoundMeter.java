/*
 * Records microphone audio to an AMR narrow-band file under StoragePaths.audioDir and reports its
 * level. startRecording sets up and starts a recorder only when none exists. getAmplitude polls
 * the level while it runs, and stopRecording stops and releases it, so the recorder and recording
 * fields carry the state between these calls.
 */
package com.android.shuguotalk;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import com.android.logger.MLog;
import com.android.shuguotalk.storage.StoragePaths;

import java.io.File;

public class SoundMeter {
    private MediaRecorder recorder = null;
    private double amplitude = 0;
    private boolean recording = false;
	
	private Context context;
	private String recordPath;
	private String fileName;

    
    public SoundMeter(Context context){
    	this.context = context;
    }
	
    /**
     * Returns the output path, or "" without external storage. If a recorder already exists, it
     * returns the previous path without starting anything. If setup fails, it returns whatever
     * recordPath held before, which is null on the first call.
     */
    public String startRecording(String fileName) {
    	if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){//如果有外部存储卡
            if (recorder == null) {//创建录音对象
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);//录音来源为麦克风  
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);//录制生成AMR文件
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);//AMR窄带编码

                MLog.d("SoundMeter", "lsn recordPath="+recordPath);
                
                //生成录音文件
                File recordFile = new File(StoragePaths.audioDir,fileName);
                if(!StoragePaths.audioDir.exists()){
                	StoragePaths.audioDir.mkdirs();
                }
                // Deleting an old file of the same name makes each recording start from an empty
                // file.
                if(recordFile.exists()){
                	recordFile.delete();
                }
                
                try {                	
                	recordFile.createNewFile();//创建文件
                	this.recordPath = recordFile.getPath();//获取录制文件路径
					recorder.setOutputFile(this.recordPath);//设置录制文件路径
					recorder.prepare();//准备
					recorder.start();//录制开始
    				recording = true;
    				this.fileName = fileName;
    				amplitude = 0.0;
                } catch (Exception e) {
					e.printStackTrace();
					// Releasing and clearing the recorder lets a later startRecording call build a
					// fresh one.
					recorder.release();
					recorder = null;
				}
            }
        	return recordPath;
    	}else{
    		MLog.d("SoundMeter", "lsn no sdcard, so return");
    		return "";
    	}
    }

    public void stopRecording() {
        // The guard makes a second stop, or a stop without a start, do nothing.
        if (recorder != null && recording) {
            recorder.setOnErrorListener(null);
            recorder.setOnInfoListener(null);
            recorder.setPreviewDisplay(null);
            try {
                // MediaRecorder.stop throws RuntimeException when no valid audio was captured, for
                // example right after start; catching it lets release still run.
                recorder.stop();//录音结束
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            recording = false;
        }
    }

    public double getAmplitude() {
        if (recorder == null)
            return 0;
        // getMaxAmplitude gives the peak since the previous call, so each poll covers only the
        // interval since the last one; a peak of 5400 returns 2.0.
        return (recorder.getMaxAmplitude() / 2700.0);
    }
}
