/*
 * Base adapter that adds two flags, selectable and multiple-choice; both are false unless a
 * subclass overrides them.
 */
package com.android.shuguotalk.adapter;

import android.widget.BaseAdapter;

/**
 * 可以表示是否为多选、可选择的适配器基类<br>
 * 如：单选和多选的ListView，HeaderView和FooterView不需要可选择
 *
 */
public abstract class BaseFlagAdapter extends BaseAdapter {
	/**
	 * 如果列表可选择特定项目，通过该方法返回<br>
	 * 当这个列表可以被选择时，<br>
	 * 如果不是可选择的但是有特定的Item需要被选择，也需要重写此方法<br>
	 * 如：最后一个或者第一个是更多，那样必须是可选择的
	 */
	public boolean isSelectable() {
		return false;
	}

	/**
	 * 是否多选的列表
	 * 
	 * @return 多选的列表返回true，否则返回false
	 */
	public boolean isMultiple() {
		return false;
	}
}
