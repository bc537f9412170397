/*
 * Gives a test screen whose five buttons drive the LivemsImp video service: start a live video for
 * a fixed task, attach or detach a fixed user, and fetch the history or live video list for task
 * 111. Results come back through StateObserver and VideoListResponse callbacks, which post strings
 * to mHandle, whose handleMessage writes them into mContent. onCreate asks for permissions, opens
 * the write-settings and overlay settings screens on API 23 and up, wires the buttons, and then
 * registers the state callback. findView, getExras and setListener are empty, so all wiring
 * happens in onCreate.
 */
package jxd.eim.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import api.LivemsImp;
import api.ServiceEvent;
import api.StateObserver;
import api.TaskInfo;
import api.UserInfo;
import api.VideoEvent;
import api.VideoInfo;
import api.VideoListResponse;

import java.util.List;

import jxd.eim.R;
import jxd.eim.base.BaseActivity;
import jxd.eim.base.BaseApplication;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;

public class TestActivity extends BaseActivity implements View.OnClickListener
{
   
   private static final String TAG = "TestActivity";
   
   private Button mLiveBtn = null;
   
   private Button mLoginBtn = null;
   
   private Button mLoginOutBtn = null;
   
   private Button mHistoryBtn = null;
   private Button getmLiveBtn = null;
   
   
   private TextView mContent = null; 
   SharedPreferencesHelper preferences; 
   /**
    * Built with no Looper argument while the activity is constructed, so it is bound to the main
    * thread and handleMessage may touch mContent; callbacks post here instead of setting the text
    * themselves. Each message's obj must be a String or the cast fails.
    */
   private Handler mHandle = new Handler()
   {
       @Override
       public void handleMessage(Message msg)
       {
           super.handleMessage(msg);
           String retStr = (String) msg.obj;
           mContent.setText(retStr);
       }
   };
   
   @TargetApi(Build.VERSION_CODES.M)
   void checkPermission(){
       // Opens the system screen for modifying settings only when this app may not write them yet;
       // the result arrives under request code 9.
       if (!Settings.System.canWrite(this)) {
           Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
           startActivityForResult(intent, 9);
       }
   }
   
   @Override
   protected void findView()
   {
      
   }

   @Override
   protected void getExras()
   {
     
      
   }

   /**
    * Returns true when WRITE_SETTINGS is already reported as granted or the device is below API
    * 23. Otherwise it requests WRITE_SETTINGS, CAMERA and RECORD_AUDIO together under request code
    * 222 and returns false at once, before the user has answered.
    */
   public boolean getPermission() {
       int currentapiVersion=Build.VERSION.SDK_INT; //--获取的是当前机子的版本号
       if( currentapiVersion>=23){  //--写设置在安卓6.0以上必须要动态获取权限
           int MyPermission= ContextCompat.checkSelfPermission(TestActivity.this, Manifest.permission.WRITE_SETTINGS);
           if (MyPermission != PackageManager.PERMISSION_GRANTED) {
               ActivityCompat.requestPermissions(TestActivity.this,new String[]{Manifest.permission.WRITE_SETTINGS,Manifest.permission.CAMERA
                       ,Manifest.permission.RECORD_AUDIO}, 222);

               return false;
           }
           return true;
       }else {  //--在安卓6.0一下直接配置
          return true;
       }
   }
  
   
   @Override
   public void onClick(View v)
   {
       
       // Buttons are told apart by reference against the fields set in onCreate, so any other view
       // falls through every branch and nothing happens.
       if (v == mLiveBtn)
       {
           Log.i(TAG, "start live video");
           // All task fields are fixed values; mCheckPlanNo is assigned twice, so the task is sent
           // with "5".
           TaskInfo task = new TaskInfo();
           task.mTaskNo = "111";
           task.mCheckPlanName = "name";
           task.mCheckPlanNo = "2343";
           task.mPlanOrgCode = "1";
           task.mProduceOrgCode = "2";
           task.mProduceOrgName = "name3";
           task.mProdCode = "4";
           task.mProdName = "name4";
           task.mCheckPlanNo = "5";
           LivemsImp.getLivemsInstance(getApplicationContext()).startVideo(task, false);
       }
       else if (v == mLoginBtn)
       {
           // Attaches a fixed user, org 1001 and user code 90001, to the service.
           UserInfo info = new UserInfo();
           info.mOrgId = "1001";
           info.mOrgName = "orgname";
           info.mUserCode = "90001";
           info.mUserName = "99";
           LivemsImp.getLivemsInstance(getApplicationContext()).attach(info);
       }
       else if (v == mLoginOutBtn)
       {
           LivemsImp.getLivemsInstance(getApplicationContext()).dettach();
       }
       else if (v == mHistoryBtn)
       {
           String taskno = "111";
           LivemsImp.getLivemsInstance(getApplicationContext()).getHistoryVideoList(taskno, new VideoListResponse()
           {
               
               // Appends every entry's RTMP URL with nothing between them, so two results show as
               // one joined string; success and errno are not checked. The text goes through
               // mHandle because the thread running this callback is not fixed here.
               public void onResult(int success, String errno, List<VideoInfo> values)
               {
                   String secneStr = "";
                   for (int i = 0; i < values.size(); i++)
                   {
                       VideoInfo info = values.get(i);
                       secneStr += info.mUrlRtmp;
                       secneStr += "";
                   }
                   mHandle.sendMessage(mHandle.obtainMessage(0, "获取成功：" + secneStr));
               }
           });
       }else if (v == getmLiveBtn) {
           String taskno = "111";
           LivemsImp.getLivemsInstance(getApplicationContext()).getLiveVideoList(taskno, new VideoListResponse()
           {
               
               // Same handling as the history list, but for the live video list of the same task
               // number.
               public void onResult(int success, String errno, List<VideoInfo> values)
               {
                   String secneStr = "";
                   for (int i = 0; i < values.size(); i++)
                   {
                       VideoInfo info = values.get(i);
                       secneStr += info.mUrlRtmp;
                       secneStr += "";
                   }
                   mHandle.sendMessage(mHandle.obtainMessage(0, "获取成功：" + secneStr));
               }
           });
       }
       
   }

   @Override
   protected boolean onKeyMenu()
   {
      return false;
   }

   @Override
   protected boolean onKeyBack()
   {
      return false;
   }

   @Override
   protected void setListener()
   {
      
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_test);
      // The boolean result is ignored, so setup continues whether or not the permissions have been
      // granted yet.
      getPermission();
      // Clears the roster bean held by BaseApplication before this screen is used.
      BaseApplication.getInstance().setMyRosterBean(null);
      preferences = PublicTools.getDefaultSharedPreferences(this);
      if (Build.VERSION.SDK_INT >= 23) {
          checkPermission();
      }
      
      mLiveBtn = (Button)findViewById(R.id.live_video);
      mLoginBtn = (Button)findViewById(R.id.login_bt);
      mLoginOutBtn = (Button)findViewById(R.id.loginout_bt);
      mHistoryBtn = (Button)findViewById(R.id.history_list_video);
      getmLiveBtn = (Button)findViewById(R.id.live_list_video);
      mContent =  (TextView)findViewById(R.id.content_id);
      mLiveBtn.setOnClickListener(this);
      mLoginBtn.setOnClickListener(this);
      mLoginOutBtn.setOnClickListener(this);
      mHistoryBtn.setOnClickListener(this);
      getmLiveBtn.setOnClickListener(this);
      
      // The observer is registered after the buttons are wired; every event is logged, but only
      // two outcomes reach the screen.
      LivemsImp.getLivemsInstance(getApplicationContext()).setCallback(new StateObserver()
      {
          
          @Override
          public void onServiceState(ServiceEvent event)
          {
              Log.i(TAG, "service state:" + event.mState);
              Log.i(TAG, "service code:" + event.mCode);
              // mState 0 is shown as a login success; otherwise mCode 0 is shown as a logout
              // success. An event with mState 0 therefore always shows login whatever its mCode,
              // and an event with mState 1 and mCode 5 shows nothing.
              if(event.mState == 0)
              {
                  //登入成功
                  mHandle.sendMessage(mHandle.obtainMessage(0, "登录成功！"));
              }else if (event.mCode == 0)
              {
                  //登出成功
                  mHandle.sendMessage(mHandle.obtainMessage(0, "登出成功！"));
              }
          }
          
          @Override
          public void onVideoState(VideoEvent event)
          {
              Log.i(TAG, "video state:" + event.mState);
              Log.i(TAG, "video code:" + event.mCode);
          }
      });


     
      // On API 23 and up, opens the overlay permission screen under request code 100 when the app
      // may not draw over other apps. Together with checkPermission, two settings screens can open
      // on a first launch.
      if (Build.VERSION.SDK_INT >= 23) {
          if (!Settings.canDrawOverlays(getApplicationContext())) {
              Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
              intent.setData(Uri.parse("package:" + getPackageName()));
              startActivityForResult(intent, 100);
          }
      }
   }
   
}
