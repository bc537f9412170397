/*
 * Intent subclass made Serializable so an Intent can be stored with Bundle.putSerializable.
 * BaseFragmentActivity wraps mIntent in one when saving state and casts it back when restoring.
 */
package jxd.eim.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.Serializable;

public class BaseIntent extends Intent implements Serializable {
    private static final long serialVersionUID = 1L;

    public BaseIntent() {
        super();
    }

    public BaseIntent(Context context, Class<?> cls) {
        super(context, cls);
    }

    /**
     * Copy constructor used when saving an existing Intent.
     */
    public BaseIntent(Intent o) {
        super(o);
    }

    public BaseIntent(String action) {
        super(action);
    }

    public BaseIntent(String action, Uri uri) {
        super(action, uri);
    }

    public BaseIntent(String action, Uri uri, Context packageContext,
                      Class<?> cls) {
        super(action, uri, packageContext, cls);
    }

}
