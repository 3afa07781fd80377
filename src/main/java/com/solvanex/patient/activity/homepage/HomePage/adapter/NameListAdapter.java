package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A list of names, one text row each in the given layout; a tapped row reaches the item click
 * listener with its position as the view's tag.
 */
public abstract class NameListAdapter<T> extends BaseAdapter {
    private Context context;
    private T[] datas;
    private int layout;
    private View.OnClickListener itemClickListener;

    protected NameListAdapter(Context context, T[] datas, int layout) {
        this.context = context;
        this.datas = datas;
        this.layout = layout;
    }

    /** The text of item's row. */
    protected abstract String nameOf(T item);

    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getCount() {
        // datas must be non-null.
        return datas.length;
    }

    @Override
    public T getItem(int position) {
        return datas[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        ((TextView) convertView).setText(nameOf(datas[position]));
        // The tag holds the position as an Integer, which the click listener reads back with
        // getTag.
        convertView.setTag(position);
        // Set on every bind, so a listener set later reaches only rows bound after that.
        convertView.setOnClickListener(itemClickListener);
        return convertView;
    }
}
