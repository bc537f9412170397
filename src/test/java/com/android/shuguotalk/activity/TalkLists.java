package com.android.shuguotalk.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.view.refresh.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the talk screens' lists as the user reads them: a row's text is its title (R.id.title),
 * or the row itself where it is one text (departments, search hits).
 */
final class TalkLists {
    /**
     * Static helpers only; never instantiated.
     */
    private TalkLists() {
    }

    static ListView list(android.app.Activity screen, int id) {
        return list(screen.getWindow().getDecorView(), id);
    }

    /** Taps a title button of the main screen (the "+" or "more") and the item of the menu it opens. */
    static void menu(MainActivity main, int button, int item) {
        // The menu is a PopupWindow, so its item is found in the latest popup's content, not in
        // the activity.
        main.findViewById(button).performClick();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(item).performClick();
    }

    static ListView list(View page, int id) {
        View v = page.findViewById(id);
        // A pull-to-refresh list wraps a ListView; rows live in the inner one, so it is unwrapped.
        return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getListView() : (ListView) v;
    }

    static String text(View row) {
        // A row that is itself a TextView is its own text; otherwise its title, then
        // android.R.id.text1.
        TextView t = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.title);
        if (t == null) {
            t = (TextView) row.findViewById(android.R.id.text1);
        }
        // Null for a row with neither, so callers can compare without a check.
        return t == null ? null : t.getText().toString();
    }

    /**
     * Only rows that currently exist as children are listed, not every adapter item.
     */
    static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i)));
        }
        return texts;
    }

    /** Waits until the list shows a row with this text and returns it. */
    static View row(ListView list, String text) throws InterruptedException {
        TalkStandIn.await(() -> texts(list).contains(text));
        // The index in texts is the child index, so it maps straight to getChildAt.
        return list.getChildAt(texts(list).indexOf(text));
    }

    /** Taps the row with this text, as a finger on the list does. */
    static void tap(ListView list, String text) throws InterruptedException {
        View row = row(list, text);
        // Child index and adapter position differ once the list has headers or is scrolled, so the
        // position is looked up from the view.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The group list's row of this group, its photo tapped: the group's detail (its controller, to leave it). */
    static ActivityController<GroupDetailActivity> groupDetail(MainActivity main, String group) throws InterruptedException {
        row(list(main, R.id.group_list), group).findViewById(R.id.photo_icon).performClick();
        // The detail is built from the intent the photo tap started, since Robolectric only
        // records it. The controller is returned so callers can finish it.
        return Robolectric.buildActivity(GroupDetailActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
    }

    /** A group's members, from its detail. */
    static GroupMemberListActivity members(MainActivity main, String group) throws InterruptedException {
        groupDetail(main, group).get().findViewById(R.id.group_member).performClick();
        return TalkStandIn.next(GroupMemberListActivity.class);
    }
}
