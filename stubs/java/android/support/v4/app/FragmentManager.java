// Stand-in for the support library's FragmentManager (android.support.v4.app): hands on to the
// framework's android.app.FragmentManager, which manages the support fragments' Hosts.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    final android.app.FragmentManager fm;

    FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fm.beginTransaction());
    }

    public boolean executePendingTransactions() {
        return fm.executePendingTransactions();
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.of(fm.findFragmentByTag(tag));
    }

    public Fragment findFragmentById(int id) {
        return Fragment.of(fm.findFragmentById(id));
    }

    /** The support fragments now added to this manager, in the order they were added. */
    public List<Fragment> getFragments() {
        List<Fragment> list = new ArrayList<>();
        for (android.app.Fragment f : fm.getFragments()) {
            Fragment s = Fragment.of(f);
            if (s != null) {
                list.add(s);
            }
        }
        return list;
    }
}
