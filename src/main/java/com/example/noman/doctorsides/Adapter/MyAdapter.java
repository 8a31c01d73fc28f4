/*
 * Shows a string array as single-line rows and highlights the row at selectedIndex with a blue
 * background and white text; every other row gets no background and black text.
 */
package com.example.noman.doctorsides.Adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.noman.doctorsides.R;

/** A list of names of which one, the selected, is highlighted. */
public class MyAdapter extends BaseAdapter {

    private final Context context;
    private final String[] items;
    /**
     * -1 matches no position, so no row is highlighted until an index is set.
     */
    private int selectedIndex = -1;

    public MyAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Does not notify the list, so the caller calls notifyDataSetChanged for visible rows to
     * redraw.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so both colours are set on every call to undo an earlier highlight.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(items[position]);
        boolean selected = position == selectedIndex;
        // 0 is a fully transparent colour, which clears the background.
        row.setBackgroundColor(selected ? ContextCompat.getColor(context, R.color.blueColor) : 0);
        row.setTextColor(ContextCompat.getColor(context, selected ? R.color.whiteColor : R.color.blackColor));
        return row;
    }
}
