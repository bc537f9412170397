// Stand-in for appcompat-v7's AppCompatActivity (android.support.v7.app): a FragmentActivity whose
// support action bar is the framework's, set from a Toolbar with Activity.setActionBar (the theme
// must have no window action bar, as with AppCompat's NoActionBar themes).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar mActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (mActionBar == null || mActionBar.bar != bar) {
            mActionBar = new ActionBar(bar);
        }
        return mActionBar;
    }
}
