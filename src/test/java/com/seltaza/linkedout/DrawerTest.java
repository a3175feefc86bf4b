/*
 * Drives the home screen's navigation drawer by item position and checks what each entry opens,
 * then exercises the feedback form's empty and filled submissions. The click helper drains
 * Robolectric's queue of started activities before each click. The intent it returns therefore
 * belongs to that click alone, or is null when nothing was started.
 */
package com.seltaza.linkedout;

import static com.seltaza.linkedout.TestSupport.idle;
import static com.seltaza.linkedout.TestSupport.prefs;
import static com.seltaza.linkedout.TestSupport.signIn;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.*;
import com.seltaza.linkedout.Activities.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen's drawer and the feedback screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Builds the row's view from the adapter and fires the list's item click at that position as
     * if it were tapped, then idles so posted work runs.
     */
    private static Intent click(MainHome home, ListView list, int position) {
        while (shadowOf(home).getNextStartedActivity() != null) ; // drop earlier starts
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void drawerShowsUserAndOpensItsScreensAndSignsOut() {
        signIn("acct-drawer@example.com", true);
        MainHome home = Robolectric.buildActivity(MainHome.class).setup().get();
        idle();
        ListView list = home.findViewById(R.id.leftDrawer);
        // Position 0 is the header, whose name is the part of the email before the at sign.
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("acct-drawer", ((TextView) header.findViewById(R.id.user_name)).getText().toString());
        assertEquals("acct-drawer@example.com", ((TextView) header.findViewById(R.id.user_mail)).getText().toString());

        assertEquals(FeedbackActivity.class.getName(), click(home, list, 1).getComponent().getClassName());
        Intent invite = click(home, list, 2);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        assertEquals("Install LinkedOut for Event based contact management "
                + "https://play.google.com/store/apps/details?id=com.seltaza.linkedout",
                invite.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(SubscriptionActivity.class.getName(), click(home, list, 3).getComponent().getClassName());

        // Sign-out starts nothing until the confirm dialog's positive button is pressed.
        assertNull(click(home, list, 4));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signing out also removes the onboarding flag, opens MainActivity and finishes the home
        // screen.
        assertFalse(prefs().contains(Constants.ONBOARD_VIEWED));
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void feedbackIsStoredWithSenderOrAskedFor() {
        signIn("acct-feedback@example.com", true);
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText text = a.findViewById(R.id.feedFeedback);
        ViewGroup root = (ViewGroup) text.getParent();
        // The send control is the third child of the feedback field's parent. With the field
        // empty, it only shows a toast and keeps the screen open.
        root.getChildAt(2).performClick();
        assertEquals("Enter Feedback ", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        text.setText("Great app");
        root.getChildAt(2).performClick();
        // The query starts before idling, so its result also covers the write the click made.
        // Exactly one document must match this sender.
        Task<QuerySnapshot> sent = FirebaseFirestore.getInstance().collection("Feedback")
                .whereEqualTo("email", "acct-feedback@example.com").get();
        idle();
        java.util.Iterator<DocumentSnapshot> docs = sent.getResult().iterator();
        DocumentSnapshot doc = docs.next();
        assertFalse(docs.hasNext());
        assertEquals("acct-feedback", doc.get("name"));
        assertEquals("Great app", doc.get("feedback"));
        // The time field must be a non-space token, a dash, two digits, a dash, four digits, a
        // space, then two-digit hours and minutes.
        assertTrue(String.valueOf(doc.get("time")).matches("\\S+-\\d\\d-\\d{4} \\d\\d:\\d\\d"));
        assertTrue(a.isFinishing());
    }
}
