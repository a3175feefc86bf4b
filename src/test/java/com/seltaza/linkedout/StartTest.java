/*
 * Launches MainHome under three account states and checks how it routes each one. A signed-in,
 * onboarded user stays on MainHome and sees the current month with a two-row event list. A
 * signed-out user is sent to MainActivity. A signed-in user who has not been onboarded is sent to
 * OnBoardingActivity. That last test then checks that nothing is stored under that account's
 * events. Sign-in and the onboarding flag come from TestSupport.signIn, which writes
 * ONBOARD_VIEWED for the chosen case.
 */
package com.seltaza.linkedout;

import static com.seltaza.linkedout.TestSupport.idle;
import static com.seltaza.linkedout.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.seltaza.linkedout.Activities.MainActivity;
import com.seltaza.linkedout.Activities.MainHome;
import com.seltaza.linkedout.Activities.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsHomeToSignedInOnboardedUser() {
        signIn("start@example.com", true);
        MainHome home = Robolectric.buildActivity(MainHome.class).setup().get();
        idle();
        // The expected month name uses the default locale and today's date, the same inputs the
        // screen formats, so the check holds on any machine's locale.
        assertEquals(new SimpleDateFormat("MMMM", Locale.getDefault()).format(new Date()),
                ((TextView) home.findViewById(R.id.monthEvent)).getText().toString());
        // The header row and the month's placeholder event, seeded on the first start.
        RecyclerView list = home.findViewById(R.id.eventRecycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(!home.isFinishing());
    }

    @Test
    public void launcherSendsSignedOutUserToSignIn() {
        FirebaseAuth.getInstance().signOut();
        MainHome home = Robolectric.buildActivity(MainHome.class).setup().get();
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherSendsNewUserToOnboarding() {
        // Passing false stores ONBOARD_VIEWED as false, which is what routes this signed-in user
        // away from home.
        signIn("new@example.com", false);
        MainHome home = Robolectric.buildActivity(MainHome.class).setup().get();
        assertTrue(home.isFinishing());
        Intent started;
        boolean onboarding = false;
        // Drains every start the activity recorded, because more than one may be queued.
        // Onboarding passes if any intent names OnBoardingActivity; intents with no component are
        // skipped.
        while ((started = shadowOf(home).getNextStartedActivity()) != null) {
            onboarding |= started.getComponent() != null
                    && OnBoardingActivity.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(onboarding);
        // Nothing of home runs for that user: no month placeholder is written.
        idle();
        // An empty iterator means no event document exists for this account after the looper has
        // run.
        assertFalse(AddEventTest.events("new@example.com").get().getResult().iterator().hasNext());
    }
}
