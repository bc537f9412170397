package jxd.eim.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new text replaces the one showing.
 */
public class ToastUtil {
    private static Toast toast;

    private static void show(Context context, String text, int duration) {
        cancelAllToast();
        toast = Toast.makeText(context.getApplicationContext(), text, duration);
        toast.show();
    }

    public static void showShortToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void cancelAllToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
