/*
 * Shows one user's picture as a centered square that fills the screen width, and closes when
 * tapped. When the intent carries a USERID, the image is loaded through PhotoView.loadImage with a
 * handler that drives the progress circle. With neither a user id nor a message id, it shows an
 * image generated from the name. A message id without a user id counts as a data error, so the
 * screen closes at once.
 */
package jxd.eim.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import jxd.eim.R;
import jxd.eim.base.BaseActivity;
import jxd.eim.customView.MakeRandomPhoto;
import jxd.eim.customView.photoview.PhotoView;
import jxd.eim.customView.videoview.LoadingCircleView;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.ToastUtil;

public class PhotoActivity extends BaseActivity{
	private PhotoView photoView;
	private String id = null;
	private LoadingCircleView circleProgressView;
	private String name;
	private String msgID;

	/**
	 * Receives download events from loadImage: -1 and 1 hide the progress circle, 0 shows it, and
	 * 2 carries an Integer percentage.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case -1://失败
					circleProgressView.setVisibility(View.GONE);
					break;
				case 0://开始下载
					circleProgressView.setVisibility(View.VISIBLE);
					break;
				case 1://下载完成
					circleProgressView.setVisibility(View.GONE);
					break;
				case 2://正在下载
					// Only an Integer payload updates the progress; any other object is ignored.
					if (msg.obj != null && msg.obj instanceof Integer) {
						int progerss = (int) msg.obj;
						if (circleProgressView != null)
							circleProgressView.setProgerss(progerss, true);
					}
					break;
			}
		}
	};


	@Override
	protected void findView() {
		photoView=findViewById(R.id.ima_photoview);
		circleProgressView = (LoadingCircleView) findViewById(R.id.progress_circle);

	}

	@Override
	protected void getExras() {
		Intent intent = getIntent();
		id = intent.getStringExtra("USERID");
		name = intent.getStringExtra("name");
		msgID = intent.getStringExtra("msgId");
	}

	@Override
	public void onBackPressed() {
		if (photoView != null) {
			// Clears the Glide load on the view, so an unfinished download no longer targets it
			// once the screen is left.
			Glide.clear(photoView);
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.eim_activity_photo);
		super.onCreate(savedInstanceState);
		initView();
	}
	@Override
	protected boolean onKeyBack() {
		return false;
	}
	@Override
	protected boolean onKeyMenu() {
		return false;
	}
	@Override
	protected void setListener() {
		photoView.setOnClickListener(view -> finish());
	}
	private void initView() {

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		// The height is set to the screen width, which makes the view square; for example, a 1080
		// px wide screen gives 1080 x 1080.
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		photoView.setLayoutParams(layoutParams);
		if (TextUtils.isEmpty(id)) {
			if (TextUtils.isEmpty(msgID)) {
				// The generated image's side equals the screen width and its text is a third of
				// it; for example, width 1080 gives text size 360.
				photoView.setImageDrawable(MakeRandomPhoto.getInstance().setWidth(PublicTools.getScreenWidth(this)).setHeight(PublicTools.getScreenWidth(this)).setTxtSize(PublicTools.getScreenWidth(this) / 3).setTxtColor(Color.parseColor("#ffffff")).setTxtColor(Color.parseColor("#ffffff")).setShowNum(2).setFront(false)
						.makeRandomPhotoDrawable(name));
			} else {
				ToastUtil.showShortToast(this, "数据错误");
				finish();
			}
		} else {
			photoView.loadImage(id, false, false, handler, R.mipmap.peopicon, name, false);
		}
		photoView.enable();
	}

}
