package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TalkStandIn;
import com.android.shuguotalk.account.AccountInfo;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.DefaultGroupServiceImpl;
import com.android.shuguotalk_lib.group.IGroupObserver;
import com.android.shuguotalk_lib.group.SGGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group manager changes a member's name in the group and his manage level, through the talk API, as
 * the server keeps them; where he is no manager the server refuses both. The group service also
 * searches groups and reads one group again.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberChangeTest {

    /** The two requests run side by side: their answers come in either order. */
    private static Set<String> set(String... calls) {
        return set(Arrays.asList(calls));
    }

    private static Set<String> set(List<String> calls) {
        return new HashSet<String>(calls);
    }

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void aManagerChangesMembersElsewhereRefused() throws Exception {
        MainActivity main = TalkStandIn.login("90003", "talk789");
        GroupMemberListActivity members = TalkLists.members(main, "项目组");
        ListView list = TalkLists.list(members, R.id.group_member_list);
        TalkLists.row(list, "赵敏");

        API api = TalkEnvironment.getInstance().getApi();
        // Copy-on-write, because callbacks add entries from other threads while the test thread
        // reads and clears the list.
        List<String> seen = new CopyOnWriteArrayList<String>();
        // A dynamic proxy records each observer callback as its method name plus arguments. One
        // observer thus catches everything the API reports.
        api.registerObserver((IGroupObserver) Proxy.newProxyInstance(IGroupObserver.class.getClassLoader(),
                new Class<?>[] {IGroupObserver.class}, (proxy, method, args) -> {
                    // Object's methods are answered here and not recorded. equals goes by identity
                    // so the proxy can be registered like any observer.
                    if (method.getDeclaringClass() == Object.class) {
                        return "equals".equals(method.getName()) ? proxy == args[0] : System.identityHashCode(proxy);
                    }
                    // Recorded as, for example, onMemberNameChanged[0, 2003, 3103, 阿敏]. The result
                    // code comes first: 0 on success, 2 when refused.
                    seen.add(method.getName() + Arrays.asList(args));
                    return null;
                }));
        api.changeMemberName("2003", "3103", "阿敏");
        api.changeManageLevel("2003", "3101", 1, 0);
        // Both answers must be in before comparing.
        TalkStandIn.await(() -> seen.size() == 2);
        assertEquals(set("onMemberNameChanged[0, 2003, 3103, 阿敏]", "onMemberLevelChange[0, 2003, 3101, 1]"), set(seen));
        // the list sorted again (the invitation opened and cancelled): the renamed member by his new name
        members.findViewById(R.id.invite_member).performClick();
        members.findViewById(R.id.menu_cancel).performClick();
        // Polled until the list has re-sorted, with the renamed member first under his new name.
        TalkStandIn.await(() -> TalkLists.texts(list).equals(Arrays.asList("阿敏", "李娜", "我", "张伟")));
        // as the server keeps them, read again
        api.getGroupMember("2003");
        // getGroupMember also reports through the observer, so a third callback marks its answer.
        TalkStandIn.await(() -> seen.size() == 3);
        // Read from the reloaded group: these are the level and name the server kept.
        assertEquals(1, api.getGroupById("2003").getMember("3101").getManageLevel());
        assertEquals("阿敏", api.getGroupById("2003").getMember("3103").getBname());

        // no manager of the large group: the server refuses, nothing changes
        seen.clear();
        // The user is no manager of group 2002, so both calls come back with code 2 and the
        // server's message in place of the new value.
        api.changeManageLevel("2002", "3001", 0, 1);
        api.changeMemberName("2002", "3001", "老调");
        TalkStandIn.await(() -> seen.size() == 2);
        assertEquals(set("onMemberLevelChange[2, 2002, 3001, no permission to change this member]",
                "onMemberNameChanged[2, 2002, 3001, no permission to change this member]"), set(seen));

        // groups found by a word of their name; one group read again keeps its members
        seen.clear();
        api.searchGroupFromServer("组");
        TalkStandIn.await(() -> seen.size() == 1);
        // Only the method name is compared exactly, and the results must include 项目组.
        assertEquals("onGroupSearchResult", seen.get(0).substring(0, seen.get(0).indexOf('[')));
        assertEquals(true, seen.get(0).contains("displayName='项目组'"));
        AccountInfo account = TalkEnvironment.getInstance().getAccount();
        Map<String, String> token = new HashMap<String, String>();
        token.put("oauth_token", account.getToken());
        token.put("oauth_token_secret", account.getTokenSecret());
        SGGroup before = api.getGroupById("2003");
        // The service is called directly with the account's OAuth token pair.
        DefaultGroupServiceImpl.getInstance().getGroupFromServer("2003", token);
        // A new SGGroup instance marks the reload, and the renamed member keeps the name the
        // server holds.
        TalkStandIn.await(() -> api.getGroupById("2003") != before);
        assertEquals("阿敏", api.getGroupById("2003").getMember("3103").getBname());
    }
}
