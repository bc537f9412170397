/*
 * Shows the members of one group a page at a time and lets the user pick members to call, message
 * or forward calls for. onCreate reads the group id from the intent, registers mGroupObserver and
 * asks for page 1. The page arrives in onGroupMemberGetedByPage, which replaces mMembers and the
 * page counters and then calls refreshFromHandle. refreshView rebinds the list and the pager bar.
 * The selection lives in selectedUser, keyed by uid, and is kept across page changes until an
 * action button or cancel clears it.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.dialog.CallBackDialog;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.view.ItemViewHolder;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.group.IGroupObserver;
import com.android.shuguotalk_lib.group.SGGroup;
import com.android.shuguotalk_lib.group.SGGroupMember;
import com.android.shuguotalk_lib.video.data.SGLiveVideo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 分页查看群成员
 */
public class GroupMemberByPage extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GroupMemberByPage";
    HorizontalScrollView   top_scroll_lay;
    RelativeLayout         page_options_lay;
    LinearLayout           bottom_page_lay;
    LinearLayout           button_content;
    LinearLayout           top_title_lay;
    Button                 pre_page;
    TextView               show_text;
    Button                 next_page;
    Button                 button_call;
    Button                 button_message;
    Button                 button_callback;
    Button                 button_cancel;
    ListView               company_struct_list;
    private String         groupId;
    private API            api;
    private MemberAdapter  mAdapter;
    /**
     * Starts at 1 for the first request. After that it changes only when a successful response
     * sets it from pageInfos[0].
     */
    private int            mCurrentPage = 1;
    /**
     * This starting value only lasts until the first successful response replaces it with
     * pageInfos[1].
     */
    private int            mTotalPage   = 2;
    /**
     * Holds only the members of the page now shown. Each successful response replaces the whole
     * list, and MemberAdapter reads it directly.
     */
    List<SGGroupMember>    mMembers     = new ArrayList<SGGroupMember>();
    /**
     * Maps uid to display name. Insertion order is kept, so the header lists names in the order
     * they were picked. Entries survive paging, so members chosen on different pages can be acted
     * on together.
     */
    Map<String, String>    selectedUser = new LinkedHashMap<String, String>();

    /**
     * Of all the callbacks, only onGroupMemberGetedByPage does any work. The observer is
     * registered in onCreate once the group is found and unregistered in onDestroy.
     */
    private IGroupObserver mGroupObserver = new IGroupObserver() {
                                              @Override
                                              public void onLiveVideoList(int result, ArrayList<SGLiveVideo> liveList) {
                                              }

                                              @Override
                                              public void onGroupsUpdateEvent(int result, Collection<SGGroup> info, String msg) {
                                              }

                                              @Override
                                              public void onGroupDeleted(int result, SGGroup group, String msg) {
                                              }

                                              @Override
                                              public void onGroupCreated(int result, SGGroup group, String msg) {
                                              }

                                              @Override
                                              public void onMemberGeted(int result, String groupId, String desp) {
                                              }

                                              @Override
                                              public void onMemberAdded(int result, String groupId, Collection<SGGroupMember> members, String msg) {
                                              }

                                              @Override
                                              public void onMemberLevelChange(int result, String uid, String groupId, String level) {
                                              }

                                              @Override
                                              public void onGroupExited(int result, SGGroup group, String msg) {
                                              }

                                              @Override
                                              public void onMemberDeleted(int result, String groupId, Collection<SGGroupMember> members, String msg) {
                                              }

                                              @Override
                                              public void onGroupSearchResult(int result, List<SGGroup> group, String msg) {
                                              }

                                              @Override
                                              public void onMemberNameChanged(int result, String uid, String groupId, String name) {
                                              }

                                              @Override
                                              public void onGroupMemberGetedByPage(int result, Collection<SGGroupMember> members, int[] pageInfos, String msg) {
                                                  MLog.i(TAG, "onGroupMemberGetedByPage result=" + result + ",members=" + members);
                                                  // The dialog is hidden for every result code, which
                                                  // pairs it with the showProgressDialog call in
                                                  // getMemberByPage.
                                                  hideProgressDialog(R.string.wait_str_getting_members);
                                                  // Result 0 is success. Result 1 and result 3 show
                                                  // fixed toasts, and any other code shows the msg
                                                  // that came with the response.
                                                  switch (result) {
                                                      case 0:
                                                          //添加
                                                          mMembers.clear();
                                                          // On success, members must not be null, because
                                                          // addAll on null throws. pageInfos must also hold at
                                                          // least two entries.
                                                          mMembers.addAll(members);
                                                          // For example, a request for page 3 that returns
                                                          // pageInfos {3, 5} leaves mCurrentPage at 3 and
                                                          // mTotalPage at 5. The pager then shows 3 of 5 with
                                                          // both buttons enabled.
                                                          mCurrentPage   = pageInfos[0];
                                                          mTotalPage     = pageInfos[1];
                                                          refreshFromHandle();
                                                          break;
                                                      case 1:
                                                          showToast(getString(R.string.toast_network_unreachable));
                                                          break;
                                                      case 3:
                                                          showToast(getString(R.string.toast_data_error));
                                                          break;
                                                      default:
                                                          showToast(msg);
                                                  }
                                              }
                                          };
    /**
     * Passed as the page size on every request.
     */
    private static final int PAGE_SIZE   = 20;                   // 成员一页展示数量

    /**
     * Only starts an asynchronous request and does not change mCurrentPage. The result comes back
     * through mGroupObserver, which then sets the counters.
     */
    private void getMemberByPage(int page) {
        showProgressDialog(R.string.wait_str_getting_members);
        MLog.i(TAG, "getMemberByPage:" + page);
        api.getGroupMembersByPage(groupId, page, PAGE_SIZE);
    }

    private void initUI() {
        top_scroll_lay     = (HorizontalScrollView) findViewById(R.id.top_scroll_lay);
        page_options_lay   = (RelativeLayout) findViewById(R.id.page_options_lay);
        bottom_page_lay    = (LinearLayout) findViewById(R.id.bottom_page_lay);
        button_content     = (LinearLayout) findViewById(R.id.button_content);
        top_title_lay      = (LinearLayout) findViewById(R.id.top_title_lay);
        pre_page           = (Button) findViewById(R.id.pre_page);
        // updateBottomLay later removes or restores this listener as the page bounds change.
        pre_page.setOnClickListener(this);
        show_text          = (TextView) findViewById(R.id.show_text);
        next_page          = (Button) findViewById(R.id.next_page);
        next_page.setOnClickListener(this);
        button_call        = (Button) findViewById(R.id.button_call);
        button_call.setOnClickListener(this);
        button_message     = (Button) findViewById(R.id.button_message);
        button_message.setOnClickListener(this);
        button_callback    = (Button) findViewById(R.id.button_callback);
        button_callback.setOnClickListener(this);
        button_cancel      = (Button) findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(this);
        
        // Rows are turned on and off by item clicks, not by the row checkboxes, which getView
        // makes non-clickable.
        company_struct_list = (ListView) findViewById(R.id.company_struct_list);
        company_struct_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SGGroupMember member = mAdapter.getItem(position);
                if (member != null) {
                    // The current user's own row has no checkbox and cannot be picked.
                    if (member.getUid().equals(api.getCurrentUid())) {
                        return;
                    }
                    // Clicking a row toggles it: a first click adds the uid and a second click
                    // removes it.
                    if (!selectedUser.containsKey(member.getUid())) {
                        selectedUser.put(member.getUid(), member.getDisplayName());
                    } else {
                        selectedUser.remove(member.getUid());
                    }
                    // This refreshing form rebinds the list, so each row's checkbox follows the
                    // new selection.
                    onSelectedUserChange();
                }
            }
        });
        // Passing false draws the empty header without calling refreshView, so no adapter or pager
        // is built before the first page arrives.
        onSelectedUserChange(false);
    }

    private void onSelectedUserChange() {
        onSelectedUserChange(true);
    }

    /**
     * Rebuilds the header from scratch each time by removing all views and adding a new TextView.
     * With no one picked, the action bar is hidden. With one member, message and callback are
     * shown. With two or more, those two are hidden and call and cancel remain.
     */
    private void onSelectedUserChange(boolean isRefresh) {
        int size = selectedUser.size();
        // 顶部布局 选择了人员
        top_title_lay.removeAllViews();
        TextView cTmepTvw = new TextView(this);
        cTmepTvw.setTextColor(getResources().getColor(R.color.text_enable_color));
        top_title_lay.addView(cTmepTvw);
        if (size <= 0) {
            button_content.setVisibility(View.GONE);
            cTmepTvw.setText(getString(R.string.str_selected, "0"));
        } else {
            button_content.setVisibility(View.VISIBLE);
            if(selectedUser.size() <= 1){
                button_message.setVisibility(View.VISIBLE);
                button_callback.setVisibility(View.VISIBLE);
            }else{
                button_message.setVisibility(View.GONE);
                button_callback.setVisibility(View.GONE);
            }
            // values().toString() lists names in pick order. Picking A and then B fills the format
            // with "[A, B]".
            cTmepTvw.setText(getString(R.string.str_selected, selectedUser.values().toString()));
        }
        // Only the list needs rebinding here, because the header above is already current.
        if (isRefresh) {
            refreshView();
        }
    }

    /**
     * 显示呼转对话框
     * 
     * @param list 选中的用户 uid
     */
    private void showCallBackDialog(Collection<String> list) {
        // The uids are copied into a new list here. The caller clears selectedUser right after
        // this call, which would otherwise empty a live keySet view.
        CallBackDialog callBackDialog = new CallBackDialog(this, new ArrayList<String>(list));
        callBackDialog.initViews();
    }

    /** 更新底部分页栏 */
    private void updateBottomLay() {
        // The pager bar appears only when the current page has at least one member.
        if (mMembers.size() >= 1) {
            bottom_page_lay.setVisibility(View.VISIBLE);

            // At the first page the listener is removed, so pre_page cannot be clicked. onClick
            // relies on this to never ask for a page below 1.
            if (mCurrentPage <= 1) {
                pre_page.setOnClickListener(null);
                pre_page.setTextColor(getResources().getColor(R.color.text_disable_color));
            } else {
                pre_page.setOnClickListener(this);
                pre_page.setTextColor(getResources().getColor(R.color.text_enable_color));
            }

            // On the last page the listener is removed so no request goes past mTotalPage. For
            // example, on page 5 of 5 next is greyed and does nothing.
            if (mCurrentPage >= mTotalPage) {
                next_page.setOnClickListener(null);
                next_page.setTextColor(getResources().getColor(R.color.text_disable_color));
            } else {
                next_page.setOnClickListener(this);
                next_page.setTextColor(getResources().getColor(R.color.text_enable_color));
            }

            show_text.setText(getString(R.string.current_and_total_format, "" + mCurrentPage, "" + mTotalPage));
        } else {
            bottom_page_lay.setVisibility(View.GONE);
        }

        // This depends only on the total page count and not on how many members are listed. With a
        // single page, the options area is hidden.
        page_options_lay.setVisibility(mTotalPage > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads mMembers directly, so any change to that list must be followed by refreshView to call
     * notifyDataSetChanged.
     */
    class MemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMembers.size();
        }

        @Override
        public SGGroupMember getItem(int position) {
            return mMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id because the rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ItemViewHolder holder;
            // Recycled rows reuse the holder stored in their tag. New rows are inflated and tagged
            // once.
            if (convertView != null) {
                holder = (ItemViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(GroupMemberByPage.this).inflate(R.layout.listitem_group_member, null);
                holder = new ItemViewHolder(convertView);

                convertView.setTag(holder);
            }

            SGGroupMember member = getItem(position);
            if (member != null) {
                holder.photoIcon.setImageUrl(GroupMemberByPage.this, member.getPhoto(), R.mipmap.default_icon_user);
                holder.summaryView.setText(member.getUname());
                // The own-user row hides its checkbox. The else branch must set it back to
                // VISIBLE, because a recycled view may come from the own-user row.
                if (member.getUid().equals(api.getCurrentUid())) {
                    holder.titleView.setText(R.string.who_me);
                    holder.checkBox.setVisibility(View.GONE);
                } else {
                    holder.titleView.setText(member.getDisplayName());
                    holder.checkBox.setVisibility(View.VISIBLE);
                    // The checkbox only shows state. Making it non-clickable and disabled lets the
                    // list's item click do the toggling.
                    holder.checkBox.setClickable(false);
                    // The checked state is read from selectedUser, so members picked on another
                    // page show as checked when their page is shown again.
                    holder.checkBox.setChecked(selectedUser.containsKey(member.getUid()));
                    holder.checkBox.setEnabled(false);
                }
            }
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_group_member_by_page);
        // An empty or missing id finishes the activity with no message.
        groupId = getIntent().getStringExtra("groupId");
        if (!TextUtils.isEmpty(groupId)) {
            api = TalkEnvironment.getInstance().getApi();
            // If the group is unknown, a toast is shown and the activity closes before any UI is
            // built or any request is sent.
            SGGroup group = api.getGroupById(groupId);
            if (group != null) {
                // The observer is registered before the first request so that its response has a
                // listener waiting.
                api.registerObserver(mGroupObserver);
                setTitleStr(getString(R.string.title_group_member, group.getDisplayName()));
                initUI();
                getMemberByPage(mCurrentPage);
            } else {
                showToast(getString(R.string.tip_group_not_exist));
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // api 仅在 groupId 有效时才会被赋值
        if (api != null) {
            api.unregisterObserver(mGroupObserver);
        }
    }

    @Override
    protected void refreshView() {
        // The adapter is created lazily on the first call and only notified after that. The
        // ListView therefore gets its adapter once the first page has arrived.
        super.refreshView();
        MLog.i(TAG, "refreshView:" + mAdapter + ",size= " + mMembers.size());
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new MemberAdapter();
            company_struct_list.setAdapter(mAdapter);
        }
        
        // An empty page shows the no-data state. updateBottomLay also hides the pager bar in that
        // case.
        if (mMembers.size() <= 0) {
            showNoDate();
        } else {
            hideNoDate();
        }
        updateBottomLay();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pre_page) {
            // The counter stays as it is while the request is sent. The server's pageInfos then
            // sets it when the page arrives.
            getMemberByPage(mCurrentPage - 1);
        } else if (v.getId() == R.id.next_page) {
            // Like pre_page, this asks for the next page number without changing the counter. The
            // listener is removed at the last page, which keeps the request within mTotalPage.
            getMemberByPage(mCurrentPage + 1);
        } else if (v.getId() == R.id.button_call) {
            selectedUser.size();
                int mode = 2;
                    // Every selected uid is passed in pick order, along with mode 2. The selection
                    // is cleared afterwards, whether or not the member picked was on this page.
                    Navigator.startTalkActivity(GroupMemberByPage.this, mode, new ArrayList<String>(selectedUser.keySet()));
            
            selectedUser.clear();
            onSelectedUserChange();
        } else if (v.getId() == R.id.button_message) {
            // The button is hidden unless exactly one member is picked, and this check also makes
            // sure the single key that is read exists.
            if (selectedUser.size() == 1) {
                Navigator.startChatWithUser(GroupMemberByPage.this, selectedUser.keySet().iterator().next());
                selectedUser.clear();
                onSelectedUserChange();
            }
        } else if (v.getId() == R.id.button_cancel) {
            // Cancel drops the whole selection across all pages and hides the action bar.
            selectedUser.clear();
            onSelectedUserChange();
        } else if (v.getId() == R.id.button_callback) {
            // The dialog gets its own copy of the uids, so the clear that follows does not empty
            // its list.
            showCallBackDialog(selectedUser.keySet());
            selectedUser.clear();
            onSelectedUserChange();
        }
    }

}
