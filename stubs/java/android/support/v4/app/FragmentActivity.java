// Stand-in for the support library's FragmentActivity (android.support.v4.app): a framework
// Activity whose support fragment manager hands on to the framework's own.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManager mFragments;

    public FragmentManager getSupportFragmentManager() {
        if (mFragments == null) {
            mFragments = new FragmentManager(getFragmentManager());
        }
        return mFragments;
    }

    /** Called after the activity and its fragments have resumed. */
    protected void onResumeFragments() {
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeFragments();
    }
}
