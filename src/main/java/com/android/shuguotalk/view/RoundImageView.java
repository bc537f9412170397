/*
 * Clips drawing to the largest centred circle and loads the picture with Glide, with a grey filter
 * for an offline owner.
 */
package com.android.shuguotalk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Round avatar/photo. setImageUrl loads a URL or local path with Glide, showing defRes while it
 * loads or when there is none; an offline owner is drawn in grey.
 */
public class RoundImageView extends ImageView {
	private final Path clip = new Path();

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(Context context, String url, int defRes) {
		setImageUrl(context, url, defRes, true);
	}

	public void setImageUrl(Context context, String url, int defRes, boolean online) {
		// The filter is set before loading starts, so the placeholder and error images are drawn
		// grey too.
		if (online) {
			clearColorFilter();
		} else {
			ColorMatrix grey = new ColorMatrix();
			grey.setSaturation(0);
			setColorFilter(new ColorMatrixColorFilter(grey));
		}
		if (TextUtils.isEmpty(url)) {
			// Clearing cancels any earlier Glide load for this view, so a late result cannot
			// replace defRes.
			Glide.clear(this);
			setImageResource(defRes);
		} else {
			Glide.with(context).load(url).placeholder(defRes).error(defRes).into(this);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is half the shorter side. For example, a 100x60 view clips to a circle of
		// radius 30 centred at (50, 30).
		float r = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, r, Path.Direction.CW);
		// save and restore keep the circle clip from applying to whatever is drawn after this
		// view.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
