/*
 * Robolectric tests for AddContactToEvent. A stub contacts provider, built on AddEventTest's
 * calendar stub, answers every query with one phone contact and records the batches applied to it.
 * open signs a user in, grants WRITE_CONTACTS, registers the stub, seeds event ev1 with a
 * contacts_count of 2 and launches the activity with matching extras. The tests check that a saved
 * contact lands in Firestore and the phone, that picking a phone contact fills the form, and that
 * incomplete input is refused.
 */
package com.seltaza.linkedout;

import static com.seltaza.linkedout.AddEventTest.*;
import static com.seltaza.linkedout.TestSupport.signIn;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.*;
import android.widget.TextView;

import com.google.firebase.firestore.*;
import com.seltaza.linkedout.Activities.AddContactToEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    /** The phone's contacts: only "Ann Lee"; batches are recorded. */
    public static class ContactsProvider extends CalendarProvider {
        /**
         * Collects every operation of every applied batch, so a test can count what the activity
         * wrote to the phone.
         */
        final List<ContentProviderOperation> ops = new ArrayList<>();
        @Override public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> batch) {
            ops.addAll(batch);
            return new ContentProviderResult[0];
        }
        /**
         * Only the URI picks the answer, and the projection, selection and sort are ignored. The
         * Phone URI gets one number, the Email URI gets one address, and any other URI gets the
         * single contact row with id 7, name "Ann Lee" and HAS_PHONE_NUMBER "1".
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c;
            if (u.equals(Phone.CONTENT_URI)) {
                (c = new MatrixCursor(new String[]{Phone.NUMBER})).addRow(new Object[]{"555-0101"});
            } else if (u.equals(Email.CONTENT_URI)) {
                (c = new MatrixCursor(new String[]{Email.ADDRESS})).addRow(new Object[]{"ann@lee.com"});
            } else {
                (c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER})).addRow(new Object[]{"7", "Ann Lee", "1"});
            }
            return c;
        }
    }

    /**
     * Replaced by each open call, so it always holds the stub of the current test.
     */
    private ContactsProvider phone;
    private DocumentReference event;

    private AddContactToEvent open(String email) {
        signIn(email, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Creating the stub under ContactsContract.AUTHORITY sends the activity's contacts reads
        // and batches to it.
        phone = Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY).get();
        event = events(email).document("ev1");
        // Starting from 2 lets the tests tell an increment (3) from no write (2).
        event.set(Map.of("name", "Expo", "contacts_count", 2));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddContactToEvent.class)
                .putExtra("event", "Expo").putExtra("event_id", "ev1").putExtra("contact_count", 2);
        // setup drives the activity through its lifecycle until it is visible, so its views can be
        // filled and clicked.
        return Robolectric.buildActivity(AddContactToEvent.class, intent).setup().get();
    }

    private static TextView field(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Last name and email are fixed. Only the first name and phone vary, because those are the two
     * fields the refusal test blanks.
     */
    private static void fill(Activity a, String first, String phone) {
        field(a, R.id.contactFName).setText(first);
        field(a, R.id.contactLName).setText("Stone");
        field(a, R.id.contactPhone).setText(phone);
        field(a, R.id.contactEmail).setText("bob@stone.com");
    }

    /**
     * Reads the count as a Number because Firestore returns integers as Long.
     */
    private int count() {
        return ((Number) event.get().getResult().get("contacts_count")).intValue();
    }

    @Test
    public void addContactSavesToEventAndPhone() {
        AddContactToEvent activity = open("addcontact@example.com");
        fill(activity, "Bob", "555-0202");
        click(activity, "Add Contact");
        List<DocumentSnapshot> docs = docs(event.collection("Contacts"));
        assertEquals(1, docs.size());
        assertEquals(Arrays.asList("Bob", "Stone", "555-0202", "bob@stone.com"), Arrays.asList(docs.get(0).get("fname"),
                docs.get(0).get("lname"), docs.get(0).get("phone"), docs.get(0).get("email")));
        assertEquals(3, count());
        // The save is checked as a single batch of four operations whose first one targets
        // RawContacts.
        assertEquals(4, phone.ops.size());
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, phone.ops.get(0).getUri());
        // The activity closes itself after a successful save.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickFromContactsFillsTheFields() {
        AddContactToEvent activity = open("pickcontact@example.com");
        click(activity, "Pick from phone contacts");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned URI names contact 7, the id of the stub's one row. The stub ignores the
        // URI, but this keeps the result consistent with it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The display name "Ann Lee" is split at the space into first name "Ann" and last name
        // "Lee".
        assertEquals("Ann", field(activity, R.id.contactFName).getText().toString());
        assertEquals("Lee", field(activity, R.id.contactLName).getText().toString());
        assertEquals("555-0101", field(activity, R.id.contactPhone).getText().toString());
        assertEquals("ann@lee.com", field(activity, R.id.contactEmail).getText().toString());
    }

    @Test
    public void contactNeedsNameAndPhone() {
        AddContactToEvent activity = open("addcontact-empty@example.com");
        // Two cases, a blank first name and then a blank phone. The toast log is reset each time,
        // so the assertion reads only this click's toast.
        for (String[] c : new String[][]{{"", "555-0202"}, {"Bob", ""}}) {
            ShadowToast.reset();
            fill(activity, c[0], c[1]);
            click(activity, "Add Contact");
            assertEquals("Enter contact name and phone number", ShadowToast.getTextOfLatestToast());
        }
        // After both refusals nothing has been written to Firestore or the phone, the count is
        // still 2 and the screen stays open.
        assertEquals(0, docs(event.collection("Contacts")).size());
        assertEquals(2, count());
        assertEquals(0, phone.ops.size());
        assertFalse(activity.isFinishing());
    }
}
