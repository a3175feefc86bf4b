/*
 * Lists events in a RecyclerView under a summary header, grouping consecutive events that share a
 * start date beneath one date block. Position 0 is always the header, so getItemCount adds one and
 * each event row reads events at position minus one. getItemViewType picks which of the two holder
 * types onCreateViewHolder builds. onBindViewHolder then fills the header with the sum from
 * getTotalContactsCount, or fills an event row and checks the previous event to decide on its date
 * block, divider and bottom padding.
 */
package com.seltaza.linkedout.Adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltaza.linkedout.Helper.Events;
import com.seltaza.linkedout.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Events> events = new ArrayList<>();
    private Context ctx;

    public EventListAdapter(Context ctx, List<Events> events) {
        this.ctx = ctx;
        this.events = events;

    }

    /**
     * getItemViewType only ever returns these two values: 0 for the header position and 1 for
     * every other position.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_event_item, parent, false);
            return new MyViewHolder(v);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.event_list_header, parent, false);
            return new MyHeaderViewHolder(v);
        }
        // Not reached for the view types that getItemViewType produces.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyHeaderViewHolder) {
            // The header text is rebuilt on each bind from the current sum: for events with counts
            // 3 and 5 it formats contacts_count with "8", and with a sum of zero it shows
            // no_contacts_count instead.
            if (getTotalContactsCount() > 0) {
                ((MyHeaderViewHolder) holder).headerLayout.setVisibility(View.VISIBLE);
                ((MyHeaderViewHolder) holder).text.setText(String.format(ctx.getResources().getString(R.string.contacts_count), String.valueOf(getTotalContactsCount())));

            } else {
                ((MyHeaderViewHolder) holder).headerLayout.setVisibility(View.VISIBLE);
                ((MyHeaderViewHolder) holder).text.setText(ctx.getResources().getString(R.string.no_contacts_count));
            }
        } else if (holder instanceof MyViewHolder) {
            // Shifted by one because the header takes position 0, so position 1 maps to events
            // index 0.
            Events e = events.get(position - 1);

            ((MyViewHolder) holder).name.setText(e.getName());
            ((MyViewHolder) holder).loc.setText(e.getLocation());
            ((MyViewHolder) holder).count.setText(String.valueOf(e.getContacts_count()) + " new contacts");
            // A date block starts a group: it appears for the first event and whenever the start
            // date string differs from the previous event's. For start dates A, A, B at positions
            // 1, 2, 3, row 1 shows the date without a divider, row 2 keeps the block's space but
            // makes it invisible, and row 3 shows the date with a divider above it.
            if (position == 1 || !events.get(position - 2).getStart_date().equals(e.getStart_date())) {
                ((MyViewHolder) holder).dateLayout.setVisibility(View.VISIBLE);
                if (position != 1) {
                    ((MyViewHolder) holder).divider.setVisibility(View.VISIBLE);
                } else {
                    ((MyViewHolder) holder).divider.setVisibility(View.GONE);
                }
                // The stored string is parsed with the month-name, year, day pattern, then shown
                // as a two-digit day of the month and a short weekday name.
                try {
                    ((MyViewHolder) holder).startDate = ((MyViewHolder) holder).df.parse(e.getStart_date());
                    ((MyViewHolder) holder).date.setText(((MyViewHolder) holder).d_date.format(((MyViewHolder) holder).startDate));
                    ((MyViewHolder) holder).day.setText(((MyViewHolder) holder).sdf.format(((MyViewHolder) holder).startDate));

                } catch (ParseException ex) {
                    // On a parse failure the error is logged, the date block is left blank rather
                    // than showing a recycled row's date, and the rest of the row still binds.
                    Log.e("date", ex.toString());
                    ((MyViewHolder) holder).date.setText("");
                    ((MyViewHolder) holder).day.setText("");
                }
            } else {
                ((MyViewHolder) holder).dateLayout.setVisibility(View.INVISIBLE);
                ((MyViewHolder) holder).divider.setVisibility(View.GONE);
            }
            // Only the last event row, at position events.size(), gets the bottom padding; the
            // else branch resets recycled rows.
            if (position == getItemCount() - 1) {
                ((MyViewHolder) holder).lowerPadding.setVisibility(View.VISIBLE);

            } else {
                ((MyViewHolder) holder).lowerPadding.setVisibility(View.GONE);

            }

        }
    }


    @Override
    public int getItemCount() {
        // One extra slot for the header, so an empty list still shows a single row: the header
        // with no_contacts_count.
        return events.size() + 1;
    }

    /**
     * Adds getContacts_count over every event, giving 0 for an empty list. The sum is recomputed
     * on each call, so a positive header walks the list twice.
     */
    public int getTotalContactsCount() {
        int sum = 0;
        for (Events e : events
                ) {
            sum += e.getContacts_count();

        }
        return sum;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name, loc, count;
        TextView date, day;
        CardView eventCard;
        LinearLayout dateLayout;
        View divider, lowerPadding;
        Date startDate;
        SimpleDateFormat d_date, sdf;
        /**
         * These parsers and formatters are created once per holder and reused on every bind.
         */
        DateFormat df;


        public MyViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.event_name);
            loc = itemView.findViewById(R.id.event_loc);
            date = itemView.findViewById(R.id.eventDate);
            day = itemView.findViewById(R.id.eventDateDay);
            count = itemView.findViewById(R.id.contact_count);
            dateLayout = itemView.findViewById(R.id.eventDateLayout);
            df = new SimpleDateFormat("MMMM-yyyy-dd", Locale.getDefault());
            d_date = new SimpleDateFormat("dd", Locale.getDefault());
            sdf = new SimpleDateFormat("EEE", Locale.getDefault());
            divider = itemView.findViewById(R.id.eventDivider);
            lowerPadding = itemView.findViewById(R.id.lowerPadding);
            eventCard = itemView.findViewById(R.id.eventCard);


        }
    }


    public class MyHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        FrameLayout headerLayout;

        public MyHeaderViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.contactsCount);
            headerLayout = itemView.findViewById(R.id.eventHeaderLayout);
        }


    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return TYPE_HEADER;
        return TYPE_ITEM;
    }
}
