/*
 * Shows a dialog listing strings for the user to pick one. show2 stores the array in items, binds
 * the inner adapter to a ListView and hands that list to BaseDialog as custom content, with only a
 * cancel button visible. The adapter reads items on every call, so it always reflects the array
 * most recently passed to show2. The list height is sized for at most five rows; longer lists
 * scroll.
 */
package com.android.shuguotalk.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.shuguotalk.R;

/**
 * 列表窗口，选择某项
 */
public class ListDialog extends BaseDialog {

    private Context context;
    private ListView listView;
    private String[] items = null;

    /**
     * When items is null or empty, the count is 0 and getItemText returns null.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return hasNoItems() ? 0 : items.length;
        }


        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given; the cast requires the root of list_item_dialog to be
            // a TextView.
            TextView textView = (TextView) ((convertView != null) ? convertView : LayoutInflater.from(context).inflate(R.layout.list_item_dialog, null));
            textView.setText(getItemText(position));
            return textView;
        }

        public String getItemText(int position) {
            String text = null;
            if (!hasNoItems()) {
                text = items[position];
            }
            return text;
        }

        boolean hasNoItems() {
            return (items == null) || (items.length == 0);
        }
    };

    private int itemHeight;

    public ListDialog(Context context) {
        super(context);
        this.context = context;
        listView = new ListView(context);
        // Each row's height is taken from the radio button height dimension; show2 multiplies it
        // to size the list.
        itemHeight= (int) this.context.getResources().getDimension(R.dimen.size_radio_button_height);
    }

    public  void show2(String title,String[] array, AdapterView.OnItemClickListener listener) {
        super.showDialog(true);
        items=array;

        listView.setAdapter(adapter);
        setTitleText(true, title);
        // The caller's listener receives item clicks; nothing here dismisses the dialog on a
        // click.
        listView.setOnItemClickListener(listener);
        RelativeLayout.LayoutParams params;
        // With 8 items, length is 5 and the height is 5 rows plus 4 dividers; with 3 items, it is
        // 3 rows plus 2 dividers.
        int length = array.length > 5 ? 5 : array.length;
        int height = itemHeight * length;
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height + listView.getDividerHeight() * (length - 1));
        this.addCustomContent(listView, params);
        // Only the negative button remains, labelled cancel; the positive one is hidden and given
        // empty text.
        positiveButton.setVisibility(View.GONE);
        setButtonTexts("", context.getString(R.string.menu_cancel));
    }


}
