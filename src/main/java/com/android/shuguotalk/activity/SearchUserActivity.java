/*
 * Sends a keyword search to the server and shows the users it returns. The found list and the
 * adapter's rows are filled together in the same order, so a tapped row's position indexes the
 * matching SGUser, whose uid opens the user detail screen. The user observer is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.user.IUserObserver;
import com.android.shuguotalk_lib.user.SGUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches users on the server by a keyword (first page); a hit opens the user's detail.
 */
public class SearchUserActivity extends BaseActivity {
    private API api;
    /**
     * Parallel to the adapter: row i shows found.get(i), and both are cleared and refilled
     * together.
     */
    private final List<SGUser> found = new ArrayList<SGUser>();
    private ArrayAdapter<String> adapter;

    private final IUserObserver userObserver = new IUserObserver() {
        @Override
        public void onSearchUserResult(int actionState, long totalCount, final List<SGUser> users, String msgTip) {
            // Results are applied on the UI thread because the adapter and the list view are
            // touched.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each result replaces the previous one; a null list leaves both the list and
                    // the screen empty.
                    found.clear();
                    adapter.clear();
                    if (users != null) {
                        found.addAll(users);
                        for (SGUser u : users) {
                            // Each row reads as the real name followed by the user name in
                            // brackets, e.g. "Alice (alice01)".
                            adapter.add(u.getRname() + " (" + u.getUname() + ")");
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_search_user);
        api = TalkEnvironment.getInstance().getApi();
        api.registerObserver(userObserver);
        final EditText input = (EditText) findViewById(R.id.search_box_edt);
        ListView list = (ListView) findViewById(R.id.show_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid in found because the adapter rows and found change
                // together on the UI thread.
                Navigator.startUserDetail(SearchUserActivity.this, found.get(position).getuId());
            }
        });
        ((Button) findViewById(R.id.search_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = input.getText().toString().trim();
                // A keyword that is empty after trimming sends no request.
                if (!keyword.isEmpty()) {
                    // Requests page "1" of the results.
                    api.searchUserByString(keyword, "1");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no result reaches the adapter after the screen is
        // gone.
        api.unregisterObserver(userObserver);
        super.onDestroy();
    }
}
