package com.android.shuguotalk.sort;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.android.shuguotalk_lib.user.SGUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Users sort online first, then by the pinyin of their name; a character without a reading ('#')
 * is kept as is and sorts before the letters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserComparatorTest {

    private static SGUser user(String name, String presence) {
        SGUser u = new SGUser();
        u.setRname(name);
        u.setPresence(presence);
        return u;
    }

    @Test
    public void onlineFirstThenPinyinWithNonLettersFirst() {
        // "#3" has a null presence and sorts with the offline users.
        List<SGUser> users = new ArrayList<SGUser>(Arrays.asList(
                user("张三", "offline"), user("王五", "online"), user("#3", null), user("李四", "online")));
        Collections.sort(users, new UserComparator());
        List<String> names = new ArrayList<String>();
        for (SGUser u : users) {
            names.add(u.getRname());
        }
        // Online users by pinyin (li before wang), then "#3" before zhang.
        assertEquals(Arrays.asList("李四", "王五", "#3", "张三"), names);
    }
}
