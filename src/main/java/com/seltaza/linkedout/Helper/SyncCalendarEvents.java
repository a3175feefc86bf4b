package com.seltaza.linkedout.Helper;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltaza.linkedout.Constants;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Job scheduled by MainHome that copies the events of the user's device calendars into Firestore.
 * Every event copied, like every event AddEventsActivity put into the calendar, is kept in the
 * calendar_events_synced preference, so no event is brought in twice. All the work is done in
 * onStartJob, so the job is finished when it returns.
 */
public class SyncCalendarEvents extends JobService {

    private static final String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Events.TITLE,                // 0
            CalendarContract.Events.EVENT_LOCATION,       // 1
            CalendarContract.Events.DTSTART,              // 2
            CalendarContract.Events.DTEND                 // 3
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || user.getEmail() == null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            jobFinished(params, false);
            return false;
        }
        String email = user.getEmail();

        // Only the calendars of the account named by the user's email, as in
        // AddEventsActivity.getCalendarId.
        Cursor cursor = getContentResolver().query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
                CalendarContract.Events.ACCOUNT_NAME + " = ?", new String[]{email}, null);
        if (cursor != null) {
            Gson gson = new Gson();
            SharedPreferences sharedPreferences = getSharedPreferences(Constants.SHARED_PREF, MODE_PRIVATE);
            List<Events> events = new ArrayList<>();
            String allEvents = sharedPreferences.getString(Constants.CALENDAR_EVENTS_SYNCED, "none");
            if (!allEvents.equals("none")) {
                Type type = new TypeToken<List<Events>>() {}.getType();
                events = gson.fromJson(allEvents, type);
            }

            // The formats AddEventsActivity writes and MainHome queries by.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM-yyyy-dd", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            boolean added = false;
            while (cursor.moveToNext()) {
                String title = cursor.getString(0);
                if (title == null) {
                    continue;
                }
                String location = cursor.getString(1) == null ? "" : cursor.getString(1);
                Date start = new Date(cursor.getLong(2));
                // Repeating events have no DTEND, so they end where they start.
                Date end = cursor.isNull(3) ? start : new Date(cursor.getLong(3));
                Events event = new Events(title, location, dateFormat.format(start), dateFormat.format(end),
                        timeFormat.format(start), timeFormat.format(end));

                if (!isSynced(events, event)) {
                    FirebaseFirestore.getInstance().collection(Constants.USERS).document(email)
                            .collection(Constants.EVENTS).document().set(event);
                    events.add(event);
                    added = true;
                }
            }
            cursor.close();

            if (added) {
                sharedPreferences.edit().putString(Constants.CALENDAR_EVENTS_SYNCED, gson.toJson(events)).apply();
            }
        }
        jobFinished(params, false);
        return false;
    }

    /**
     * An event counts as synced when one in the list has the same name, start date and start time.
     * Times are compared ignoring case, since AddEventsActivity's default labels read "09:00 am"
     * where the format gives "09:00 AM".
     */
    private boolean isSynced(List<Events> events, Events event) {
        for (Events e : events) {
            if (event.getName().equals(e.getName()) && event.getStart_date().equals(e.getStart_date())
                    && event.getStart_time().equalsIgnoreCase(e.getStart_time())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
