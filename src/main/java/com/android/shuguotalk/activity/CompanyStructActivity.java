/*
 * Browses a company's department tree one level at a time, listing the child departments of the
 * current node followed by one page of its members. A breadcrumb row leads back up the tree, and
 * previous/next buttons page through the members. Each request goes through the API's
 * getDeparmentChildById, and the reply arrives asynchronously in the registered IUserObserver. The
 * observer parses the JSON into ListItemBean rows and hands them to setListData, which passes them
 * on to the inherited refreshFromHandle. Tapping a department row opens that department. Tapping a
 * member toggles it in mSelectedUsers, which drives the selection strip and the call, message,
 * phone and cancel buttons.
 */
package com.android.shuguotalk.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.view.ItemViewHolder;
import com.android.shuguotalk.view.ScrollForeverTextView;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.user.IUserObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyStructActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "CompanyStructActivity";

    /**
     * Breadcrumb text colour, read in onCreate before any TitleText is built, because the
     * TitleText constructor applies it.
     */
    private int                title_text_unselected_color;
    /**
     * Right-hand arrow on each breadcrumb. Its bounds are set in onCreate because
     * setCompoundDrawables draws with whatever bounds the drawable already has.
     */
    private Drawable           titleRightArrow;
    private LinearLayout       top_department_lay;
    private String             currentDepartmentTitle = "";
    /**
     * Defaults to "1" when the account has no department. initData replaces it, and so does every
     * reply that reaches parseData.
     */
    private String             currentDeparmentId     = "1";
    /**
     * currentPage and totalPage come from the "members" block of the last parsed reply and drive
     * the paging buttons.
     */
    private int                currentPage            = 1;
    private int                totalPage              = 1;
    /**
     * The adapter reads this field directly, so replacing the whole list in setListData is enough
     * for the next notifyDataSetChanged to show the new rows.
     */
    private List<ListItemBean> listData               = new ArrayList<ListItemBean>();
    private ListView           company_struct_list;
    private MemberAdapter      mAdapter;
    private API                api;

    private LinearLayout       top_selector_lay;
    private LinearLayout       button_content;
    private LinearLayout       bottom_page_lay;
    private HorizontalScrollView top_scroll_lay_selector;
    private Button             button_call, button_message, button_phone_call, button_cancel;

    private Button             pre_page;
    private TextView           show_text;
    private Button             next_page;

    /**
     * Keyed by member id, so a second tap on the same member removes it. HashMap gives no
     * iteration order, so the selection text may list names in any order.
     */
    private Map<String, ListItemBean> mSelectedUsers = new HashMap<String, ListItemBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideNoDate();
        setViewContent(R.layout.activity_company_struct);
        title_text_unselected_color = getResources().getColor(R.color.text_enable_color);
        titleRightArrow = this.getResources().getDrawable(R.drawable.contact_detail);
        titleRightArrow.setBounds(0, 0, titleRightArrow.getIntrinsicWidth(), titleRightArrow
                .getIntrinsicHeight());

        setTitleStr(getString(R.string.str_company_struct));
        setupView();
        initData();
        // api must be set before the first request and before any adapter getView call, because
        // getView reads api.getCurrentUid().
        api = TalkEnvironment.getInstance().getApi();
        // The observer is registered before the first request is sent, so the reply has a listener
        // when it arrives.
        api.registerObserver(userObserver);
        getDataByDepartmentId(currentDeparmentId, currentPage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the observer so replies stop reaching this destroyed activity.
        api.unregisterObserver(userObserver);
    }

    private void setupView() {
        top_department_lay = (LinearLayout) findViewById(R.id.top_department_lay);
        top_selector_lay = (LinearLayout) findViewById(R.id.top_selector_lay);
        button_content = (LinearLayout) findViewById(R.id.button_content);
        bottom_page_lay = (LinearLayout) findViewById(R.id.bottom_page_lay);
        top_scroll_lay_selector = (HorizontalScrollView) findViewById(R.id.top_scroll_lay_selector);
        button_call = (Button) findViewById(R.id.button_call);
        button_call.setOnClickListener(this);
        button_message = (Button) findViewById(R.id.button_message);
        button_message.setOnClickListener(this);
        button_phone_call = (Button) findViewById(R.id.button_phone_call);
        button_phone_call.setOnClickListener(this);
        button_cancel = (Button) findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(this);
        pre_page = (Button) findViewById(R.id.pre_page);
        next_page = (Button) findViewById(R.id.next_page);
        show_text = (TextView) findViewById(R.id.show_text);

        company_struct_list = (ListView) findViewById(R.id.company_struct_list);
        company_struct_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ListItemBean bean = mAdapter.getItem(position);
                if (bean != null) {
                    // Member rows toggle their selection. Department rows navigate into that
                    // department.
                    if (!bean.idDepartment) {
                        // toggle the selection of this user
                        if (!mSelectedUsers.containsKey(bean.id)) {
                            mSelectedUsers.put(bean.id, bean);
                        } else {
                            mSelectedUsers.remove(bean.id);
                        }

                        onSelectedUserChange();
                    } else {
                        // Entering a department always starts at member page 1.
                        getDataByDepartmentId(bean.id, 1);
                    }
                }
            }
        });
    }

    private void onSelectedUserChange() {
        // With nothing selected, both the selection strip and the action buttons are hidden.
        if (mSelectedUsers.size() <= 0) {
            button_content.setVisibility(View.GONE);
            top_scroll_lay_selector.setVisibility(View.GONE);
        } else {
            top_scroll_lay_selector.setVisibility(View.VISIBLE);
            button_content.setVisibility(View.VISIBLE);
            // Message and phone-call act on one member only, so they are shown only when exactly
            // one member is selected. Group call stays visible for any count.
            if (mSelectedUsers.size() <= 1) {
                button_message.setVisibility(View.VISIBLE);
                button_phone_call.setVisibility(View.VISIBLE);
            } else {
                button_message.setVisibility(View.GONE);
                button_phone_call.setVisibility(View.GONE);
            }

            // The strip is rebuilt on every change as a single TextView, so no stale entries are
            // left.
            top_selector_lay.removeAllViews();

            TextView textView = new TextView(this);
            textView.setTextColor(getResources().getColor(R.color.text_enable_color));
            top_selector_lay.addView(textView);

            // The map's values print through ListItemBean.toString, which returns the title.
            // Selecting Ann and Bob, for example, gives "[Ann, Bob]" inside the str_selected
            // format.
            textView.setText(getString(R.string.str_selected, mSelectedUsers.values().toString()));
        }

        // Also refreshes the list so each row's checkbox matches the new selection.
        refreshView();
    }

    private void initData() {
        String department = TalkEnvironment.getInstance().getAccount().getDepartmentId();
        if (!TextUtils.isEmpty(department)) {
            // the first segment of the department id is the company id
            currentDeparmentId = department.split("-")[0];
        }
        MLog.i(TAG, "companyId =" + currentDeparmentId);
    }

    private void getDataByDepartmentId(String deparmentId, int pageId) {
        showProgressDialog(R.string.tip_handleing_request);
        api.getDeparmentChildById(deparmentId, String.valueOf(pageId));
    }

    /**
     * Expects an object with department_id, title, a child array of departments, and a members
     * object with nowPage, totalPages and a data array. Departments are added before members, so
     * they always head the list. A missing key throws JSONException, which is logged. Fields
     * assigned before the failing key keep their new values, and the list is not replaced.
     */
    private void parseData(String companyStructInfo) {
        try {
            JSONObject object = new JSONObject(companyStructInfo);
            currentDeparmentId = object.getString("department_id");
            currentDepartmentTitle = object.getString("title");

            JSONArray child = object.getJSONArray("child");
            List<ListItemBean> dataList = new ArrayList();
            for (int i = 0; i < child.length(); i++) {
                JSONObject obj = child.getJSONObject(i);
                ListItemBean bean = new ListItemBean(true);
                bean.id = obj.getString("department_id");
                bean.title = obj.getString("title");
                // For departments, attach holds display_order. For members, it holds the phone
                // number used by the phone-call button.
                bean.attach = obj.getString("display_order");
                dataList.add(bean);
            }

            JSONObject members = object.getJSONObject("members");
            // Paging state is taken from the server's reply, not from the page number that was
            // requested.
            currentPage = members.getInt("nowPage");
            totalPage = members.getInt("totalPages");
            JSONArray memberList = members.getJSONArray("data");
            for (int i = 0; i < memberList.length(); i++) {
                JSONObject obj = memberList.getJSONObject(i);
                ListItemBean bean = new ListItemBean(false);
                bean.id = obj.getString("memberid");
                bean.title = obj.getString("memberuname");
                bean.attach = obj.getString("memberphone");
                bean.presence = obj.getString("presence");
                bean.logo = obj.getString("logo");
                dataList.add(bean);
            }

            setListData(dataList);
        } catch (Exception e) {
            MLog.e(TAG, "parseData error:" + companyStructInfo);
            e.printStackTrace();
        }

    }

    private void setListData(List<ListItemBean> listData) {
        this.listData = listData;
        refreshFromHandle();
    }

    private void addTitleText(String text, String departmentId) {
        // refreshView runs after every reply and every selection change. Without this check, the
        // current department would be appended again each time. A crumb is skipped only when it
        // matches the last one, so revisiting an ancestor further back does add a new crumb.
        if (top_department_lay.getChildCount() > 0) {
            TitleText lastTitle = (TitleText) top_department_lay.getChildAt(top_department_lay
                    .getChildCount() - 1);
            if (lastTitle.code.equals(departmentId)) {
                return;
            }
        }
        TitleText title = new TitleText(this);
        title.setText(text);
        title.setCode(departmentId);
        // The crumb's position is its index in the layout at the moment it is added. The click
        // handler uses it to cut off every crumb after this one.
        title.setPosition(top_department_lay.getChildCount());

        top_department_lay.addView(title);
    }

    /**
     * One row of the list, either a department or a member, depending on idDepartment. Equality
     * and hash use only the row type and id, so id must be non-null before either is called.
     */
    class ListItemBean {
        String  presence;
        String  id;
        String  title;
        String  attach;
        String logo;

        public ListItemBean(boolean department) {
            idDepartment = department;
        }

        boolean   idDepartment = false;

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ListItemBean that = (ListItemBean) o;

            if (idDepartment != that.idDepartment)
                return false;
            return id.equals(that.id);
        }

        @Override
        public int hashCode() {
            int result = idDepartment ? 1 : 0;
            result = 31 * result + id.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * A breadcrumb button that carries its department id and its index in the breadcrumb row.
     */
    class TitleText extends Button {
        private String code;
        private int    position;
        private String text;

        public TitleText(Context context) {
            super(context);
            setBackgroundResource(R.drawable.setting_item_view_background);
            this.setTextColor(title_text_unselected_color);
            setFocusable(true);
            setCompoundDrawables(null, null, titleRightArrow, null);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    TitleText t = (TitleText) view;
                    // Clicking the crumb of the department already shown does nothing.
                    if (!t.getCode().equals(currentDeparmentId)) {
                        // With crumbs at indexes 0, 1 and 2, clicking index 0 removes 2 views
                        // starting at index 1. The reply then finds its department as the last
                        // crumb and adds nothing.
                        top_department_lay.removeViews(t.position + 1, top_department_lay
                                .getChildCount() - (t.position + 1));
                        getDataByDepartmentId(t.code, 1);
                    }
                }
            });
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
            super.setText(text);
        }
    }

    class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public ListItemBean getItem(int i) {
            return listData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Inflates a fresh view on every call, ignoring convertView, because department rows
            // and member rows use different layouts.
            final ListItemBean bean = getItem(position);
            if (bean != null) {
                if (bean.idDepartment) {
                    convertView = LayoutInflater.from(CompanyStructActivity.this).inflate(
                            R.layout.view_singel_textview, null);
                    ScrollForeverTextView textview = (ScrollForeverTextView) convertView;
                    textview.setText(bean.title);
                } else {
                    convertView = LayoutInflater.from(CompanyStructActivity.this).inflate(
                            R.layout.listitem_group_member, null);
                    ItemViewHolder holder = new ItemViewHolder(convertView);
                    // The signed-in user's row shows the who_me label and no checkbox. The row
                    // click listener does not check for this.
                    if (!bean.id.equals(api.getCurrentUid())) {
                        holder.photoIcon.setImageUrl(CompanyStructActivity.this, bean.logo,
                                R.mipmap.default_icon_user, "online".equalsIgnoreCase(bean.presence));
                        holder.titleView.setText(bean.title);
                        holder.checkBox.setVisibility(View.VISIBLE);
                        // The checkbox only displays state. Taps fall through to the list's item
                        // click, which edits mSelectedUsers.
                        holder.checkBox.setClickable(false);
                        holder.checkBox.setChecked(mSelectedUsers.containsKey(bean.id));
                    } else {
                        holder.titleView.setText(R.string.who_me);
                        holder.checkBox.setVisibility(View.GONE);
                    }
                    holder.summaryView.setText(bean.attach);
                }
            }

            return convertView;
        }
    }

    @Override
    protected void refreshView() {
        if (mAdapter == null) {
            mAdapter = new MemberAdapter();
            company_struct_list.setAdapter(mAdapter);
        }
        mAdapter.notifyDataSetChanged();
        addTitleText(currentDepartmentTitle, currentDeparmentId);
        updateBottomLay();
    }

    /**
     * Page 1 disables previous, and reaching totalPage disables next. On page 2 of 3, both are
     * enabled. A button is disabled by removing its click listener and greying its text.
     */
    private void updateBottomLay() {
        if (this.listData.size() >= 0) {
            bottom_page_lay.setVisibility(View.VISIBLE);
            if (currentPage <= 1) {
                pre_page.setOnClickListener(null);
                pre_page.setTextColor(getResources().getColor(R.color.text_disable_color));
            } else {
                pre_page.setOnClickListener(this);
                pre_page.setTextColor(getResources().getColor(R.color.text_enable_color));
            }

            if (currentPage >= totalPage) {
                next_page.setOnClickListener(null);
                next_page.setTextColor(getResources().getColor(R.color.text_disable_color));
            } else {
                next_page.setOnClickListener(this);
                next_page.setTextColor(getResources().getColor(R.color.text_enable_color));
            }

            // Shows the current and total page through the current_and_total_format string, for
            // example "2" and "3".
            show_text.setText(getString(R.string.current_and_total_format, "" + currentPage,
                    "" + totalPage));
        } else {
            bottom_page_lay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.pre_page) {
            // Requests the neighbouring page of the current department. The page numbers shown
            // update only when the reply is parsed.
            getDataByDepartmentId(currentDeparmentId, currentPage - 1);
        } else if (view.getId() == R.id.next_page) {
            getDataByDepartmentId(currentDeparmentId, currentPage + 1);
        } else if(view.getId() == R.id.button_call) {
            int size = mSelectedUsers.size();
            // Passes every selected member id to the talk screen, then clears the selection.
            Navigator.startTalkActivity(this, 2,
                    new ArrayList<String>(mSelectedUsers.keySet()));

            mSelectedUsers.clear();
            onSelectedUserChange();
        } else if (view.getId() == R.id.button_message) {
            // Acts only when exactly one member is selected, and takes that single key as the chat
            // target.
            if (mSelectedUsers.size() == 1) {
                Navigator.startChatWithUser(this, mSelectedUsers
                        .keySet().iterator().next());
                mSelectedUsers.clear();
                onSelectedUserChange();
            }
        } else if (view.getId() == R.id.button_cancel) {
            mSelectedUsers.clear();
            onSelectedUserChange();
        } else if (view.getId() == R.id.button_phone_call) {
            // Uses the one selected member's attach value, which holds the phone number, for the
            // call confirmation.
            ListItemBean bean = mSelectedUsers.values().iterator().next();
            if (bean != null) {
                AppUtil.confirmCall(this, bean.attach);

                mSelectedUsers.clear();
                onSelectedUserChange();
            }
        }
    }

    /**
     * Every reply first hides the progress dialog. Code 0 is parsed, code 1 shows a
     * network-unreachable toast, and any other code shows the result text itself as the message.
     */
    private IUserObserver userObserver = new IUserObserver() {
                                           @Override
                                           public void onCompanyStructGeted(int code, String result) {
                                               super.onCompanyStructGeted(code, result);
                                               hideProgressDialog(R.string.tip_handleing_request);
                                               if (code == 0) {
                                                   parseData(result);
                                               } else if (1 == code) {
                                                   showToast(getString(R.string.toast_network_unreachable));
                                               } else {
                                                   showToast(result);
                                               }
                                           }
                                       };
}
