/*
 * Tests the home screen's month-filtered event list. It covers seeding an event for the current
 * month, the empty state, live updates, the month picker, the month bounds, newest-first ordering
 * with date grouping, and opening an event. The static helpers write events, force a layout so
 * RecyclerView binds its rows, read row views and tap rows with touch events; other test classes
 * reuse them. In these tests position 0 of the list is a header holding the month's contact total,
 * so events start at position 1.
 */
package com.seltaza.linkedout;

import static com.seltaza.linkedout.TestSupport.idle;
import static com.seltaza.linkedout.TestSupport.prefs;
import static com.seltaza.linkedout.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.seltaza.linkedout.Activities.EventContactActivity;
import com.seltaza.linkedout.Activities.MainHome;
import com.seltaza.linkedout.Helper.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static CollectionReference events(String email) {
        return FirebaseFirestore.getInstance().collection("users").document(email).collection("Events");
    }

    /**
     * Writes the event with the same start and end date and blank times, then adds contacts_count
     * in a second write. Neither write is awaited.
     */
    static void put(CollectionReference events, String id, String name, String date, int count) {
        events.document(id).set(new Events(name, "Hall", date, date, "", ""));
        events.document(id).update("contacts_count", count);
    }

    /**
     * Idles so pending listener callbacks reach the adapter, then measures and lays out the list
     * at a fixed 1080 by 1920. Without a layout pass, findViewHolderForAdapterPosition returns
     * null.
     */
    static RecyclerView laidOut(Activity a, int id) {
        idle();
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    static View row(RecyclerView rv, int p, int id) {
        return rv.findViewHolderForAdapterPosition(p).itemView.findViewById(id);
    }

    static String text(RecyclerView rv, int p, int id) {
        return ((TextView) row(rv, p, id)).getText().toString();
    }

    /**
     * Sends a DOWN and, 20 ms later, an UP at the row's centre, so the tap goes through the list's
     * touch handling rather than a direct performClick.
     */
    static void tap(RecyclerView rv, int p) {
        View v = rv.findViewHolderForAdapterPosition(p).itemView;
        float x = (v.getLeft() + v.getRight()) / 2f, y = (v.getTop() + v.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void monthEventSeededOnceEmptyStateLiveUpdateAndMonthPicker() {
        String email = "home-seed@example.com";
        signIn(email, true);
        // The seeded event's document id is the month name, a dash and the year, taken from the
        // real clock.
        Calendar cal = Calendar.getInstance();
        String month = new SimpleDateFormat("MMMM", Locale.getDefault()).format(cal.getTime());
        String key = month + "-" + cal.get(Calendar.YEAR);
        // The month after the current one, wrapping: index 11 gives (11 + 1) % 12 = 0, the first
        // month.
        int other = (cal.get(Calendar.MONTH) + 1) % 12;
        String otherMonth = DateFormatSymbols.getInstance(Locale.getDefault()).getMonths()[other];
        CollectionReference ev = events(email);
        put(ev, "trip", "Trip", otherMonth + "-" + cal.get(Calendar.YEAR) + "-05", 0);

        ActivityController<MainHome> first = Robolectric.buildActivity(MainHome.class).setup();
        RecyclerView rv = laidOut(first.get(), R.id.eventRecycler);
        // The first start seeds an event named after the month under that key. The list then holds
        // the header plus that event, and the header shows the no-contacts text for a total of 0.
        assertEquals(month, ev.document(key).get().getResult().get("name"));
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(first.get().getString(R.string.no_contacts_count), text(rv, 0, R.id.contactsCount));
        // Deleting the seed leaves only the header, so the empty layout shows and the search
        // button hides.
        ev.document(key).delete();
        idle();
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, shown(first.get(), R.id.noEventsLayout));
        assertEquals(View.GONE, shown(first.get(), R.id.searchEventsFab));
        first.destroy();

        // A second start in the same month seeds nothing; a later write shows live.
        MainHome home = Robolectric.buildActivity(MainHome.class).setup().get();
        idle();
        assertFalse(ev.document(key).get().getResult().exists());
        assertEquals(View.VISIBLE, shown(home, R.id.noEventsLayout));
        put(ev, "meet", "Meetup", key + "-15", 0);
        rv = laidOut(home, R.id.eventRecycler);
        assertEquals("Meetup", text(rv, 1, R.id.event_name));
        assertEquals(View.GONE, shown(home, R.id.noEventsLayout));
        assertEquals(View.VISIBLE, shown(home, R.id.searchEventsFab));

        home.findViewById(R.id.monthEvent).performClick();
        // Picker items are indexed like the month array, so clicking index other selects the trip
        // event's month.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(other);
        rv = laidOut(home, R.id.eventRecycler);
        assertEquals(otherMonth, ((TextView) home.findViewById(R.id.monthEvent)).getText().toString());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Trip", text(rv, 1, R.id.event_name));
    }

    @Test
    public void monthBoundsNewestFirstDateGroupsAndTapOpensThatEvent() {
        String email = "home-list@example.com";
        signIn(email, true);
        Calendar cal = Calendar.getInstance();
        // With event_month already set to this month, no month event is seeded here. The five
        // items below are the header and this month's four events.
        prefs().edit().putString("event_month",
                new SimpleDateFormat("MMMM", Locale.getDefault()).format(cal.getTime())).apply();
        SimpleDateFormat df = new SimpleDateFormat("MMMM-yyyy-dd", Locale.getDefault());
        CollectionReference ev = events(email);
        // Events on the first and last day of this month must be listed. Three must not: the first
        // day of next month, the first of the previous month (next month minus two) and the same
        // month next year (plus thirteen).
        cal.set(Calendar.DAY_OF_MONTH, 1);
        put(ev, "first", "First", df.format(cal.getTime()), 1);
        cal.set(Calendar.DAY_OF_MONTH, 10);
        String tenth = df.format(cal.getTime());
        put(ev, "a", "A1", tenth, 2);
        put(ev, "b", "A2", tenth, 0);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        String last = df.format(cal.getTime());
        put(ev, "last", "Last", last, 4);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        put(ev, "next", "NextMonth", df.format(cal.getTime()), 0);
        cal.add(Calendar.MONTH, -2);
        put(ev, "prev", "PrevMonth", df.format(cal.getTime()), 0);
        cal.add(Calendar.MONTH, 13);
        put(ev, "year", "NextYear", df.format(cal.getTime()), 0);

        MainHome home = Robolectric.buildActivity(MainHome.class).setup().get();
        RecyclerView rv = laidOut(home, R.id.eventRecycler);
        assertEquals(5, rv.getAdapter().getItemCount());
        // The header sums this month's counts: 1 + 2 + 0 + 4 = 7.
        assertEquals("7 contacts met this month", text(rv, 0, R.id.contactsCount));
        String[] names = {"Last", "A2", "A1", "First"};
        // A1 shares A2's date, so its date block is hidden but keeps its space. Neither the top
        // row nor A1 gets a divider, so a divider marks each new date below the first.
        int[] dateBlock = {View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE};
        int[] divider = {View.GONE, View.VISIBLE, View.GONE, View.VISIBLE};
        for (int p = 1; p <= 4; p++) {
            assertEquals(names[p - 1], text(rv, p, R.id.event_name));
            assertEquals(dateBlock[p - 1], row(rv, p, R.id.eventDateLayout).getVisibility());
            assertEquals(divider[p - 1], row(rv, p, R.id.eventDivider).getVisibility());
        }
        // The date block shows the day, which is the last two characters of the formatted date.
        assertEquals(last.substring(last.length() - 2), text(rv, 1, R.id.eventDate));

        while (shadowOf(home).getNextStartedActivity() != null) ; // the calendar permission request
        // Tapping the header opens nothing. Tapping position 3, A1, opens its contacts screen with
        // its name, id, count and start date.
        tap(rv, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        tap(rv, 3);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(EventContactActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("A1", open.getStringExtra("event"));
        assertEquals("a", open.getStringExtra("event_id"));
        assertEquals(2, open.getIntExtra("contact_count", -1));
        assertEquals(tenth, open.getStringExtra("start_date"));

        // The started intent is reused to build the contacts screen, which shows the contact just
        // written under event a.
        EventContactTest.contact(ev.document("a").collection("Contacts"), "c1", "Ann", "", 1L);
        EventContactActivity screen = Robolectric.buildActivity(EventContactActivity.class, open).setup().get();
        RecyclerView list = laidOut(screen, R.id.contactRecycler);
        assertEquals("A1", ((TextView) screen.findViewById(R.id.contactEventName)).getText().toString());
        assertEquals("Ann X", text(list, 0, R.id.contactName));
    }
}
