/*
 * Shows event search results in a RecyclerView, one row per event with its name, location and
 * contact count. A tap anywhere on a row reports that row's current adapter position to the
 * EventListCLicked callback, which must map it back to the same events list passed in.
 */
package com.seltaza.linkedout.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltaza.linkedout.Helper.EventListCLicked;
import com.seltaza.linkedout.Helper.Events;
import com.seltaza.linkedout.R;

import java.util.ArrayList;
import java.util.List;

public class SearchEventAdapter extends RecyclerView.Adapter<SearchEventAdapter.MyViewHolder> {
    private List<Events> events = new ArrayList<>();
    private EventListCLicked clicked;

    public SearchEventAdapter(List<Events> events, EventListCLicked clicked) {
        this.events = events;
        this.clicked = clicked;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_list_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Events e = events.get(position);
        holder.name.setText(e.getName());
        holder.loc.setText(e.getLocation());
        // The count is turned into a String first, because an int passed to setText would be read
        // as a string resource id.
        holder.count.setText(String.valueOf(e.getContacts_count()));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name, loc, count;

        public MyViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.search_event_name);
            loc = itemView.findViewById(R.id.search_event_loc);
            count = itemView.findViewById(R.id.search_contact_count);
            // The listener is attached once per holder and reads the position only at click time,
            // so it stays correct after the holder is rebound to a different event.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clicked.eventClicked(getAdapterPosition());
                }
            });
        }
    }
}
