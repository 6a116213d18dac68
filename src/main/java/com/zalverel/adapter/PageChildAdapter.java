/*
 * Inflates the row layout given at construction only when no recycled row is passed in. It then
 * sets that row's page_title text to the title of the Page at the position.
 */
package com.zalverel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalverel.object.Page;

import java.util.List;

import zalverel.android.arfahrerlager.R;

/**
 * Lists the child pages of a page, one row of the given layout per child showing its title.
 */
public class PageChildAdapter extends ArrayAdapter<Page> {

    private final int mResource;

    public PageChildAdapter(Context context, int resource, List<Page> pages) {
        super(context, resource, pages);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        // A recycled row is reused as is, so the row layout must hold a TextView with id
        // page_title.
        TextView title = (TextView) view.findViewById(R.id.page_title);
        title.setText(getItem(position).getTitle());
        return view;
    }
}
