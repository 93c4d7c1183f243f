/*
 * Adapter base that holds a context and a replaceable list. The count follows that list, and row
 * ids are simply positions.
 */
package com.torbelio.voice.mobile.base;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;

    protected List<T> items;

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so the same id can name a different item after setItems.
        return position;
    }

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        // The count is 0 while no list has been set.
        return items == null ? 0 : items.size();
    }

    public void setItems(List<T> list) {
        // The list reference itself is stored, not a copy. notifyDataSetInvalidated then tells the
        // attached views to drop their current data.
        items = list;
        notifyDataSetInvalidated();
    }

    public void setItemsWithTag(List<T> list, String tab) {
    }
}
