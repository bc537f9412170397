/*
 * Catches uncaught exceptions for the whole process once init has made the singleton the default
 * handler, keeping the previous one. On a crash, uncaughtException logs the throwable and calls
 * handleException. That shows a toast, fills the shared deviceInfo map with the package version
 * and Build fields, and writes a report through saveCrashInfo. It then sleeps three seconds and
 * kills its own process. init must run before any crash so that context is set for the toast and
 * the package lookup.
 */
package com.android.shuguotalk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.android.logger.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    
    /**
     * Created eagerly when the class loads, so getInstance always returns this one object; the
     * private constructor blocks any other.
     */
    private static CrashHandler instance = new CrashHandler();
    private Context context;
    
    /**
     * Filled by collectDeviceInfo and read by saveCrashInfo; repeat collection overwrites keys
     * instead of adding entries.
     */
    private Map<String, String> deviceInfo = new HashMap<String, String>();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    
    private CrashHandler(){}
    
    public static CrashHandler getInstance(){
        return instance;
    }
    
    /**
     * Returns false only for a null throwable; otherwise it reports the exception as handled even
     * if writing the file fails, so uncaughtException takes the kill path.
     */
    private boolean handleException(Throwable ex){
        if(ex == null){
            return false;
        }else{
            new Thread() {
                @Override
                public void run() {
                    // Toast needs a Looper on the thread that shows it, so this helper thread
                    // prepares one and loops, keeping the toast alive while the crashing thread
                    // sleeps.
                    Looper.prepare();
                    Toast.makeText(context, R.string.tip_application_error_restart_soon, Toast.LENGTH_LONG).show();
                    Looper.loop();
                };
            }.start();
            
            collectDeviceInfo(context);
            saveCrashInfo(ex); 
            
            return true;
        }
    }
    
    /**
     * Writes deviceInfo as key=value lines, then the stack trace and the trace of each cause in
     * turn, to /sdcard/crash. It returns the file name when nothing throws, even if storage was
     * unmounted and no file was written, and null when a step throws.
     */
    private String saveCrashInfo(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while(cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        sb.append(writer.toString());
        
        String fileName = null;
        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            // The millisecond count after the formatted time separates two crashes logged within
            // the same second.
            fileName = "shuguotalk_crash-" + time + "-" + timestamp + ".log";
            if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
                File dir = new File("/sdcard/crash/");
                if(!dir.exists()){
                    dir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream("/sdcard/crash/" + fileName);
                fos.write(sb.toString().getBytes());
                fos.close();
            }
            return fileName;
        } catch (Exception ex2) {
            MLog.e("CrashHandler","an error occured while writing file...");
        }
        return null;
    }

    public void init(Context context){
        this.context = context;
        // Saved before replacing it so that uncaughtException can still hand exceptions on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void collectDeviceInfo(Context context){
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if(pi != null){
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e("CrashHandler","an error occured when collect package info");
        }
        // field.get(null) reads the static Build constants; a field that throws, including a null
        // value on toString, is logged and skipped, so the rest are still collected.
        Field[] fields = Build.class.getDeclaredFields();
        for(Field field : fields){
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                MLog.d("CrashHandler",field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                MLog.e("CrashHandler","an error occured when collect crash info");
            }
        }
    }

    @Override
    public void uncaughtException(Thread arg0, Throwable arg1) {
        MLog.i("CrashHandler","uncaughtException: "+arg1.getMessage() );
        arg1.printStackTrace();
        if(!handleException(arg1) && defaultHandler != null){
            defaultHandler.uncaughtException(arg0, arg1);
        }else{
            try {
                // The pause gives the toast thread time to show its message before the process is
                // killed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                MLog.e("CrashHandler","error : ");
            }
            MLog.i("CrashHandler","uncaughtException:exit" );
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
