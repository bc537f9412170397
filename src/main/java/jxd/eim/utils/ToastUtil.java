package jxd.eim.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new text replaces the one showing.
 */
public class ToastUtil {
    private static Toast toast;

    private static void show(final Context context, final String text, final int duration) {
        // Download callbacks report from their own threads: a toast shows on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The posted re-run passes this check, so the static toast is changed only on the main
            // thread here.
            new Handler(Looper.getMainLooper()).post(() -> show(context, text, duration));
            return;
        }
        // The old toast is cancelled first, so its text goes at once instead of queueing.
        cancelAllToast();
        // The application context is used so the toast holds no activity after it closes.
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
