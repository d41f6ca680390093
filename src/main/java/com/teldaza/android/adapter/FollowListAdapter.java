package com.teldaza.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taltero.wordpress.fetcher.model.Site;
import com.teldaza.android.materialnews.R;

import java.util.List;

/**
 * Rows of sites, each with its name and a checkbox that shows whether it is followed.
 */
public class FollowListAdapter extends ArrayAdapter<Site> {

    private final int layout;

    public FollowListAdapter(Context context, int layout, List<Site> sites) {
        super(context, layout, sites);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        Site site = getItem(position);
        ((TextView) convertView.findViewById(R.id.eListItemName)).setText(site.getName());
        ((CheckBox) convertView.findViewById(R.id.eListItemCheckbox)).setChecked(site.isSubscribed());
        return convertView;
    }
}
