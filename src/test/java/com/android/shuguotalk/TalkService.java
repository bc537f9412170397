package com.android.shuguotalk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The talk module's NativeService in the tests of the jobs it runs (SOS, location timer, fences,
 * broadcast pop-ups): the login binds it; Robolectric creates no service for a binding, so the
 * service is created from the intent the login bound.
 */
public final class TalkService {

    public static NativeService start() {
        Intent bound = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (i.getComponent() != null && NativeService.class.getName().equals(i.getComponent().getClassName())) {
                bound = i;
            }
        }
        if (bound == null) {
            throw new AssertionError("the login bound no NativeService");
        }
        return Robolectric.buildService(NativeService.class, bound).create().get();
    }

    /** The view in this tree that shows the text (a row, a radio button, a dialog button). */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The intent of the last activity of this class started since the program's last starts were read, or null. */
    public static Intent started(Class<?> type) {
        Intent found = null;
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }
}
