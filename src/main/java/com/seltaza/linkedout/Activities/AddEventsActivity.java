/*
 * Runs a form screen where the user enters an event's name, location, start and end dates and
 * start and end times, and then saves the event. The date and time fields are filled through
 * picker dialogs. The dates are shown without a year, so the year is kept separately in startYear
 * and endYear. On submit, addEvent rebuilds full dates from the shown text and these years. It
 * writes the event to Firestore under the signed-in user's email. It can also add the event to the
 * device calendar (addEventToCalendar, using calendarId from getCalendarId) and schedule an alarm
 * that starts FloatingViewService at the start time.
 */
package com.seltaza.linkedout.Activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltaza.linkedout.Helper.Events;
import com.seltaza.linkedout.Helper.FloatingViewService;
import com.seltaza.linkedout.R;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AddEventsActivity extends AppCompatActivity {

    TextView startDate;
    TextView endDate;
    TextView eventName;
    TextView startTime;
    TextView endTime;
    TextView eventLocation;
    Switch addToCalendar;
    Switch bubble;
    /**
     * Years for the start and end dates, kept apart from the shown text because the "EEEE, dd MMM"
     * format has no year. addEvent appends them again before parsing.
     */
    int startYear;
    int endYear;
    ProgressBar progress;
    /**
     * Calendar row used for inserts. onCreate sets it to 1, and getCalendarId replaces it only
     * when a matching calendar is found.
     */
    long calendarId;
    /**
     * Columns read from the Calendars provider; the index constants below must match their order
     * here.
     */
    public static final String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT         // 3
    };
    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_events);
        // Set before the permission check so that a calendar id exists even when permission is
        // denied or no calendar matches.
        calendarId=1L;
        Calendar calendar = Calendar.getInstance();


        // When permission is missing, this call starts a request instead, and getCalendarId then
        // runs from onRequestPermissionsResult.
        if (isCalendarPermissionGranted()){
            getCalendarId();
        }

        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMM", Locale.getDefault());

        startDate = findViewById(R.id.eventStartDate);
        endDate = findViewById(R.id.eventEndDate);
        eventName = findViewById(R.id.addEventName);
        startTime = findViewById(R.id.eventStartTime);
        endTime = findViewById(R.id.eventEndTime);
        eventLocation = findViewById(R.id.addEventLocation);
        progress = findViewById(R.id.addEventProgress);
        progress.setVisibility(View.GONE);


        // Both dates start as today with the same year, and the times start as a nine-to-five
        // default in the "hh:mm a" style that addEvent parses.
        startDate.setText(sdf.format(calendar.getTime()));
        endDate.setText(sdf.format(calendar.getTime()));
        startTime.setText("09:00 am");
        endTime.setText("05:00 pm");
        endYear = calendar.get(Calendar.YEAR);
        startYear = calendar.get(Calendar.YEAR);

        bubble = findViewById(R.id.switch2);
        addToCalendar = findViewById(R.id.switch3);
        addToCalendar.setChecked(true);
    }


    /**
     * Looks up the Google calendar whose account name and owner both equal the signed-in user's
     * email.
     */
    public void getCalendarId(){
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();

        ContentResolver cr = getContentResolver();
        Uri eventsUri = CalendarContract.Calendars.CONTENT_URI;

        String selection = "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND ("
                + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?) AND ("
                + CalendarContract.Calendars.OWNER_ACCOUNT + " = ?))";
        // The same email fills the first and third placeholders of the selection, and the second
        // is the Google account type.
        String[] selectionArgs = new String[]{email, "com.google",
                email};
        // Submit the query and get a Cursor object back.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Cursor curCid = cr.query(eventsUri, EVENT_PROJECTION,
                selection,
                selectionArgs, null);
        // If several calendars match, the last row read wins. If none match, calendarId keeps its
        // earlier value.
        while(curCid.moveToNext()){
            long id = curCid.getLong(PROJECTION_ID_INDEX);
            String displayName = curCid.getString(PROJECTION_DISPLAY_NAME_INDEX);
            String accountName = curCid.getString(PROJECTION_ACCOUNT_NAME_INDEX);
            String ownerName = curCid.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
            this.calendarId = id;

        }
        Log.e("calendar id", calendarId +" ");
        curCid.close();

    }



    public void getEndDate(View view){
        getDate((TextView) view);
    }

    public void getStartDate(View v){
        getDate((TextView) v);
    }

    /**
     * Opens a date picker set to today and writes the chosen day into target in the "EEEE, dd MMM"
     * form, such as "Monday, 03 Mar".
     */
    public void getDate(final TextView target){

        final Calendar dateSelected = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMM", Locale.getDefault());

       DatePickerDialog datePickerDialog =  new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Hour and minute are zeroed because only the day is displayed.
                dateSelected.set(year, month, dayOfMonth, 0, 0);

                // Choosing a start date also resets the end date and end year to that same day.
                // Choosing an end date updates only the end year.
                if (target.getId() == startDate.getId()){
                    startYear= dateSelected.get(Calendar.YEAR);
                    endYear = dateSelected.get(Calendar.YEAR);
                    endDate.setText(sdf.format(dateSelected.getTime()));
                }
                else if(target.getId() == endDate.getId()){
                    endYear=dateSelected.get(Calendar.YEAR);
                }
                target.setText(sdf.format(dateSelected.getTime()));
            }
        }, dateSelected.get(Calendar.YEAR), dateSelected.get(Calendar.MONTH), dateSelected.get(Calendar.DAY_OF_MONTH));

       datePickerDialog.show();

    }

    /**
     * Builds the event from the form fields and persists it; the button that was pressed is passed
     * as view.
     */
    public void addEvent(View view){
        String eventName = this.eventName.getText().toString();
        String eventLocation = this.eventLocation.getText().toString();
        SimpleDateFormat format = new SimpleDateFormat("MMMM-yyyy-dd",Locale.getDefault());
        SimpleDateFormat strToTimeStamp = new SimpleDateFormat("MMMM-yyyy-dd hh:mm a", Locale.getDefault());
        SimpleDateFormat displayFormat = new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.getDefault());
        String startDate = null;
        String endDate = null;
        try {
            // The shown text plus the year, such as "Monday, 03 Mar " followed by the year, is
            // parsed with the display format and re-formatted as "MMMM-yyyy-dd", giving "March-",
            // the year, and "-03".
            startDate = format.format(displayFormat.parse(this.startDate.getText().toString()+" "+startYear));
            endDate = format.format(displayFormat.parse(this.endDate.getText().toString()+" "+endYear));
        }
        catch (ParseException e){
            e.printStackTrace();
        }

        // Times are kept as the shown "hh:mm a" text, which strToTimeStamp parses after the
        // rebuilt date.
        String startTime = this.startTime.getText().toString();
        String endTime = this.endTime.getText().toString();

       // A failed date parse leaves startDate null, so this same branch (the "Enter Event Name"
       // toast) also covers that case.
       if (eventName.length()>0 && startDate!=null){
            progress.setVisibility(View.VISIBLE);
            // Disabling the pressed button stops a second submit while the event is being saved.
            view.setEnabled(false);
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

           Events event = new Events(eventName, eventLocation, startDate, endDate, startTime, endTime);
           if (user!=null){
               String email = user.getEmail();
                if (email!=null){


                    DocumentReference reference = FirebaseFirestore.getInstance().collection("users").document(email).collection("Events").document();

                    // The write is started without waiting for its result; the screen closes a few
                    // lines later.
                    reference.set(event);
                    if (addToCalendar.isChecked()) {

                        try {
                            // Example: "March-", the year, "-03", a space and "09:00 am" parse to
                            // that morning's epoch milliseconds in the default time zone.
                            long startTimeInMillis = strToTimeStamp.parse(startDate + " " + startTime).getTime();
                            long endTimeInMillis = strToTimeStamp.parse(endDate + " " + endTime).getTime();
                            addEventToCalendar(event, startTimeInMillis, endTimeInMillis);
                        }
                        catch (ParseException e){
                            e.printStackTrace();
                        }
                    }

                    // Schedules FloatingViewService to start at the event's start time with the
                    // event name, start date and Firestore id as extras.
                    if (bubble.isChecked()){
                        Intent intent = new Intent(getApplicationContext(), FloatingViewService.class);
                        intent.putExtra("bubble_event", eventName)
                                .putExtra("bubble_event_start_date", startDate)
                                .putExtra("bubble_event_id", reference.getId());
                        // If parsing below fails, this calendar stays at the current moment, so
                        // the alarm is set for now.
                        Calendar calendar = Calendar.getInstance();
                        try {
                            Date date = strToTimeStamp.parse(startDate+" "+startTime);
                            String [] dateString = new String[5];
                            // Each part is printed in 24-hour and zero-based-safe text and read
                            // back; for a start of "05:00 pm", "HH" gives "17" and HOUR_OF_DAY
                            // becomes 17.
                            dateString[0] = (String) DateFormat.format("yyyy",date);
                            dateString[1] = (String) DateFormat.format("MM",date);
                            dateString[2] = (String) DateFormat.format("dd",date);
                            dateString[3] = (String) DateFormat.format("HH",date);
                            dateString[4] = (String) DateFormat.format("mm",date);
                            calendar.set(Calendar.YEAR, Integer.parseInt(dateString[0]));
                            calendar.set(Calendar.DATE, Integer.parseInt(dateString[2]));
                            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dateString[3]));
                            calendar.set(Calendar.MINUTE, Integer.parseInt(dateString[4]));
                            // Calendar.MONTH counts from 0, so the "MM" value is reduced by one.
                            calendar.set(Calendar.MONTH, Integer.parseInt(dateString[1])-1);
                            calendar.set(Calendar.SECOND, 00);
                        }
                        catch (ParseException e){
                            e.printStackTrace();
                        }

                        Log.e("time", calendar.getTime().toString()+" "+reference.getId());

                        // Using the current time as the request code gives each scheduled bubble
                        // its own PendingIntent in practice, so FLAG_UPDATE_CURRENT does not
                        // overwrite an earlier one.
                        PendingIntent pendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);


                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        if (alarmManager != null) {
                            // RTC_WAKEUP fires at wall-clock time and wakes the device if it is
                            // asleep.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                        }

                    }

                    progress.setVisibility(View.GONE);
                    Toast.makeText(this, "Event Added", Toast.LENGTH_SHORT).show();

                    finish();

                }
            }

        }
        else{
            Toast.makeText(this, "Enter Event Name", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns true only when both calendar permissions are already held. Otherwise it asks for
     * both with request code 120 and returns false at once; the answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean isCalendarPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("TAG","Permission is checking");
            if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                Log.d("TAG","Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 120);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.d("TAG","Permission is granted");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 120:
                // Both results must be granted; index 0 is READ_CALENDAR and index 1 is
                // WRITE_CALENDAR, in the order they were requested.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED & grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    //resume tasks needing this permission
                    Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show();
                    getCalendarId();

                } else {
                    Toast.makeText(getApplicationContext(), "Need calendar permissiom to add event to your calendar.", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    /**
     * Records the event in local preferences and inserts it into the device calendar; startTime
     * and endTime are epoch milliseconds.
     */
    public void addEventToCalendar(Events event, long startTime, long endTime){
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Gson gson = new Gson();

            List<Events> events = new ArrayList<>();

            SharedPreferences sharedPreferences = getSharedPreferences("Linked_Out_Data", MODE_PRIVATE);

            // "none" marks an empty store. Otherwise the stored JSON is read back as a list of
            // Events, and the new event is appended.
            String allEvents = sharedPreferences.getString("calendar_events_synced", "none");
            if (!allEvents.equals("none")){
                Type type = new TypeToken<List<Events>>(){}.getType();
                events = gson.fromJson(allEvents, type);


            }

            events.add(event);
            String eventsToSave = gson.toJson(events);
            // The local list is saved before the calendar insert, so it grows even if the insert
            // later throws.
            sharedPreferences.edit().putString("calendar_events_synced", eventsToSave).apply();


            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();

            values.put(CalendarContract.Events.DTSTART, startTime);
            values.put(CalendarContract.Events.DTEND, endTime);
            values.put(CalendarContract.Events.TITLE, event.getName());
            // Uses whatever calendarId holds at submit time: the looked-up id, or 1 if no lookup
            // succeeded.
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
            // The time zone is needed for timed events; the default is the zone the start and end
            // milliseconds were parsed in.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            cr.insert(CalendarContract.Events.CONTENT_URI, values);


        }
        catch (Exception e){
            // Any failure here is only logged, so addEvent continues and still finishes the
            // screen.
            Log.e("AddEventException", e.getMessage());
        }
    }

    public void goBack(View v){
        finish();
    }

    /**
     * Opens a 12-hour time picker set to the current time and writes the choice into the tapped
     * TextView as "hh:mm a".
     */
    public void getTime(View v){
        final TextView textView = (TextView)v;
        final Calendar calendar = Calendar.getInstance();
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);

        final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute matter here because the output format shows no date. For
                // example, 17 and 30 display as "05:30" with the locale's afternoon marker.
                calendar.set(0,0,0,hourOfDay,minute);
                textView.setText(sdf.format(calendar.getTime()));

            }
        },h,m,false);

        timePickerDialog.show();


    }

}
