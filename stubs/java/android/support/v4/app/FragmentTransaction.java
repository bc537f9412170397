// Stand-in for the support library's FragmentTransaction (android.support.v4.app): hands on to a
// framework android.app.FragmentTransaction over the support fragments' Hosts.
package android.support.v4.app;

/**
 * Offers only add, replace, remove, hide, show and the two commits; the support library's class
 * also has attach, detach, addToBackStack and commitNow.
 */
public class FragmentTransaction {
    final android.app.FragmentTransaction ft;

    FragmentTransaction(android.app.FragmentTransaction ft) {
        this.ft = ft;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        ft.add(containerViewId, fragment.host());
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        ft.add(containerViewId, fragment.host(), tag);
        return this;
    }

    /** A fragment without a view (Glide's request-manager fragment). */
    public FragmentTransaction add(Fragment fragment, String tag) {
        ft.add(fragment.host(), tag);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        ft.replace(containerViewId, fragment.host());
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        ft.replace(containerViewId, fragment.host(), tag);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ft.remove(fragment.host());
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        ft.hide(fragment.host());
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        ft.show(fragment.host());
        return this;
    }

    public int commit() {
        return ft.commit();
    }

    public int commitAllowingStateLoss() {
        return ft.commitAllowingStateLoss();
    }
}
