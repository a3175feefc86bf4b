/*
 * Fills a navigation drawer list from a fixed array of DrawerModel entries, each row showing an
 * icon resource and a name.
 */
package com.seltaza.linkedout.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaza.linkedout.Helper.DrawerModel;
import com.seltaza.linkedout.R;

public class DrawerAdapter extends ArrayAdapter<DrawerModel> {
    private Context mContext;
    private int layoutResourceId;
    DrawerModel data[] = null;

    public DrawerAdapter(Context mContext, int layoutResourceId, DrawerModel[] data) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not used, so every row's views
        // are looked up and filled from scratch.
        View listItem = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);

        ImageView imageViewIcon = listItem.findViewById(R.id.imageViewIcon);
        TextView textViewName = listItem.findViewById(R.id.textViewName);

        // The position indexes the same array that was passed to the superclass, so it stays
        // within data's bounds.
        DrawerModel item = data[position];


        imageViewIcon.setImageResource(item.icon);
        textViewName.setText(item.name);

        return listItem;
    }
}
