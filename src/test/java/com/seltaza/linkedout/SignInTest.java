package com.seltaza.linkedout;

import static android.os.Looper.getMainLooper;
import static com.seltaza.linkedout.TestSupport.idle;
import static com.seltaza.linkedout.TestSupport.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.seltaza.linkedout.Activities.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Sign-in and onboarding, the screens a new user passes before MainHome. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so call this once per
     * expected start. If nothing was started, the chained call throws and the test fails.
     */
    private static void assertWentHome(Activity a) {
        assertEquals(MainHome.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void signInNeedsBothFieldsThenOpensHome() {
        // The FirebaseAuth instance is a process-wide singleton, so a user signed in by another
        // test would otherwise still be current here.
        FirebaseAuth.getInstance().signOut();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.signInButton).performClick();
        // Runs the tasks posted to the main looper, so the toast and any sign-in callbacks have
        // happened before the assertions.
        idle();
        assertEquals("Enter email and password", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The empty form must not leave the screen; the assertion at the end shows that a filled
        // form does.
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.signInEmail)).setText("acct-signin@example.com");
        ((EditText) a.findViewById(R.id.signInPassword)).setText("pw123456");
        a.findViewById(R.id.signInButton).performClick();
        idle();
        assertEquals("acct-signin@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertWentHome(a);
    }

    @Test
    public void onboardingWalksFivePagesOrIsCancelledFromPageTwo() {
        OnBoardingActivity a = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        ViewGroup content = a.findViewById(R.id.onboard_content);
        // The Next control is found by position, as the third child of the parent of
        // onboard_content, so reordering that layout breaks this lookup.
        View next = ((ViewGroup) content.getParent()).getChildAt(2);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.onboard_cancel).getVisibility());
        next.performClick();
        // One click shows page two by putting the page-2 image first in the content group.
        assertEquals(R.id.onboard_2_image, content.getChildAt(0).getId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.onboard_cancel).getVisibility());
        next.performClick();
        next.performClick();
        next.performClick();
        // After four clicks the user is on page five and the flag is still unset, so it is written
        // only on leaving the last page.
        assertFalse(prefs().getBoolean(Constants.ONBOARD_VIEWED, false));
        next.performClick();
        assertTrue(prefs().getBoolean(Constants.ONBOARD_VIEWED, false));
        assertWentHome(a);

        prefs().edit().remove(Constants.ONBOARD_VIEWED).apply();
        ActivityController<OnBoardingActivity> controller = Robolectric.buildActivity(OnBoardingActivity.class).setup();
        OnBoardingActivity b = controller.get();
        ((ViewGroup) b.findViewById(R.id.onboard_content).getParent()).getChildAt(2).performClick();
        // Cancel is visible from page two onward, as checked above, so this click leaves from page
        // two.
        b.findViewById(R.id.onboard_cancel).performClick();
        assertTrue(prefs().getBoolean(Constants.ONBOARD_VIEWED, false));
        assertWentHome(b);
        // Closed on page 2, the image loop posts no more swaps.
        controller.destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Robolectric's clock has been moved two seconds ahead, so anything due in that time has
        // already run. A task still scheduled after the current uptime, such as a further image
        // swap, would make this fail.
        assertFalse(shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
    }
}
