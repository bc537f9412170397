/*
 * Shows inspection points as single-line rows holding each point's name, reusing the route list
 * row layout and its route_name text view.
 */
package com.android.shuguotalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk_lib.xunjian.Point;

import java.util.List;

/**
 * 巡检点列表适配器
 */
public class PointAdapter extends BaseAdapter {
    private List<Point> points;
    private Context context;

    public PointAdapter(List<Point> list, Context context) {
        this.points = list;
        this.context = context;
    }

    /**
     * Only swaps the list reference; the list view refreshes only after the caller calls
     * notifyDataSetChanged.
     */
    public void setPoints(List<Point> points) {
        this.points = points;
    }

    @Override
    public int getCount() {
        // A null list, such as one set through setPoints(null), shows as empty.
        return points == null ? 0 : points.size();
    }

    @Override
    public Object getItem(int position) {
        return points.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class PointViewHolder {
        TextView pointNameView;// 巡检点名称
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PointViewHolder viewHolder;
        // Recycled rows reuse the holder from their tag instead of looking up the text view again.
        if (convertView != null) {
            viewHolder = (PointViewHolder) convertView.getTag();
        } else {
            viewHolder = new PointViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.polling_route_lv_item, null);
            viewHolder.pointNameView = (TextView) convertView.findViewById(R.id.route_name);
            convertView.setTag(viewHolder);
        }
        viewHolder.pointNameView.setText(points.get(position).getPoint_name());
        return convertView;
    }
}
