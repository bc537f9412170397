package com.android.shuguotalk.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.shuguotalk.R;

/**
 * One photo of a feedback grid: the picture, a delete button, and the upload progress or a
 * failed-upload mark. Both the picture and the delete button report clicks to the given listener.
 */
public class PhotoGridItem extends FrameLayout {
	public ImageView photoImage;
	public ImageButton deleteButton;
	private TextView progressText;

	public PhotoGridItem(Context context, View.OnClickListener listener) {
		super(context);
		int w = getResources().getDimensionPixelSize(R.dimen.size_upload_photo_show_width);
		int h = getResources().getDimensionPixelSize(R.dimen.size_upload_photo_show_height);
		setLayoutParams(new LayoutParams(w, h));
		photoImage = new ImageView(context);
		photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The picture and the delete button share one listener, which tells them apart by the view
		// it gets; that is why both fields are public.
		photoImage.setOnClickListener(listener);
		addView(photoImage, new LayoutParams(w, h));
		deleteButton = new ImageButton(context);
		deleteButton.setImageResource(android.R.drawable.ic_menu_delete);
		deleteButton.setOnClickListener(listener);
		addView(deleteButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				android.view.Gravity.TOP | android.view.Gravity.END));
		progressText = new TextView(context);
		addView(progressText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL));
	}

	public void setImageView(String photoPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes at a quarter of each side, a sixteenth of the pixels: a 4000x3000 photo becomes
		// 1000x750.
		opts.inSampleSize = 4;
		// decodeFile gives null for an unreadable path, which leaves the picture empty.
		photoImage.setImageBitmap(BitmapFactory.decodeFile(photoPath, opts));
	}

	public void setUploadProgress(String progress) {
		// The colour is reset here because a failed upload turned the text red.
		progressText.setTextColor(getResources().getColor(R.color.title_color));
		progressText.setText(progress);
	}

	/**
	 * true: uploaded, the progress text goes; false: failed, a red mark is shown.
	 */
	public void setUploadFlag(boolean uploaded) {
		if (uploaded) {
			progressText.setText("");
		} else {
			progressText.setTextColor(getResources().getColor(R.color.red));
			progressText.setText("!");
		}
	}
}
