/*
 * Shows inspection routes as single-line rows with each route's name, using the same row layout as
 * PointAdapter and recycling rows through a tagged view holder.
 */
package com.android.shuguotalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk_lib.xunjian.Route;

import java.util.List;

/**
 * 巡检路线列表适配器
 */
public class RouteAdapter extends BaseAdapter{
    private List<Route> routes;
    private Context context;

    public RouteAdapter(List<Route> list, Context context) {
        this.routes = list;
        this.context = context;
    }

    /**
     * Replaces the list reference without notifying observers, so notifyDataSetChanged must be
     * called afterwards for the view to update.
     */
    public void setRoutes(List<Route> routes) {
        this.routes = routes;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView need a non-null list and a valid
        // position.
        return routes == null ? 0 : routes.size();
    }

    @Override
    public Object getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class RouteViewHolder {
        TextView routeNameView;// 巡检路线名称
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RouteViewHolder viewHolder;
        if (convertView != null) {
            viewHolder = (RouteViewHolder) convertView.getTag();
        } else {
            viewHolder = new RouteViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.polling_route_lv_item, null);
			viewHolder.routeNameView = (TextView) convertView.findViewById(R.id.route_name);
            convertView.setTag(viewHolder);
        }
        viewHolder.routeNameView.setText(routes.get(position).getRoute_name());
        return convertView;
    }

}
