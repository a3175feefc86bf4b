/*
 * Tests the search screen in its two modes: events by name, and contacts by name or phone, against
 * three seeded events. Each query is typed into the search field. The test then polls, sleeping in
 * real time and idling the main looper, until the result count matches or five seconds pass,
 * because the screen debounces input on a real timer.
 */
package com.seltaza.linkedout;

import static com.seltaza.linkedout.AddEventTest.events;
import static com.seltaza.linkedout.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.firestore.CollectionReference;
import com.seltaza.linkedout.Activities.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Seeds three events. The counts of e1 and e2 match their three and two contacts.
     */
    private SearchActivity open(String email) {
        signIn(email, true);
        CollectionReference events = events(email);
        event(events, "e1", "Tech Conference", 3, "Ann", "Lee", "555-0101", "Joanna", "Wu", "555-0303",
                "Bob", "Stone", "555-0202");
        event(events, "e2", "Music night", 2, "Cara", "Annex", "777", "0202", "", "555-0202");
        // Its contact would match, but contacts_count 0 keeps the event out of contact searches.
        event(events, "e3", "Old CONF", 0, "Ann", "Other", "555-0202");
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    /**
     * Contacts come as flat triples of first name, last name and phone, so c's length must be a
     * multiple of three. start_date is a fixed prefix ending in 1 plus the count, which gives e3
     * the value asserted later. Map.of rejects null values, so every field must be non-null.
     */
    private static void event(CollectionReference events, String id, String name, int count, String... c) {
        events.document(id).set(Map.of("name", name, "location", "Hall", "start_date", "March-2024-1" + count,
                "contacts_count", count));
        for (int i = 0; i < c.length; i += 3) {
            events.document(id).collection("Contacts").add(Map.of("fname", c[i], "lname", c[i + 1], "phone", c[i + 2],
                    "email", ""));
        }
    }

    /** Types the query and waits out the real 800 ms debounce timer until the results show. */
    private static void search(SearchActivity a, String query, BooleanSupplier shown) throws InterruptedException {
        ((TextView) a.findViewById(R.id.searchEventEt)).setText(query);
        // Returns silently on timeout, leaving the caller's own assertion to report the wrong
        // count.
        for (int waited = 0; waited < 5000 && !shown.getAsBoolean(); waited += 50) {
            Thread.sleep(50);
            idle();
        }
    }

    private static int count(SearchActivity a, int recycler) {
        return ((RecyclerView) a.findViewById(recycler)).getAdapter().getItemCount();
    }

    @Test
    public void eventSearchListsMatchesAndOpensOne() throws InterruptedException {
        SearchActivity activity = open("search-events@example.com");
        search(activity, "conf", () -> count(activity, R.id.searchRecycler) == 2);
        assertEquals(2, count(activity, R.id.searchRecycler));

        RecyclerView list = activity.findViewById(R.id.searchRecycler);
        // Raw sizes of 1000 are enough to lay out and bind both result rows before one is clicked.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        // Position 1 holds e3, whose count of 0 does not keep it out of event searches.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventContactActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Old CONF", started.getStringExtra("event"));
        assertEquals("e3", started.getStringExtra("event_id"));
        assertEquals(0, started.getIntExtra("contact_count", -1));
        assertEquals("March-2024-10", started.getStringExtra("start_date"));

        search(activity, "zzz", () -> count(activity, R.id.searchRecycler) == 0);
        // A query with no match empties the list and shows this toast.
        assertEquals("No events found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactSearchMatchesNameOrPhoneOnce() throws InterruptedException {
        SearchActivity activity = open("search-contacts@example.com");
        TextView mode = activity.findViewById(R.id.selectSearchType);
        // One click switches the mode from events to contacts.
        mode.performClick();
        assertEquals("Contacts", mode.getText().toString());

        // By name, case-insensitively: Ann Lee, Joanna Wu, Cara Annex (not Ann Other of e3).
        search(activity, "ANN", () -> count(activity, R.id.searchContactRecycler) == 3);
        assertEquals(3, count(activity, R.id.searchContactRecycler));
        // By phone: Bob Stone; "0202" matches by name and phone and is listed once. It is typed
        // before the reads of "ANN" answer, and those add nothing.
        TextView field = activity.findViewById(R.id.searchEventEt);
        // Each 1500 ms sleep outlasts the 800 ms debounce, so both queries are issued, while no
        // result is handled until the idle below.
        field.setText("ANN");
        Thread.sleep(1500);
        field.setText("0202");
        Thread.sleep(1500);
        idle();
        // Two results: e1's phone match, and e2's contact, which matches by both first name and
        // phone but is counted once.
        assertEquals(2, count(activity, R.id.searchContactRecycler));
    }
}
