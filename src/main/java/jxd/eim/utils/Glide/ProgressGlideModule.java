package jxd.eim.utils.Glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * Glide loads images through OkHttp with ProgressInterceptor, so GlideUtil's progress listeners
 * hear each download. Named in the manifest's meta-data (value GlideModule).
 */
public class ProgressGlideModule implements GlideModule {
    /**
     * Glide's default options are left unchanged.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Every Glide network load goes through this client, so each passes ProgressInterceptor.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ProgressInterceptor()).build();
        // This replaces Glide's default loader for GlideUrl with OkHttp.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }
}
