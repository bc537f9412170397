/*
 * Image view that loads an avatar into itself through GlideUtil.getHeadImage, keeping its
 * construction context for that call.
 */
package jxd.eim.view;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import jxd.eim.utils.Glide.GlideUtil;

public class AvatarImageView extends AppCompatImageView {

    private Context context;

    public AvatarImageView(Context context) {
        super(context);
        this.context = context;
    }


    public AvatarImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     *
     * @param id 群ID/用户ID
     * @param thumbnail true：缩略图  false：原图
     * @param small 未使用
     * @param errId 占位图
     * @param front false:获取最后的字符  true:获取最前的字符
     */
    public void loadImage(String id, Boolean thumbnail, Boolean small, final Handler handler, int errId,String bottomName,boolean front) {
        // A null id leaves the current image in place and sends no handler messages.
        if (id == null)
            return;
        // Always requests type "HEAD" with a null md5. true maps to tb "1" (thumbnail only), and
        // false maps to "0" (full image with thumbnail and progress).
        GlideUtil.getHeadImage(id, "HEAD", null, thumbnail ? "1" : "0", context, this, handler, errId,bottomName,front);
    }

}
