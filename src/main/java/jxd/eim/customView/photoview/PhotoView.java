package jxd.eim.customView.photoview;

import android.content.Context;
import android.util.AttributeSet;

import com.android.shuguotalk.view.photoview.ImageViewAttacher;

import jxd.eim.view.AvatarImageView;

/**
 * The full-size avatar of PhotoActivity: an AvatarImageView that, once enabled, zooms with two
 * fingers and moves with one (ImageViewAttacher); a tap still clicks it.
 */
public class PhotoView extends AvatarImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enable() {
        // Each call makes a new attacher, and nothing here keeps a reference to it.
        new ImageViewAttacher(this);
    }
}
