/*
 * Shows one server broadcast passed in through the launching Intent under the "broadcast" extra,
 * closing at once if that extra is missing. onCreate loads the layout and reads the item, and only
 * then runs setupView, which needs the item to be non-null. setupView fills the title, creator and
 * time fields, then shows the body in exactly one of two views: a WebView for HTML or a scrolling
 * TextView for plain text.
 */
package com.android.shuguotalk.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk_lib.broadcast.BroadcastItem;

/**
 * 服务端公告详情
 * 
 */
public class ServerBroadCastDetailActivity extends BaseActivity {

	private static final String TAG = "ServerBroadCastDetailActivity";
	private int width;
	private int height;

	private BroadcastItem broadcast;

	private TextView vTitle, vCreator, vTime, vContent;
	private WebView webContent;

	private void setupView() {
		MLog.i(TAG, "setupView");
		vTitle = (TextView) findViewById(R.id.bro_title);
		vTitle.setText(broadcast.getmTitle());
		vCreator = (TextView) findViewById(R.id.bro_creator);
		vCreator.setText(broadcast.getfName());
		vTime = (TextView) findViewById(R.id.bro_creat_time);
		vTime.setText(broadcast.getmCreatTime());
		vContent = (TextView) findViewById(R.id.bro_content);
		vContent.setMovementMethod(ScrollingMovementMethod.getInstance());

		webContent = (WebView) findViewById(R.id.bro_web_view_content);
		// Colour 0 is fully transparent, so the layout background shows through behind the HTML.
		webContent.setBackgroundColor(0);  
		WebSettings settings = webContent.getSettings();
		// Wide viewport together with overview mode lays the page out at its own width, then zooms
		// out to fit the screen width.
		settings.setLoadWithOverviewMode(true);
		// Scripts inside the broadcast HTML are not run.
		settings.setJavaScriptEnabled(false);
		settings.setUseWideViewPort(true);
		// When the content is null or empty, neither view's visibility is changed, so both keep
		// whatever the layout sets.
		if (!TextUtils.isEmpty(broadcast.getmContent()))
		{
			// Type 1 marks plain text; any other type value, such as 0 or 2, is rendered as HTML.
			if (broadcast.getmType() != 1)	//不是纯文本，显示html内容
			{
				vContent.setVisibility(View.GONE);
				webContent.setVisibility(View.VISIBLE);
				// The body is passed as an inline string with a null base URL, so nothing is
				// fetched to get the main document.
				webContent.loadDataWithBaseURL(null, broadcast.getmContent(),
						"text/html", "utf-8", null);
			}
			else
			{
				webContent.setVisibility(View.GONE);
				vContent.setVisibility(View.VISIBLE);
				vContent.setText(broadcast.getmContent());
			}
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MLog.i(TAG, "onCreate");
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		setViewContent(R.layout.broadcast_detail_layout);
		setTitleStr(getString(R.string.str_setting_broadcast));
		// The item is unparcelled from the extra key "broadcast"; the sender must use that same
		// key.
		broadcast = getIntent().getParcelableExtra("broadcast");
		if (broadcast != null) {
			MLog.i(TAG, "show broadcast:" + broadcast);
			setupView();
		} else {
			// Without an item there is nothing to show, so the screen closes and setupView is
			// never reached.
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MLog.i(TAG, "onDestroy");

	}

}
