package jxd.eim.view.ptrtorefresh;

import android.view.View;

/**
 * The usual pull rule: the content is at its top.
 */
public class PtrDefaultHandler {

    public static boolean checkContentCanBePulledDown(View content) {
        // -1 asks about scrolling up. When the content cannot scroll up, it is at its top.
        return content != null && !content.canScrollVertically(-1);
    }
}
