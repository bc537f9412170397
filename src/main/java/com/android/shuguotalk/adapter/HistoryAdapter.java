/*
 * Binds inspection History records to rows showing the point name, the plan name and the formatted
 * history time, and recycles rows through a view holder kept in the tag. When a record has no
 * point name, the row shows the localized NFC label and the record's NFC name instead.
 */
package com.android.shuguotalk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.manager.RouteManager;
import com.android.shuguotalk_lib.utils.TimeUtils;
import com.android.shuguotalk_lib.xunjian.History;

import java.util.List;

/**
 * 巡检历史列表适配器
 */
public class HistoryAdapter extends BaseAdapter {
    private List<History> histories;
    private Context context;
    private RouteManager manager;

    public HistoryAdapter(List<History> list, Context context) {
        this.histories = list;
        this.context = context;
        manager = RouteManager.getInstance();
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView index the list directly and need it
        // non-null.
        return histories == null ? 0 : histories.size();
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class HistoryViewHolder {
        TextView pointNameView;// 巡检点名称
        TextView planNameView;

        /**
         * 巡检时间
         */
        TextView timeView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder viewHolder;
        if (convertView != null) {
            // The holder was attached by the inflate branch below, so a recycled row needs no new
            // lookups.
            viewHolder = (HistoryViewHolder) convertView.getTag();
        } else {
            viewHolder = new HistoryViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.polling_record_lv_item, null);
            viewHolder.pointNameView = (TextView) convertView.findViewById(R.id.record_point_name);
            viewHolder.planNameView = (TextView) convertView.findViewById(R.id.record_plan_name);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.record_time);
            convertView.setTag(viewHolder);
        }
        String point_name = histories.get(position).getPoint_name();
        String plan_name = histories.get(position).getPlan_name();
        String nfcName = histories.get(position).getNfcName();
        long history_time = histories.get(position).getHistory_time();

        // Falls back to the NFC name for unnamed points: an empty point name with NFC name "A1"
        // shows the str_nfc_name text, a colon, a space and "A1".
        if (TextUtils.isEmpty(point_name)) {
            viewHolder.pointNameView.setText(context.getString(R.string.str_nfc_name) + ": " + nfcName);
        } else {
            viewHolder.pointNameView.setText(point_name);
        }
        // The plan name is cleared when absent, so a recycled row does not keep the plan of an
        // earlier item.
        if (!TextUtils.isEmpty(plan_name)) {
            viewHolder.planNameView.setText(plan_name);
        } else {
            viewHolder.planNameView.setText("");
        }
        // Every row sets its time, so a recycled row never keeps a time from an earlier item.
        viewHolder.timeView.setText(TimeUtils.formatDate(history_time));
        return convertView;
    }

}
