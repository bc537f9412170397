/*
 * Loads user avatars with Glide into an ImageView and builds the download URL they come from.
 * getHeadImage picks a request shape from two choices: the fallback image (the errId resource, or
 * a text avatar generated from bottomName) and tb ("0" for the full image with a thumbnail and
 * progress, "1" for the thumbnail alone). Every request URL comes from userIconUrl, and its cache
 * signature is a per-id value read from shared preferences. The optional handler receives message
 * codes: 0 load started, 2 progress with the percent in obj, 1 ready, -1 failed.
 */
package jxd.eim.utils.Glide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;

import jxd.eim.base.BaseApplication;
import jxd.eim.customView.MakeRandomPhoto;
import jxd.eim.utils.BaseConfig;
import jxd.eim.utils.PublicTools;

public class GlideUtil {

    /**
     * 获取用户头像
     *
     * @param tb "0"：原图（带缩略图和进度） "1"：缩略图
     * @param errId 错误图片
     * @param bottomName 为null时使用errId，否则根据该文字生成默认头像
     * @param front false:获取最后的字符  true:获取最前的字符
     */
    public static void getHeadImage(final String id, String type, String md5, final String tb, Context context, ImageView v, final Handler handler,int errId,String bottomName,boolean front) {

        // Every branch uses this listener. On failure it posts -1 and on success 1, and in both
        // cases it removes the progress listener keyed by this request's URL. The "1" branches add
        // no listener here, so there is nothing of this call's to remove.
        final RequestListener requestListener = new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                if (handler != null) {
                    handler.sendEmptyMessage(-1);
                }
                ProgressInterceptor.removeListener(userIconUrl(id, type, md5, tb));

                // Returning false here and in onResourceReady lets Glide continue its default
                // handling, so the target still shows the error drawable or the loaded image.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b1) {
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
                ProgressInterceptor.removeListener(userIconUrl(id, type, md5, tb));

                return false;
            }
        };
        // This per-id value becomes the cache signature. When it changes, Glide treats the same
        // URL as a new key and fetches it again instead of reusing the cached image.
        String update = PublicTools.getSharedPreferences(context, BaseConfig.HANDERSPNAME).getStringValue(id);
        // A missing value becomes the empty string, so StringSignature always gets a string and
        // every id without a stored value uses the same signature.
        if (update == null) {
            update = "";
        }
        // A null bottomName falls back to errId; otherwise the fallback is drawn from bottomName.
        // tb must be non-null, and any value other than "0" or "1" loads nothing.
        if(bottomName==null){
            //头像
            if (tb.equals("0")) {
                // The progress callback is registered under the full-image URL before the request
                // starts, and each percent is forwarded as message 2 with the value in obj.
                ProgressInterceptor.addListener(userIconUrl(id, type, md5, tb), new ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        //进度监听
                        if (handler != null) {
                            Message message = handler.obtainMessage();
                            message.obj = progress;
                            message.what = 2;
                            handler.sendMessage(message);
                        }
                    }
                });
                // The thumbnail is the same id with tb "1". At HIGH priority it runs ahead of the
                // LOW full request, skips the memory cache and keeps the downloaded source on
                // disk.
                DrawableRequestBuilder<String> thumbnailRequest = Glide
                        .with(context)
                        .load(userIconUrl(id, type, md5, "1"))
                        .skipMemoryCache(true)  //不缓存
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .signature(new StringSignature(update))
                        .priority(Priority.HIGH);
                // The transforms run in array order, so the center crop happens before the
                // rounding. dontAnimate swaps in the full image without a crossfade.
                Glide.with(context).load(userIconUrl(id, type, md5, tb))
                        .signature(new StringSignature(update))
                        .listener(requestListener)  //回调
                        .priority(Priority.LOW)
                        .thumbnail(thumbnailRequest)        //缩略图
                        .transform(new BitmapTransformation[]{new CenterCrop(context), new GlideRoundImage(context, 5)})    //圆角
                        .error(errId)                      //错误图片
                        .dontAnimate()
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(new GlideDrawableImageViewTarget(v) {
                            // Posts message 0 after the default start handling has shown any
                            // placeholder.
                            @Override
                            public void onLoadStarted(Drawable placeholder) {
                                /**
                                 * 当前状态开始加载，可进行进度刷新
                                 */
                                super.onLoadStarted(placeholder);
                                if (handler != null) {
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        });
            } else if (tb.equals("1")) {
                // Thumbnail-only request: errId serves as both placeholder and error image, with
                // no progress listener and default priority.
                Glide.with(context).load(userIconUrl(id, type, md5, tb))
                        .signature(new StringSignature(update))
                        .listener(requestListener)
                        .transform(new BitmapTransformation[]{new CenterCrop(context), new GlideRoundImage(context, 5)})
                        .placeholder(errId)
                        .error(errId)
                        .dontAnimate()
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(v);
            }
        } else {
            // Same two request shapes as above, but the fallback is a text avatar, and front is
            // passed to its generator.
            if (tb.equals("0")) {
                ProgressInterceptor.addListener(userIconUrl(id, type, md5, tb), new ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        //进度监听
                        if (handler != null) {
                            Message message = handler.obtainMessage();
                            message.obj = progress;
                            message.what = 2;
                            handler.sendMessage(message);
                        }
                    }
                });
                DrawableRequestBuilder<String> thumbnailRequest = Glide
                        .with(context)
                        .load(userIconUrl(id, type, md5, "1"))
                        .skipMemoryCache(true)  //不缓存
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .signature(new StringSignature(update))
                        .priority(Priority.HIGH);
                // The error avatar here is a square as wide as the screen with text a third of
                // that width. For example, a 1080 px screen gives a 1080×1080 drawable with 360 px
                // white text.
                Glide.with(context).load(userIconUrl(id, type, md5, tb))
                        .signature(new StringSignature(update))
                        .listener(requestListener)  //回调
                        .priority(Priority.LOW)
                        .thumbnail(thumbnailRequest)        //缩略图
                        .transform(new BitmapTransformation[]{new CenterCrop(context), new GlideRoundImage(context, 5)})    //圆角
                        .error(MakeRandomPhoto.getInstance().setWidth(PublicTools.getScreenWidth(context)).setHeight(PublicTools.getScreenWidth(context))
                                .setTxtSize(PublicTools.getScreenWidth(context) / 3).setTxtColor(Color.parseColor("#ffffff"))
                                .setShowNum(2).setFront(front).makeRandomPhotoDrawable(bottomName))   //错误图片
                        .dontAnimate()
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(new GlideDrawableImageViewTarget(v) {
                            @Override
                            public void onLoadStarted(Drawable placeholder) {
                                /**
                                 * 当前状态开始加载，可进行进度刷新
                                 */
                                super.onLoadStarted(placeholder);
                                if (handler != null) {
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        });
            } else if (tb.equals("1")) {
                // The thumbnail variant builds the avatar at 46 dp square with 16 dp text, twice:
                // as placeholder and as error drawable. It therefore shows while loading and stays
                // on failure.
                Glide.with(context).load(userIconUrl(id, type, md5, tb))
                        .signature(new StringSignature(update))
                        .listener(requestListener)
                        .transform(new BitmapTransformation[]{new CenterCrop(context), new GlideRoundImage(context, 5)})
                        .placeholder(MakeRandomPhoto.getInstance().setWidth(PublicTools.dip2px(context,46.0F)).setHeight(PublicTools.dip2px(context,46.0F))
                                .setTxtSize(PublicTools.dip2px(context,16.0F)).setTxtColor(Color.parseColor("#ffffff"))
                                .setShowNum(2).setFront(front).makeRandomPhotoDrawable(bottomName))
                        .error(MakeRandomPhoto.getInstance().setWidth(PublicTools.dip2px(context,46.0F)).setHeight(PublicTools.dip2px(context,46.0F))
                                .setTxtSize(PublicTools.dip2px(context,16.0F)).setTxtColor(Color.parseColor("#ffffff"))
                                .setShowNum(2).setFront(front).makeRandomPhotoDrawable(bottomName))
                        .dontAnimate()
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(v);
            }
        }
    }

    /**
     * 获取头像地址
     *
     * @param imageID ID
     * @param imageType 头像类型
     * @param imageMD5 md5标识（未使用）
     * @param imageSize tb参数
     * @return 头像地址
     */
    public static String userIconUrl(String imageID, String imageType, String imageMD5, String imageSize) {
        StringBuffer url = new StringBuffer();

        // Example: id "42", type "HEAD", tb "1" and company id 7 give WebUrl +
        // "download/download?id=42&type=HEAD&tb=1&companyId=7".
        url.append(BaseConfig.WebUrl).append("download/download?");
        url.append("id=").append(imageID).append("&");
        url.append("type=").append(imageType).append("&");
        url.append("tb=").append(imageSize);
        // The company id comes from getUser_2() on every call, so both the progress-listener key
        // and the Glide cache key include it.
        url.append("&companyId=").append(BaseApplication.getInstance().getUser_2().getCompId());
        return url.toString();

    }

}
