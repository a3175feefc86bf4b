/*
 * Robolectric tests for AddEventsActivity, plus the helpers click, docs and events that
 * AddContactTest imports statically. A stub calendar provider records inserts and reports no
 * calendars. The main test fills in an event, checks the Firestore document, the calendar insert,
 * the calendar_events_synced preference and the alarm that will later start FloatingViewService
 * for the new document. The second test checks that an event without a name is refused.
 */
package com.seltaza.linkedout;

import static com.seltaza.linkedout.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.*;

import com.google.firebase.firestore.*;
import com.google.gson.Gson;
import com.seltaza.linkedout.Activities.AddEventsActivity;
import com.seltaza.linkedout.Helper.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AddEventTest {

    /** The device calendar: no calendars; inserts are recorded. AddContactTest reuses it. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Holds each inserted row in order, so a test can read the values the activity wrote.
         */
        final List<ContentValues> inserts = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * An empty cursor with the requested columns, so every lookup finds no rows.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
        /**
         * Echoes the given URI back as the new row's URI.
         */
        @Override public Uri insert(Uri u, ContentValues v) { inserts.add(v); return u; }
    }

    /** Clicks the button showing this text. */
    static void click(android.app.Activity a, String text) {
        // Matches views by their displayed text and then keeps the first Button. get throws if no
        // Button shows the text, which makes the test fail.
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.stream().filter(v -> v instanceof Button).findFirst().get().performClick();
        // Called after every click so the assertions that follow see the click's effects.
        idle();
    }

    /**
     * getResult assumes the query task has already completed when this runs.
     */
    static List<DocumentSnapshot> docs(CollectionReference c) {
        List<DocumentSnapshot> docs = new ArrayList<>();
        c.get().getResult().forEach(docs::add);
        return docs;
    }

    /**
     * The users/{email}/Events collection, with the path written out literally.
     */
    static CollectionReference events(String email) {
        return FirebaseFirestore.getInstance().collection("users").document(email).collection("Events");
    }

    @Test
    public void addEventSavesItAndSyncsCalendarAndBubble() {
        // Each test uses its own email, so its Events collection is separate from the other
        // tests'.
        signIn("addevent@example.com", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Registering the stub under CalendarContract.AUTHORITY sends the activity's calendar
        // reads and inserts to it.
        CalendarProvider calendar = Robolectric.buildContentProvider(CalendarProvider.class)
                .create(CalendarContract.AUTHORITY).get();
        AddEventsActivity activity = Robolectric.buildActivity(AddEventsActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.addEventName)).setText("Tech Expo");
        ((TextView) activity.findViewById(R.id.addEventLocation)).setText("Hall 4");
        ((Switch) activity.findViewById(R.id.switch2)).setChecked(true);
        click(activity, "Add Event");

        DocumentSnapshot doc = docs(events("addevent@example.com")).get(0);
        assertEquals("Tech Expo", doc.get("name"));
        assertEquals("Hall 4", doc.get("location"));
        // The start date defaults to today in the "MMMM-yyyy-dd" format.
        assertEquals(new SimpleDateFormat("MMMM-yyyy-dd", Locale.getDefault()).format(new Date()), doc.get("start_date"));
        // The default start label is lowercase, unlike SimpleDateFormat's "AM".
        assertEquals("09:00 am", doc.get("start_time"));

        Calendar c = Calendar.getInstance();
        // Calendar.set leaves the current milliseconds in place, so the next line drops them. For
        // example, 1700000000123 becomes 1700000000000, which gives today at exactly 09:00:00.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 9, 0, 0);
        long nine = c.getTimeInMillis() / 1000 * 1000;
        ContentValues row = calendar.inserts.get(0);
        assertEquals("Tech Expo", row.getAsString(CalendarContract.Events.TITLE));
        assertEquals("Hall 4", row.getAsString(CalendarContract.Events.EVENT_LOCATION));
        // DTSTART must be that whole-second 09:00 value.
        assertEquals(nine, (long) row.getAsLong(CalendarContract.Events.DTSTART));
        // The added event must also be recorded as synced, so SyncCalendarEvents will not import
        // it a second time.
        Events[] synced = new Gson().fromJson(prefs().getString(Constants.CALENDAR_EVENTS_SYNCED, "[]"), Events[].class);
        assertEquals("Tech Expo", synced[0].getName());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)
                activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm keeps the milliseconds of the moment it was set, so compare to the second.
        assertEquals(nine / 1000, alarm.triggerAtTime / 1000);
        // The alarm's PendingIntent holds the intent that will start the bubble service.
        Intent bubble = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(FloatingViewService.class.getName(), bubble.getComponent().getClassName());
        assertEquals("Tech Expo", bubble.getStringExtra(Constants.BUBBLE_EVENT));
        // The bubble is tied to the new Firestore document by its generated id.
        assertEquals(doc.getId(), bubble.getStringExtra(Constants.BUBBLE_EVENT_ID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyNameIsRefused() {
        signIn("addevent-empty@example.com", true);
        AddEventsActivity activity = Robolectric.buildActivity(AddEventsActivity.class).setup().get();
        // No field is filled, so the name is empty.
        click(activity, "Add Event");
        assertEquals("Enter Event Name", ShadowToast.getTextOfLatestToast());
        assertEquals(0, docs(events("addevent-empty@example.com")).size());
        // A refused event writes nothing and the screen stays open.
        assertFalse(activity.isFinishing());
    }
}
