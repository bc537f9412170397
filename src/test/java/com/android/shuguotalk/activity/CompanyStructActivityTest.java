/*
 * Walks the company structure for user 90003. From the settings screen it opens
 * CompanyStructActivity, taps into the Inspection department, then checks its people and the
 * breadcrumb row above the list. It selects one colleague, which reveals the button bar; the call
 * starts TalkActivity with type 2 and that colleague's user id, and hides the bar again. Tapping
 * the first breadcrumb climbs back to the company level, where only the department is listed.
 */
package com.android.shuguotalk.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The company structure, from the talk settings: departments, their people, a colleague called. */
@RunWith(RobolectricTestRunner.class)
public class CompanyStructActivityTest {

    @Before
    public void setUp() throws Exception {
        TalkStandIn.use();
    }

    @Test
    public void departmentsOpenAndAColleagueIsCalled() throws Exception {
        MainActivity main = TalkStandIn.login("90003", "talk789");
        TalkLists.menu(main, R.id.more_btn, R.id.popup_poc_setting);
        TalkStandIn.next(SettingActivity.class).findViewById(R.id.company_struct).performClick();
        CompanyStructActivity company = TalkStandIn.next(CompanyStructActivity.class);

        // the company of the user's department (1001-1), with its department
        ListView list = TalkLists.list(company, R.id.company_struct_list);
        // The row for 90002 is looked up after the tap, so the department's people are listed
        // before the texts are compared.
        TalkLists.tap(list, "Inspection");
        TalkLists.row(list, "90002");
        // The signed-in user, 90003, is listed as "我" rather than by login, and comes last here.
        assertEquals(Arrays.asList("90001", "90002", "我"), TalkLists.texts(list));
        LinearLayout crumbs = company.findViewById(R.id.top_department_lay);
        // Two crumbs: the company first, then the department entered.
        assertEquals(2, crumbs.getChildCount());
        assertEquals("Inspection", ((TextView) crumbs.getChildAt(1)).getText().toString());
        // The page indicator reads page one of one for the department's three people.
        assertEquals("1/1", ((TextView) company.findViewById(R.id.show_text)).getText().toString());

        TalkLists.tap(list, "90002");
        assertEquals(View.VISIBLE, company.findViewById(R.id.button_content).getVisibility());
        company.findViewById(R.id.button_call).performClick();
        Intent call = org.robolectric.Shadows.shadowOf(company).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), call.getComponent().getClassName());
        // The call carries the chosen person's user id, 1002, not his login 90002.
        assertEquals(2, call.getIntExtra("type", 0));
        assertEquals(Arrays.asList("1002"), call.getStringArrayListExtra("ids"));
        assertEquals(View.GONE, company.findViewById(R.id.button_content).getVisibility());

        // the first crumb goes back up to the company
        crumbs.getChildAt(0).performClick();
        TalkLists.row(list, "Inspection");
        // Going up removes the department crumb, leaving only the company's.
        assertEquals(1, crumbs.getChildCount());
        assertEquals(Arrays.asList("Inspection"), TalkLists.texts(list));
    }
}
