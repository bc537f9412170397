/*
 * Holds the eight child views of one session row, looked up by id once from the row view. These
 * include the photo, SOS, push-to-talk, live-video and group-level icons and three text fields.
 */
package com.android.shuguotalk.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.shuguotalk.R;

public class SessionViewHolder {
	public RoundImageView photoIcon;
	/**
	 * The SOS and live-video icons are separate from the photo icon, so their visibility can be
	 * set per row.
	 */
	public ImageView sosIcon;
	public TextView titleView;
	public TextView summaryView;
	public ImageView pttIcon;
	public ImageView liveVideoIcon;
	public TextView sessionInfo;
	public ImageView groupLevel;
	/**
	 * The lookups run only against the passed view, so it must already be inflated; an id it lacks
	 * leaves that field null.
	 */
	public SessionViewHolder(View view){
		photoIcon = (RoundImageView) view.findViewById(R.id.photo_icon);
		sosIcon = (ImageView) view.findViewById(R.id.sos_icon);
		titleView = (TextView) view.findViewById(R.id.title);
		summaryView = (TextView) view.findViewById(R.id.summary);
		pttIcon = (ImageView) view.findViewById(R.id.ptt_icon);
		liveVideoIcon = (ImageView) view.findViewById(R.id.live_video_icon);
		sessionInfo = (TextView) view.findViewById(R.id.session_info);
		groupLevel = (ImageView) view.findViewById(R.id.group_level);
	}
}
