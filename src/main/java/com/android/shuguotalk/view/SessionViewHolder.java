package com.android.shuguotalk.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.shuguotalk.R;

/**
 * Caches the child views of one session row for reuse. Any field is null when the inflated layout
 * has no view with that id, so callers need to check before using optional icons such as sosIcon
 * or groupLevel.
 */
public class SessionViewHolder {
	public RoundImageView photoIcon;
	public ImageView sosIcon;
	public TextView titleView;
	public TextView summaryView;
	public ImageView pttIcon;
	public ImageView liveVideoIcon;
	public TextView sessionInfo;
	public ImageView groupLevel;
	public SessionViewHolder(View view){
		photoIcon = (RoundImageView) view.findViewById(R.ViewIds.photo_icon);
		sosIcon = (ImageView) view.findViewById(R.ViewIds.sos_icon);
		titleView = (TextView) view.findViewById(R.ViewIds.title);
		summaryView = (TextView) view.findViewById(R.ViewIds.summary);
		pttIcon = (ImageView) view.findViewById(R.ViewIds.ptt_icon);
		liveVideoIcon = (ImageView) view.findViewById(R.ViewIds.live_video_icon);
		sessionInfo = (TextView) view.findViewById(R.ViewIds.session_info);
		groupLevel = (ImageView) view.findViewById(R.ViewIds.group_level);
	}
}
