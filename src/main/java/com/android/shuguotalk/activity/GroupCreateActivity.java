/*
 * Registers a group observer while the screen lives and sends a create request for a "normal"
 * group that has the typed name and the current uid as owner. The result arrives asynchronously in
 * onGroupCreated. Success shows a toast with the group's name and closes the screen, while failure
 * shows a failure toast and keeps the screen open for another try. Every other group callback is
 * empty.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.IGroupObserver;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.video.data.SGLiveVideo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Creates a normal group with the typed name, owned by the current user; closes when the server
 * has made it.
 */
public class GroupCreateActivity extends BaseActivity {
    private API api;

    /**
     * Only onGroupCreated acts; the remaining callbacks exist because the interface requires them.
     */
    private final IGroupObserver groupObserver = new IGroupObserver() {
        @Override
        public void onGroupCreated(final int state, final SGGroup group, String reqid) {
            // The callback's thread is not assumed to be the UI thread, so the toast and finish
            // are posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Success needs both state 0 and a non-null group, since the group's display
                    // name is used in the toast.
                    if (state == 0 && group != null) {
                        showToast(GroupCreateActivity.this,
                                getString(R.string.result_group_create_success, group.getDisplayName()), 0);
                        finish();
                    } else {
                        // The screen stays open, so the user can edit the name and save again.
                        showToast(GroupCreateActivity.this, getString(R.string.tip_option_failed), 0);
                    }
                }
            });
        }

        @Override
        public void onGroupsUpdateEvent(int state, Collection<SGGroup> groups, String reqid) {
        }

        @Override
        public void onGroupDeleted(int state, SGGroup group, String reqid) {
        }

        @Override
        public void onMemberAdded(int state, String groupid, Collection<SGGroupMember> contacts, String reqid) {
        }

        @Override
        public void onMemberNameChanged(int state, String groupid, String memberId, String name) {
        }

        @Override
        public void onMemberDeleted(int state, String groupid, Collection<SGGroupMember> contacts, String reqid) {
        }

        @Override
        public void onGroupSearchResult(int state, List<SGGroup> groups, String reqid) {
        }

        @Override
        public void onMemberLevelChange(int state, String groupId, String memberId, String manageLevel) {
        }

        @Override
        public void onGroupExited(int state, SGGroup group, String reqid) {
        }

        @Override
        public void onMemberGeted(int state, String requestId, String result) {
        }

        @Override
        public void onGroupMemberGetedByPage(int state, Collection<SGGroupMember> groupMember, int[] manageInfo, String groupId) {
        }

        @Override
        public void onLiveVideoList(int state, ArrayList<SGLiveVideo> list) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_group_create);
        api = TalkEnvironment.getInstance().getApi();
        // Registered here and unregistered in onDestroy, so results stop arriving once the screen
        // is gone.
        api.registerObserver(groupObserver);
        final EditText name = (EditText) findViewById(R.id.group_name);
        ((Button) findViewById(R.id.btn_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String groupName = name.getText().toString().trim();
                // A name that is empty after trimming sends no request.
                if (groupName.isEmpty()) {
                    return;
                }
                SGGroup group = new SGGroup();
                group.setDisplayName(groupName);
                group.setType("normal");
                group.setOwner(api.getCurrentUid());
                // The screen stays open until onGroupCreated reports a result.
                api.createGroup(group);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no result is delivered to a destroyed screen.
        api.unregisterObserver(groupObserver);
        super.onDestroy();
    }
}
