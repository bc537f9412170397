/*
 * Hosts a Cordova web app unpacked in the app's storage folder, in a directory named by the pubId
 * extra. onCreate reads the pubId, index and title extras, points the Cordova config at that app's
 * config.xml, runs the Cordova setup, builds the toolbar and then loads the page. A progress
 * dialog appears when a page starts and is closed when it finishes; the back key and both toolbar
 * buttons close the screen. The index extra picks a PubPlatBean.PubType by ordinal, and only
 * HYBRIDAPP leads to a page load.
 */
package jxd.eim.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.logger.MLog;

import jxd.eim.R;
import jxd.eim.bean.PubPlatBean;
import jxd.eim.customView.dialog.BaseProgressDialog;
import jxd.eim.customView.dialog.BaseTextDialog;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.SharedPreferencesHelper;

import org.apache.cordova.CordovaActivity;

public class TestCordovaActivity extends CordovaActivity {
	 
	private String pubId;

	private String path;	
	/**
	 * Ordinal of PubPlatBean.PubType taken from the index extra; it stays -1 until onCreate reads
	 * it.
	 */
	private int pubType = -1;
    private SharedPreferencesHelper preferences = null;

	private BaseProgressDialog progressDialog;
	private BaseTextDialog textDialog;
	
	 private Toolbar toolbar;
	 private TextView toolbar_title; 
	 private View toolbarln ;
	
	private String title;
	
	private void Toload(PubPlatBean.PubType pubType){
		MLog.d(getClass().getName(), " Toload Start");
		if(pubType == PubPlatBean.PubType.HYBRIDAPP){
			loadUrl("file://"+ PublicTools.getAppliPath(this)+"/"+pubId+"/www/index.html");
		}
		 
		MLog.d(getClass().getName(), " Toload End");
	}
	private void initView() {
		MLog.d(getClass().getName(), " initView Start");
			// The toolbar comes from its own layout, inflated without a parent and later handed to
			// setToolbar; pubType must already be read for the visibility check below.
			toolbarln = LayoutInflater.from(this).inflate(R.layout.toolbar_ln_cordova, null);
			toolbar = (Toolbar) toolbarln.findViewById(R.id.toolbar);
			ImageView refresh_Btn = (ImageView) toolbarln.findViewById(R.id.iv_back);
			ImageView iv_more = (ImageView) toolbarln.findViewById(R.id.iv_add);
			toolbar_title = (TextView) toolbarln.findViewById(R.id.toolbar_title);
			
	        setSupportActionBar(toolbar);
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        if(pubType == PubPlatBean.PubType.HYBRIDAPP.ordinal())
	        toolbar.setVisibility(View.GONE);
	        // The navigation icon goes through onBackPressed, while the iv_back button below calls
	        // finish directly.
	        toolbar.setNavigationOnClickListener(new View.OnClickListener()
	        {
	          @Override
	          public void onClick(View v)
	          {
	            onBackPressed();
	          }
	        });
	        ActionBar bar = getSupportActionBar();
	        if(bar != null){
	          bar.setDisplayHomeAsUpEnabled(true);
	          bar.setDisplayShowTitleEnabled(false);
	        }
	        setToolbar(toolbarln);
	     // Tapping iv_back finishes the activity.
	     refresh_Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	     
	     MLog.d(getClass().getName(), " initView End");
	}
	
	  public void cancelProgressDialog() {
	    	if (progressDialog != null) {
				progressDialog.setCancelable(false);
				progressDialog.cancel();
			}
	    }
	  
	  /**
	   * Used when a page finishes, while cancelProgressDialog serves onComplete and the back key.
	   */
	  public void cancelProgressDialogImmediately() {
	    	if (progressDialog != null) {
				progressDialog.setCancelable(false);
				progressDialog.cancelImmediately();
			}
	  }
	  
	

	    protected void onComplete() {
		cancelProgressDialog();
	    }

	    @Override
	    public void receiveError() {
		super.receiveError();
	    }

	    @Override
		public void onCreate(Bundle savedInstanceState) {
   		MLog.d(getClass().getName(), " onCreate Start");
   		// Extras are read before any setup because the config path and initView depend on pubId
   		// and pubType.
   		pubId = (getIntent().getStringExtra("pubId"));	
   		pubType = getIntent().getIntExtra("index",-1);
   		 title = getIntent().getStringExtra("title");
   		preferences = PublicTools.getDefaultSharedPreferences(this);
		// The app's own config.xml, next to its www folder in the unzipped bundle.
		path = PublicTools.getAppliPath(this) + "/" + pubId + "/config.xml";
		// The path is handed to the base class before super.onCreate runs.
		super.setConfigpath(path);
		super.onCreate(savedInstanceState);

		// initView must run before setAboutPubplateBean, which writes the title into the
		// toolbar_title created there.
		initView();
		setAboutPubplateBean();
		MLog.d(getClass().getName(), " onCreate End");
	}

	    @Override
	    public void pageStarted() {
		showProgressDialog("加载中");
		super.pageStarted();
	    }
	    

	    @Override
	    public void pageFinished() {
		cancelProgressDialogImmediately();
		super.pageFinished();
	    }

	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {

	    	 // Back always cancels the dialog and finishes, consuming the key, so it never reaches
	    	 // super.onKeyDown.
	    	 if (keyCode == KeyEvent.KEYCODE_BACK) {
	    		 cancelProgressDialog();
	    		 finish();
	    		 return true;
	    	 }
	        return super.onKeyDown(keyCode, event);
	    }
	   
	    public void setAboutPubplateBean(){  	    
	    	MLog.d(getClass().getName(), " setAboutPubplateBean Start");
	    	toolbar_title.setText(title);
	    	System.out.println("test1 - pubType:"+pubType);	    
	    	// Indexes values() by pubType: a missing index extra leaves -1, and it, like any value
	    	// past the last constant, throws ArrayIndexOutOfBoundsException.
	    	Toload(PubPlatBean.PubType.values()[pubType]);
	    		    
	    	
	    	MLog.d(getClass().getName(), " setAboutPubplateBean End");
	    }
	    
		/**
		 * 加载动画
		 */

		public void showProgressDialog(String a){
			MLog.d(getClass().getName(), " showProgressDialog Start");
			// One dialog is created lazily and reused; each call only updates its text and shows
			// it, and setCancelable(false) keeps the user from dismissing it while the page loads.
			if(progressDialog == null){
				progressDialog = new BaseProgressDialog(this);
			        }
			progressDialog.setText(a);
			progressDialog.setCancelable(false);
			progressDialog.show();
			MLog.d(getClass().getName(), " showProgressDialog End");
		}
		

		public void showTextDialog(String a){
			// Created lazily once and reused on later calls, like the progress dialog.
			if(textDialog == null){
				textDialog = new BaseTextDialog(this);
			        }
				textDialog.setText(a);
			textDialog.show();
		}
	    
}
