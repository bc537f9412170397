/*
 * Holds the photo, title, summary, checkbox and video-flag child views of one list row, each
 * looked up once by id from the row view passed to the constructor.
 */
package com.android.shuguotalk.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.shuguotalk.R;

public class ItemViewHolder {
	public RoundImageView photoIcon;
	public TextView titleView;
	public TextView summaryView;
	public CheckBox checkBox;
	public ImageView videoFlag;
	/**
	 * Any of these ids absent from the given view leaves its field null, and the casts throw if an
	 * id names a widget of another type.
	 */
	public ItemViewHolder(View view){
		photoIcon = (RoundImageView) view.findViewById(R.id.photo_icon);
		titleView = (TextView) view.findViewById(R.id.title);
		summaryView = (TextView) view.findViewById(R.id.summary);
		checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		videoFlag = (ImageView) view.findViewById(R.id.video_flag);
	}
}
