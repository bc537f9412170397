package jxd.eim.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Offers the back key to the activity's visible fragments that implement
 * BaseFragment.FragmentBackHandler; true when one of them took it.
 */
public class BackHandleHelper {

    public static boolean handleBackPress(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Hidden fragments are skipped. The first handler that returns true ends the loop, so
            // later fragments are not asked.
            if (fragment instanceof BaseFragment.FragmentBackHandler && fragment.isVisible()
                    && ((BaseFragment.FragmentBackHandler) fragment).onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
