// Replacement for askerov's dynamicgrid BaseDynamicGridAdapter (not served): the adapter of a
// DynamicGridView. It keeps the item list, which the view reorders while an item is dragged;
// subclasses give getView.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private final List<Object> items = new ArrayList<Object>();

    protected BaseDynamicGridAdapter(Context context, int columnCount) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The items in their current order (the adapter's own list). */
    public List<Object> getItems() {
        return items;
    }

    /** Appends the list's items; the list itself is not kept. */
    public void add(List<?> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void add(int position, Object item) {
        items.add(position, item);
        notifyDataSetChanged();
    }

    public void remove(Object item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    /** Moves the item at from to to, shifting those between. */
    public void reorderItems(int from, int to) {
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }
}
