/*
 * Supplies list rows for a list of PoiInfo entries, showing each entry's name and address, with a
 * marker icon only on the row whose position equals selectedIndex. The adapter keeps the caller's
 * list by reference, so when the caller changes that list and calls notifyDataSetChanged, the rows
 * show the new contents. setSelectedIndex only stores the index; the caller must also call
 * notifyDataSetChanged to redraw the marker.
 */
package com.android.shuguotalk.locationshare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public class PoiAdapter extends BaseAdapter {

    private Context context;
    private List<PoiInfo> poiList;
    /**
     * Starts at 0, so the first row carries the marker until another index is set.
     */
    private int selectedIndex;

    public PoiAdapter(Context context, List<PoiInfo> poiList) {
        this.poiList = poiList;
        this.context = context;
        selectedIndex = 0;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows.
        if (poiList != null) {
            return poiList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return poiList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        PoiViewHolder holder;
        // A recycled row already holds the holder attached at setTag below, which avoids repeating
        // the findViewById lookups.
        if(view != null){
            holder = (PoiViewHolder) view.getTag();
        }else {
            holder = new PoiViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.location_item_poi,null,false);
            holder.nameView = (TextView) view.findViewById(R.id.tv_poi_name);
            holder.addressView = (TextView) view.findViewById(R.id.tv_poi_address);
            holder.iconView = (ImageView) view.findViewById(R.id.img_cur_point);
            view.setTag(holder);
        }
        // Guards the get below against a null or empty list.
        if(poiList != null && poiList.size()>0){
            PoiInfo poiInfo = (PoiInfo) poiList.get(i);
            holder.addressView.setText(poiInfo.address);
            holder.nameView.setText(poiInfo.name);
            // A recycled view may still show the marker from an earlier position, so rows that are
            // not selected must have their icon cleared.
            if (selectedIndex != i) {
                holder.iconView.setImageDrawable(null);
            } else {
                holder.iconView.setImageResource(R.drawable.position_is_select);
            }
        }
        return view;
    }
    private class PoiViewHolder{
        private TextView nameView;
        private TextView addressView;
        private ImageView iconView;
    }
}
