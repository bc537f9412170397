package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.android.shuguotalk.R;
import com.android.shuguotalk.fragment.SessionListFragment;
import com.android.shuguotalk.manager.ActivityStack;

/**
 * Shown over the lock screen when the screen goes off: the session list, so the user can talk
 * without unlocking.
 */
public class SGKeyguardActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the content is shown, so the window appears over the lock screen and turns
        // the display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_keyguard);
        // Added only on first creation. After a recreation the fragment manager restores the list
        // itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new SessionListFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Takes this screen out of the app's activity stack.
        ActivityStack.remove(this);
    }
}
