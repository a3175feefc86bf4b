/*
 * Covers the screen that lists one event's contacts: live updates ordered by timestamp, the call
 * and mail actions, long-press deletion, and the contacts_count field kept equal to the number of
 * contacts. Contacts and counts are written and read straight through Firestore. Each check idles
 * or lays out the list first so that listener callbacks have landed. The second test closes the
 * screen and then adds a contact, proving that no listener of the closed screen still updates the
 * count.
 */
package com.seltaza.linkedout;

import static android.os.Looper.getMainLooper;
import static com.seltaza.linkedout.HomeTest.laidOut;
import static com.seltaza.linkedout.HomeTest.row;
import static com.seltaza.linkedout.HomeTest.text;
import static com.seltaza.linkedout.TestSupport.idle;
import static com.seltaza.linkedout.TestSupport.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.seltaza.linkedout.Activities.EventContactActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventContactTest {

    /**
     * Writes one contact under the given id. The last name is always X and the phone is 555- plus
     * the id, so a dialled number shows which contact was called. The set is not awaited, so the
     * caller must idle or lay out before checking.
     */
    static void contact(CollectionReference contacts, String id, String fname, String email, long timestamp) {
        Map<String, Object> c = new HashMap<>();
        c.put("fname", fname);
        c.put("lname", "X");
        c.put("phone", "555-" + id);
        c.put("email", email);
        c.put("timestamp", timestamp);
        contacts.document(id).set(c);
    }

    /**
     * Reads contacts_count from the event document. It throws if the field is missing and assumes
     * the get has already finished.
     */
    private static int count(DocumentReference event) {
        return ((Number) event.get().getResult().get("contacts_count")).intValue();
    }

    @Test
    public void liveContactsNewestFirstCallMailCountKeptAndLongPressDeletes() {
        String email = "contacts@example.com";
        signIn(email, true);
        DocumentReference event = HomeTest.events(email).document("expo");
        HomeTest.put(HomeTest.events(email), "expo", "Expo", "May-2026-02", 2);
        CollectionReference contacts = event.collection("Contacts");
        contact(contacts, "1", "Ann", "", 100L);
        contact(contacts, "2", "Bob", "bob@example.com", 300L);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EventContactActivity.class)
                .putExtra("event", "Expo").putExtra("event_id", "expo").putExtra("contact_count", 2);
        EventContactActivity screen = Robolectric.buildActivity(EventContactActivity.class, i).setup().get();
        RecyclerView rv = laidOut(screen, R.id.contactRecycler);
        // Newest first by timestamp, so 300 comes before 100.
        assertEquals("Bob X", text(rv, 0, R.id.contactName));
        assertEquals("Ann X", text(rv, 1, R.id.contactName));

        row(rv, 0, R.id.callNumber).performClick();
        // Without CALL_PHONE, the button only requests the permission, which Robolectric records
        // as a started activity. No call intent follows it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row(rv, 0, R.id.callNumber).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number belongs to the contact at position 0, id 2.
        assertEquals("tel:555-2", call.getDataString());
        row(rv, 0, R.id.sendMail).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"bob@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Timestamp 200 sorts between 300 and 100, so the new contact lands at position 1. The
        // screen itself raises contacts_count to 3.
        contact(contacts, "3", "Cat", "", 200L);
        rv = laidOut(screen, R.id.contactRecycler);
        assertEquals("Cat X", text(rv, 1, R.id.contactName));
        assertEquals(3, count(event));

        // Long press on Cat, confirm Yes.
        View cat = rv.findViewHolderForAdapterPosition(1).itemView;
        // Only a DOWN is sent. Advancing the main looper past the tap and long-press timeouts lets
        // the long press fire without any UP.
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                (cat.getLeft() + cat.getRight()) / 2f, (cat.getTop() + cat.getBottom()) / 2f, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", ((TextView) confirm.findViewById(R.id.alertTitle)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rv = laidOut(screen, R.id.contactRecycler);
        // Confirming removes the document, and both the list and the count drop back to two.
        assertFalse(contacts.document("3").get().getResult().exists());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Ann X", text(rv, 1, R.id.contactName));
        assertEquals(2, count(event));

        // Deleting the rest from outside the screen still brings up the empty layout and drives
        // the count to 0.
        contacts.document("1").delete();
        contacts.document("2").delete();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noContactsLayout).getVisibility());
        assertEquals(0, count(event));
    }

    @Test
    public void returningToTheScreenKeepsOneListener() {
        signIn("resume@example.com", true);
        CollectionReference events = HomeTest.events("resume@example.com");
        HomeTest.put(events, "fair", "Fair", "May-2026-03", 0);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EventContactActivity.class)
                .putExtra("event", "Fair").putExtra("event_id", "fair");
        ActivityController<EventContactActivity> screen = Robolectric.buildActivity(EventContactActivity.class, i).setup();
        // A pause and resume cycle comes before the destroy, so any listener it registers must
        // also be gone by the check below.
        screen.pause().resume();
        idle();
        screen.pause().stop().destroy();
        // No listener of the closed screen is left to count this contact.
        contact(events.document("fair").collection("Contacts"), "1", "Ann", "", 1L);
        idle();
        // Zero means nothing recounted after the screen closed; a live listener would have set the
        // count to 1.
        assertEquals(0, count(events.document("fair")));
    }
}
