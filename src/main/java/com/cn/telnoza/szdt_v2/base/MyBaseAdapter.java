/*
 * Base list adapter whose count, item and id come from the given list; subclasses supply only
 * getView.
 */
package com.cn.telnoza.szdt_v2.base;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/** 列表适配器基类，子类实现getView */
public abstract class MyBaseAdapter<T> extends BaseAdapter {
	public Context context;
	/**
	 * Kept by reference, so the caller's changes to the list show after notifyDataSetChanged.
	 */
	public List<T> list;

	public MyBaseAdapter(Context context, List<T> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
