package com.seltaza.linkedout.Helper;

/**
 * An event as stored in users/{email}/Events and, as JSON, in the calendar_events_synced
 * preference. Dates are "MMMM-yyyy-dd" and times "hh:mm a" in the default locale. The field names
 * are the Firestore and Gson keys, so renaming one leaves stored data under the old name.
 */
public class Events {
    private String name;
    private String location;
    private String start_date;
    private String end_date;
    private String start_time;
    private String end_time;
    private int contacts_count;

    /**
     * Needed by Firestore's toObject and by Gson.
     */
    public Events() {
    }

    public Events(String name, String location, String start_date, String end_date, String start_time, String end_time) {
        this.name = name;
        this.location = location;
        this.start_date = start_date;
        this.end_date = end_date;
        this.start_time = start_time;
        this.end_time = end_time;
    }

    // Firestore writes a field only when it has a getter, so every field has one.
    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public int getContacts_count() {
        return contacts_count;
    }
}
