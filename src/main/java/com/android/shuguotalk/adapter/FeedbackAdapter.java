/*
 * Binds a list of Task_Feedback records to list rows showing the feedback text, the initiator with
 * the formatted time, and a horizontal strip of thumbnails. The image field holds paths joined by
 * ';'. Each path becomes an ImageView loaded through FinalBitmap, and tapping it opens the image
 * in the viewer via Navigator. Rows are recycled through a view holder stored in the row's tag.
 */
package com.android.shuguotalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.xunjian.Task_Feedback;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

/**
 * 巡检反馈列表适配器
 */
public class FeedbackAdapter extends BaseAdapter {
	private List<Task_Feedback> feedbacks;
	private String[] images;
	private Context context;

	public FeedbackAdapter(List<Task_Feedback> list, Context context) {
		this.feedbacks = list;
		this.context = context;
	}

	private void showImage(String imagePath) {
		Navigator.startImageViewer(context, imagePath);
	}

	@Override
	public int getCount() {
		// A null list yields an empty list view rather than an exception; getItem and getView
		// still assume a non-null list.
		return feedbacks == null ? 0 : feedbacks.size();
	}

	@Override
	public Object getItem(int position) {
		return feedbacks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class FeedbackViewHolder {
		TextView textView;
		LinearLayout imageLayout;
		TextView infoView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FeedbackViewHolder viewHolder;
		// A recycled row already carries its holder in the tag set below, so the child views are
		// looked up only once per inflated row.
		if (convertView != null) {
			viewHolder = (FeedbackViewHolder) convertView.getTag();
		} else {
			viewHolder = new FeedbackViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.polling_feedback_lv_item, null);
			viewHolder.textView = (TextView) convertView.findViewById(R.id.feedback_text);
			viewHolder.imageLayout  = (LinearLayout) convertView.findViewById(R.id.ll_feedback_image);
			viewHolder.infoView = (TextView) convertView.findViewById(R.id.feedback_info);
			convertView.setTag(viewHolder);
		}
		String feedback_text = feedbacks.get(position).getFeedback_text();
		viewHolder.textView.setText(feedback_text);

		String feedback_initiator = feedbacks.get(position).getFeedback_initiator();
		long feedback_time = feedbacks.get(position).getFeedback_time();
		viewHolder.infoView.setText(feedback_initiator + "   " + TimeUtils.formatDate(feedback_time));
		
		String imageStr = feedbacks.get(position).getFeedback_image();
		// A missing or empty image string hides the strip with GONE, so it takes no space in the
		// row.
		if (imageStr == null || TextUtils.isEmpty(imageStr)) {
			viewHolder.imageLayout.setVisibility(View.GONE);
		} else {
			viewHolder.imageLayout.setVisibility(View.VISIBLE);
			// For example "a.jpg;b.jpg" splits into two paths and yields two thumbnails.
			images = imageStr.split(";");
			MLog.i("PollingFeedbackList", "imageStr = " + imageStr + ", size = " + images.length);
			// Recycled rows still hold thumbnails from their previous item, so the strip is
			// emptied before new ones are added.
			viewHolder.imageLayout.removeAllViews();
			if (viewHolder.imageLayout.getChildCount() <= 0) {
				for (int i = 0; i < images.length; i++) {
					ImageView iv = new ImageView(context);
					// The path is stored on the view itself, so the click handler reads the right
					// path for each thumbnail instead of depending on the loop variable.
					iv.setTag(R.id.feedback_image_id, images[i]);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
					params.height = context.getResources().getDimensionPixelSize(R.dimen.size_upload_photo_show_height);
					params.width = context.getResources().getDimensionPixelSize(R.dimen.size_upload_photo_show_width);
					// Margins are raw pixels: 12 above and below, 2 to the right.
					params.setMargins(0, 12, 2, 12);
					iv.setLayoutParams(params);
					
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showImage((String) v.getTag(R.id.feedback_image_id));
						}
					});
					FinalBitmap finalbitmap = AppUtil.createImageCache(context);
					int imageWidth = context.getResources().getDimensionPixelSize(R.dimen.size_upload_photo_show_width);
					Bitmap loadingBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading01);
					finalbitmap.configDisplayer(new Displayer() {
						@Override
						public void loadCompletedisplay(View view, Bitmap bitmap, BitmapDisplayConfig loadedFrom) {
							ImageView iv = (ImageView) view;
						}

						@Override
						public void loadFailDisplay(View view, Bitmap bitmap) {
						}

					});
					// The width dimension is used for both requested sizes, and the loading01
					// bitmap is passed for both placeholder arguments.
					finalbitmap.display(iv, images[i], imageWidth, imageWidth, loadingBitmap, loadingBitmap);
					MLog.i("PollingFeedbackList", "add imageview = " + iv.getTag(R.id.feedback_image_id) + ", i=" + i);
					viewHolder.imageLayout.addView(iv);
				}
			}
		}
		return convertView;
	}

}
