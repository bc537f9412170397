/*
 * Makes a ListView measure tall enough for all its rows so it can sit inside a scrolling parent.
 */
package jxd.eim.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoScrollListView extends ListView {
	 public NoScrollListView(Context context, AttributeSet attrs) {
	  super(context, attrs);
	 }
	 @Override
	 public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	 // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec holds, since its top two bits
	 // store the mode.
	 int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
	 MeasureSpec.AT_MOST);
	 super.onMeasure(widthMeasureSpec, expandSpec);
	 }
}
