/*
 * Checks that the home screen starts the calendar sync service when calendar permission is held,
 * and asks for permission otherwise. A provider registered under the calendar authority serves
 * whatever is in the static rows list, and the test then runs the service by hand. It compares the
 * Firestore events the service writes, and the synced-events JSON in shared preferences, against
 * those rows. The rows list is shared by the provider and the test, so the test empties it again
 * in a finally block.
 */
package com.seltaza.linkedout;

import static com.seltaza.linkedout.TestSupport.idle;
import static com.seltaza.linkedout.TestSupport.prefs;
import static com.seltaza.linkedout.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.seltaza.linkedout.Activities.MainHome;
import com.seltaza.linkedout.Helper.Events;
import com.seltaza.linkedout.Helper.SyncCalendarEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {

    private static final String EMAIL = "sync@example.com";
    /**
     * Each row follows the provider's column order: title, location, then start and end in epoch
     * milliseconds. A null stands for a missing value.
     */
    private static final List<Object[]> rows = new ArrayList<>();

    /** The device calendar: its events of the account named by the user's email. */
    public static class Calendars extends ContentProvider {
        /**
         * Returns the rows only when some selection argument equals the signed-in email, so the
         * sync finds events only if it filters by that account. Any other query gets an empty
         * cursor with the same four columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CalendarContract.Events.TITLE,
                    CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND});
            if (args != null && Arrays.asList(args).contains(EMAIL)) {
                for (Object[] row : rows) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Reads the user's stored events and drops the one named after the current month, which the
     * home screen writes itself, leaving only what the sync imported. getResult is read directly,
     * so callers must idle first so that the get has completed.
     */
    private static List<Events> imported() {
        String month = new SimpleDateFormat("MMMM", Locale.getDefault()).format(new Date());
        List<Events> events = new ArrayList<>();
        for (DocumentSnapshot doc : FirebaseFirestore.getInstance().collection(Constants.USERS).document(EMAIL)
                .collection(Constants.EVENTS).get().getResult()) {
            Events event = doc.toObject(Events.class);
            if (!month.equals(event.getName())) {
                events.add(event);
            }
        }
        return events;
    }

    @Test
    public void homeImportsCalendarEventsNotSyncedYet() {
        Application app = RuntimeEnvironment.getApplication();
        signIn(EMAIL, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Registering the provider under the calendar authority routes the service's calendar
        // queries to Calendars.
        Robolectric.buildContentProvider(Calendars.class).create(CalendarContract.AUTHORITY);
        SimpleDateFormat date = new SimpleDateFormat("MMMM-yyyy-dd", Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        Date known = new GregorianCalendar(2024, 2, 5, 9, 0).getTime();
        Date fresh = new GregorianCalendar(2024, 2, 7, 14, 30).getTime();
        // Marks the Expo event at the known instant as already synced. Its stored end time equals
        // its start time, an hour short of the row added below, yet that row is still not
        // imported.
        String synced = new Gson().toJson(Collections.singletonList(new Events("Expo", "Hall",
                date.format(known), date.format(known), time.format(known), time.format(known))));
        prefs().edit().putString(Constants.CALENDAR_EVENTS_SYNCED, synced).apply();

        // With permission granted, setting up the home screen starts the sync service. The intent
        // it sent is reused to run the service by hand.
        Robolectric.buildActivity(MainHome.class).setup();
        idle();
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(SyncCalendarEvents.class.getName(), job.getComponent().getClassName());

        // An empty calendar changes nothing.
        Robolectric.buildService(SyncCalendarEvents.class, job).create().startCommand(0, 1);
        idle();
        assertEquals(0, imported().size());
        assertEquals(synced, prefs().getString(Constants.CALENDAR_EVENTS_SYNCED, null));

        // The known event comes back with a one-hour end. The new one has no location and no end,
        // so its end time is expected to fall back to its start time.
        rows.add(new Object[]{"Expo", "Hall", known.getTime(), known.getTime() + 3600000L});
        rows.add(new Object[]{"Meetup", null, fresh.getTime(), null});
        try {
            // The second pass must find the first pass's record in preferences and write no
            // duplicate event.
            for (int run = 1; run <= 2; run++) {
                Robolectric.buildService(SyncCalendarEvents.class, job).create().startCommand(0, 1);
                idle();
                List<Events> events = imported();
                assertEquals(1, events.size());
                Events event = events.get(0);
                assertEquals("Meetup", event.getName());
                assertEquals(date.format(fresh), event.getStart_date());
                assertEquals(time.format(fresh), event.getStart_time());
                assertEquals(time.format(fresh), event.getEnd_time());
            }
            // The preferences list grows from one entry to two: the known event plus the newly
            // imported one.
            assertEquals(2, new Gson().fromJson(prefs().getString(Constants.CALENDAR_EVENTS_SYNCED, null),
                    Events[].class).length);
        } finally {
            // Empties the shared rows so that later tests see an empty calendar.
            rows.clear();
        }
    }

    @Test
    public void homeWithoutCalendarPermissionAsksInsteadOfSyncing() {
        signIn("nosync@example.com", true);
        MainHome home = Robolectric.buildActivity(MainHome.class).setup().get();
        idle();
        assertNull(shadowOf(home).getNextStartedService());
        // Without permission, setup asks for both calendar permissions under request code 121
        // instead of starting the service.
        assertEquals(121, shadowOf(home).getLastRequestedPermission().requestCode);
        // A grant result of 0 is PERMISSION_GRANTED, and this reply alone starts the sync service.
        home.onRequestPermissionsResult(121, new String[]{Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR}, new int[]{0, 0});
        assertEquals(SyncCalendarEvents.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());
    }
}
