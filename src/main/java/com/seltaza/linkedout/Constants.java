/*
 * Shared string names: the Firestore collection names, the shared-preferences file and its keys,
 * and the two plan values stored under SUBSCRIBE_PLAN.
 */
package com.seltaza.linkedout;

public class Constants {
    /**
     * Collections nest as users/<email>/Events/<event id>/Contacts, as used when saving an event
     * contact.
     */
    public static final String USERS = "users";
    public static final String EVENTS = "Events";
    public static final String CONTACTS = "Contacts";
    public static final String FEEDBACK = "Feedback";
    public static final String SHARED_PREF = "Linked_Out_Data";
    public static final String BUBBLE_EVENT = "bubble_event";
    public static final String BUBBLE_EVENT_ID = "bubble_event_id";
    public static final String BUBBLE_ON_EVENT_ID = "bubble_on_event_id";
    public static final String BUBBLE_CONTACT_COUNT = "bubble_contact_count";
    public static final String BUBBLE_EVENT_START_DATE = "bubble_event_start_date";
    public static final String ADD_TO_PHONE_CONTACT = "add_phone_contact";

    public static final String CALENDAR_EVENTS_SYNCED = "calendar_events_synced";
    public static final String NOTIFICATION_DATE = "notification_date";
    /**
     * Used both as a preference key and as a field name in the user's Firestore document.
     */
    public static final String CURRENT_DATE = "current_date";
    public static final String SUBSCRIBE_PLAN = "subscribe_plan";
    public static final String SUBSCRIBE_START = "subscribe_start";
    public static final String SUBSCRIBE_END = "subscribe_end";
    public static final String BASIC = "BASIC";
    public static final String PRO = "PRO";
    public static final String FIRST_CALENDAR_SYNC = "first_calendar_sync";
    public static final String ONBOARD_VIEWED = "onboard_viewed";
    public static final String EVENT_MONTH = "event_month";
}
