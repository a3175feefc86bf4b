/*
 * Displays contacts in a RecyclerView, one row per ContactDetail, showing a full name, an initial
 * letter, a phone number and an optional email. onCreateViewHolder inflates the row layout,
 * MyViewHolder looks up its views and wires the two buttons once, and onBindViewHolder refills
 * those views each time a holder is reused for another position. A tap on the call button is
 * handed to the ContactListClicked callback by position, while a tap on the mail button starts an
 * email chooser directly from the stored Context.
 */
package com.seltaza.linkedout.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seltaza.linkedout.Helper.ContactDetail;
import com.seltaza.linkedout.Helper.ContactListClicked;
import com.seltaza.linkedout.R;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.MyViewHolder> {
    /**
     * The constructor replaces this empty list with the caller's list itself, so binding,
     * getItemCount and the mail handler all index the same list.
     */
    List<ContactDetail> contactDetails = new ArrayList<>();
    Context ctx;
    ContactListClicked listClicked;

    public ContactListAdapter(List<ContactDetail> contactDetails, Context ctx, ContactListClicked listClicked) {
        this.contactDetails = contactDetails;
        this.ctx = ctx;
        this.listClicked = listClicked;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_list_item, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ContactDetail detail = contactDetails.get(position);
        // The avatar letter is the first character of the first name, so each first name needs at
        // least one character here.
        String fletter = detail.getFname().substring(0, 1);
        holder.name.setText(detail.getFname() + " " + detail.getLname());
        holder.firstLetter.setText(fletter);
        holder.phone.setText(detail.getPhone());

        // Both branches set visibility because holders are recycled: a contact without an email
        // must hide the views that an earlier contact made visible.
        if (detail.getEmail().length() > 0) {
            holder.email.setText(detail.getEmail());
            holder.email.setVisibility(View.VISIBLE);
            holder.mail.setVisibility(View.VISIBLE);
        } else {
            holder.email.setVisibility(View.GONE);
            holder.mail.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return contactDetails.size();
    }

    /**
     * Non-static inner class, so its click handlers can read the adapter's contactDetails and ctx.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name, email, phone, firstLetter;
        ImageButton call, mail;

        public MyViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.contactName);
            phone = itemView.findViewById(R.id.contactPhoneNumber);
            email = itemView.findViewById(R.id.showcontactEmail);
            firstLetter = itemView.findViewById(R.id.eventContactFirstLetter);
            call = itemView.findViewById(R.id.callNumber);
            mail = itemView.findViewById(R.id.sendMail);

            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only the holder's current adapter position is passed, so the callback has to
                    // index a list in the same order the adapter shows.
                    listClicked.callNumber(getAdapterPosition());
                }
            });
            mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    // The recipient is read at click time from the current position, so it follows
                    // whichever contact the recycled row now shows; EXTRA_EMAIL takes an array,
                    // here holding one address.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactDetails.get(getAdapterPosition()).getEmail()});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    ctx.startActivity(Intent.createChooser(emailIntent, "Send"));

                }
            });
        }
    }
}
