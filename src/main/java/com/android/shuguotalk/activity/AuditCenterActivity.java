/*
 * Lists join requests (group or friend) from the API, oldest first, and lets the user accept,
 * reject or bulk-delete them. onCreate registers an IAuditObserver and loads data. API callbacks
 * then reload the list or show a toast. A delete-mode flag, toggled by a title-bar icon, changes
 * how list rows behave. In delete mode a tap toggles a row's id in the shared selected list.
 * Outside delete mode the row's accept and reject buttons send the decision to the API. onDestroy
 * unregisters the observer and then asks the API to update read state.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.view.RoundImageView;
import com.android.shuguotalk.view.ScrollForeverTextView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.audit.AuditMessage;
import com.android.shuguotalk_lib.audit.IAuditObserver;
import com.android.shuguotalk_lib.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AuditCenterActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = "AuditCenterActivity";

    private ListView auditList;
    private AuditAdapter mAdapter;
    private ImageView deleteIcon;

    private LinearLayout deleteLay;

    private Button deleteBtn;

    private Button selectAllBtn;

    /**
     * When true, rows select for deletion and their accept/reject buttons are disabled; the delete
     * bar is shown only in this mode.
     */
    private boolean isDeleteMode = false;
    /**
     * Sorted copy of the API's messages, rebuilt by loadData; the adapter reads from it.
     */
    private List<AuditMessage> auditMessages = new ArrayList<AuditMessage>();

    /**
     * Message ids chosen for deletion; ids are compared with contains, so each id is held at most
     * once.
     */
    private List<String> selected = new ArrayList<String>();

    private API api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_audit_center);
        setTitleStr(getString(R.string.title_audit_activity));
        setupView();

        api = TalkEnvironment.getInstance().getApi();
        api.registerObserver(observer);
        loadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    IAuditObserver observer = new IAuditObserver() {

        @Override
        public void onAuditMesaageStateChange(int state, AuditMessage msg, String info) {
            // State 0 redraws the list, 2 shows the API's info text, 3 a data error, and any other
            // value a network error.
            switch (state) {
                case 0:
                    refreshFromHandle();
                    break;
                case 2:
                    showToast(info);
                    break;
                case 3:
                    showToast(getString(R.string.toast_data_error));
                    break;
                default:
                    showToast(getString(R.string.toast_network_unreachable));
                    break;
            }
        }


        @Override
        public void onAuditMesaageReadStateChange(AuditMessage msg) {
            refreshFromHandle();
        }

        @Override
        public void onAuditMesaageDataChange() {
            MLog.i(TAG, "onAuditMesaageDataChange");
            // Data changes rebuild the whole list from the API rather than patching auditMessages.
            loadData();
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void refreshView() {
        // Used as the refresh hook: it updates the adapter and the empty-state view together.
        notifyDateSetChange();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer is removed before updateReadState, so callbacks that call results in are
        // not delivered to this closed screen.
        api.unregisterObserver(observer);
        api.updateReadState();
    }

    private void loadData() {
        // Cleared first so a reload never duplicates entries; a null collection from the API
        // leaves the list empty.
        auditMessages.clear();
        Collection<AuditMessage> messages = api.getAllAuditMessage();
        if (messages != null)
            auditMessages.addAll(messages);
        Collections.sort(auditMessages, new Comparator<AuditMessage>() {
            @Override
            public int compare(AuditMessage lhs, AuditMessage rhs) {
                // Sorts by creation time, oldest first, without casting the long difference to
                // int. Example: lhs 100, rhs 200 gives delta -100 and returns -1, so lhs comes
                // first; equal times return 0.
                long delta = lhs.getCreateTime() - rhs.getCreateTime();
                boolean lLarger = delta <= 0;
                return lLarger ? (delta == 0 ? 0 : -1) : 1;
            }
        });
        MLog.i(TAG, "loadData::" + auditMessages.size());
        refreshFromHandle();
    }

    private void notifyDateSetChange() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        MLog.i(TAG, "notifyDateSetChange" + auditMessages.size());
        // An empty list swaps in the no-data view; any entry hides it.
        if (auditMessages.size() <= 0)
            showNoDate();
        else
            hideNoDate();
    }

    private void setupView() {
        auditList = (ListView) findViewById(R.id.audit_list);
        deleteLay = (LinearLayout) findViewById(R.id.delete_lay);
        deleteBtn = (Button) findViewById(R.id.delete_btn);
        deleteBtn.setOnClickListener(this);
        selectAllBtn = (Button) findViewById(R.id.choose_all_btn);
        selectAllBtn.setOnClickListener(this);
        mAdapter = new AuditAdapter();
        auditList.setAdapter(mAdapter);
        deleteIcon = new ImageView(this);
        deleteIcon.setImageResource(android.R.drawable.ic_menu_delete);
        deleteIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Leaving delete mode drops the selection, so reentering starts with nothing
                // chosen; either way the list redraws so rows switch behaviour.
                if (isDeleteMode) {
                    selected.clear();
                    isDeleteMode = false;
                    deleteLay.setVisibility(View.GONE);
                } else {
                    deleteLay.setVisibility(View.VISIBLE);
                    isDeleteMode = true;
                }
                notifyDateSetChange();

            }
        });

        // The delete icon sits in the title bar and is the only control that enters or leaves
        // delete mode.
        addRightSideView(deleteIcon);
    }

    private void updateBtnLay() {
        // Example: with 5 messages and 2 chosen, the delete button reads the delete label plus
        // "(2)" and the other button offers "check all"; with all 5 chosen it offers "uncheck
        // all".
        int cnt = selected.size();
        if (cnt <= 0) {
            deleteBtn.setText(getString(R.string.str_delete));
            selectAllBtn.setText(R.string.str_check_all);
        } else {
            deleteBtn.setText(getString(R.string.str_delete) + "(" + cnt + ")");
            if (cnt != auditMessages.size()) {
                selectAllBtn.setText(R.string.str_check_all);
            } else {
                selectAllBtn.setText(R.string.str_uncheck_all);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Sends the chosen ids for deletion, then clears the selection and leaves delete mode;
        // this branch does not redraw the list itself.
        if (v.getId() == R.id.delete_btn) {
            api.deleteAuditMessages(selected);
            selected.clear();
            isDeleteMode = false;
            deleteLay.setVisibility(View.GONE);
        } else if (v.getId() == R.id.choose_all_btn) {
            // Decided by count: with 3 messages and 1 chosen, the other 2 ids are added; with all
            // 3 chosen, the selection is cleared.
            if (selected.size() != auditMessages.size()) {
                for (AuditMessage msg : auditMessages) {
                    String id = msg.getAuditMessageId();
                    MLog.i(TAG, "add all:" + id);
                    if (!selected.contains(id)) {
                        MLog.i(TAG, "add");
                        selected.add(id);
                    }
                }
            } else {
                selected.clear();
            }
            updateBtnLay();
            // 刷新列表中选择状态
            notifyDateSetChange();
        }
    }

    class AuditAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return auditMessages.size();
        }

        @Override
        public AuditMessage getItem(int position) {
            return auditMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids change whenever loadData re-sorts or the list
            // shrinks.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AuditViewHolder holder = null;
            // Rows are recycled through the view-holder tag, so every branch below resets
            // visibility, background and listeners left over from the row's earlier message.
            if (convertView != null) {
                holder = (AuditViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(AuditCenterActivity.this).inflate(
                        R.layout.listitem_audit_message, null);
                holder = new AuditViewHolder(convertView);
                convertView.setTag(holder);
            }
            final AuditMessage msg = getItem(position);
            if (msg != null) {
                final String id = msg.getAuditMessageId();
                holder.time.setText(TimeUtils.formatDate(msg.getCreateTime()));
                // Any type other than "group_apply" is shown as a friend application.
                holder.type.setText(msg.getType().equals("group_apply") ? R.string.str_group_apply
                        : R.string.str_friend_apply);
                // A read state of 0 marks the message as unread and shows the badge.
                holder.newFlag.setVisibility(msg.getReadState() != 0 ? View.INVISIBLE : View.VISIBLE);
                holder.icon.setImageUrl(AuditCenterActivity.this, msg.getUserIcon(), R.mipmap.default_icon_user);
                holder.title.setText(msg.getUserNickname());
                // A non-zero state is a decided request: 1 shows accepted, any other value
                // rejected, and the buttons are hidden.
                if (msg.getState() != 0) {
                    holder.btnLay.setVisibility(View.GONE);
                    holder.state.setVisibility(View.VISIBLE);
                    holder.state.setText(1 == msg.getState() ? R.string.str_result_accept
                            : R.string.str_result_reject);
                } else {
                    holder.state.setVisibility(View.INVISIBLE);
                    holder.btnLay.setVisibility(View.VISIBLE);
                }
                holder.message.setText(msg.getAuditMessage());
                // The buttons carry the message id as a tag so the shared onBtnClick listener can
                // tell which request to answer.
                holder.btnAccept.setTag(msg.getAuditMessageId());
                holder.btnReject.setTag(msg.getAuditMessageId());
                if (!isDeleteMode) {
                    holder.auditContentLay.setBackgroundResource(R.drawable.setting_item_background);
                    holder.btnAccept.setOnClickListener(onBtnClick);
                    holder.btnReject.setOnClickListener(onBtnClick);
                    // The row listener is removed so a recycled row from delete mode stops
                    // toggling selection.
                    holder.auditContentLay.setOnClickListener(null);

                } else {
                    holder.btnAccept.setOnClickListener(null);
                    holder.btnReject.setOnClickListener(null);
                    // The id is captured per row, and the background is changed on the tapped view
                    // directly, without a full list refresh.
                    holder.auditContentLay.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!selected.contains(id)) {
                                selected.add(id);
                                v.setBackgroundResource(R.drawable.setting_item_view_background_pressed);
                            } else {
                                selected.remove(id);
                                v.setBackgroundResource(R.drawable.setting_item_background);
                            }
                            updateBtnLay();
                        }
                    });
                    // The stored selection decides the pressed look, so recycled rows and scrolled
                    // rows show the right state.
                    if (!selected.contains(id))
                        holder.auditContentLay.setBackgroundResource(R.drawable.setting_item_background);
                    else
                        holder.auditContentLay.setBackgroundResource(R.drawable.setting_item_view_background_pressed);
                }

            }

            return convertView;
        }

        /**
         * One listener shared by every row; the view id picks accept or reject and the tag gives
         * the message id.
         */
        OnClickListener onBtnClick = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_accept) {
                    String id = (String) v.getTag();
                    api.acceptApply(id);
                } else if (v.getId() == R.id.btn_reject) {
                    String id = (String) v.getTag();
                    api.rejectApply(id);
                }
            }

        };

    }

    /**
     * Caches each row's child views once at inflation, so getView avoids repeated findViewById
     * calls on recycled rows.
     */
    class AuditViewHolder {
        TextView time;
        LinearLayout auditContentLay;
        TextView type;
        ImageView newFlag;
        RoundImageView icon;
        ScrollForeverTextView title;
        TextView state;
        TextView message;
        LinearLayout btnLay;
        TextView btnAccept;
        TextView btnReject;

        public AuditViewHolder(View convertView) {
            time = (TextView) convertView.findViewById(R.id.create_time);
            auditContentLay = (LinearLayout) convertView.findViewById(R.id.audit_content_lay);
            type = (TextView) convertView.findViewById(R.id.audit_type);
            newFlag = (ImageView) convertView.findViewById(R.id.new_flag);
            icon = (RoundImageView) convertView.findViewById(R.id.user_icon);
            title = (ScrollForeverTextView) convertView.findViewById(R.id.title);
            state = (TextView) convertView.findViewById(R.id.state);
            message = (TextView) convertView.findViewById(R.id.message);
            btnLay = (LinearLayout) convertView.findViewById(R.id.btn_lay);
            btnAccept = (TextView) convertView.findViewById(R.id.btn_accept);
            btnReject = (TextView) convertView.findViewById(R.id.btn_reject);
        }
    }
}
