/*
 * Keeps its own Matrix and a running total scale. The scale detector sees each event first and
 * scales around the pinch focus. Single-finger moves past the touch slop translate the image. Each
 * change is pushed back to the view with setImageMatrix.
 */
package com.android.shuguotalk.view.photoview;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Pinch zoom (1x to 4x) and drag for an ImageView, through the view's image matrix; a touch that
 * neither zooms nor drags clicks the view.
 */
public class ImageViewAttacher implements View.OnTouchListener {
	private final ImageView imageView;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float scale = 1f;
	private float lastX, lastY;
	private boolean moved;

	public ImageViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		// The MATRIX scale type makes the view draw with the image matrix set here.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector d) {
						// The new total is clamped to 1..4, and f is the step that reaches it. For
						// example, scale 3 with factor 1.5 asks for 4.5, which clamps to 4, so f =
						// 4/3 and scale becomes 4.
						float f = Math.max(1f, Math.min(4f, scale * d.getScaleFactor())) / scale;
						scale *= f;
						matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
						ImageViewAttacher.this.imageView.setImageMatrix(matrix);
						return true;
					}
				});
		// The attacher becomes the view's touch listener; setting another touch listener on the
		// view replaces it.
		imageView.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
			moved = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			// A second finger turns the gesture into a pinch, so lifting the fingers later does
			// not click.
			moved = true;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
			v.performClick();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1
				&& !scaleDetector.isInProgress()
				&& (moved || Math.hypot(ev.getX() - lastX, ev.getY() - lastY) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop())) {
			// After the first move beyond the slop, every later move drags, even a small one.
			moved = true;
			matrix.postTranslate(ev.getX() - lastX, ev.getY() - lastY);
			lastX = ev.getX();
			lastY = ev.getY();
			imageView.setImageMatrix(matrix);
		}
		// Returning true keeps the rest of the gesture coming to this listener.
		return true;
	}
}
