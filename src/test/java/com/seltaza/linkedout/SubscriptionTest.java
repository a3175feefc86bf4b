package com.seltaza.linkedout;

import static com.seltaza.linkedout.TestSupport.idle;
import static com.seltaza.linkedout.TestSupport.prefs;
import static com.seltaza.linkedout.TestSupport.signIn;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.seltaza.linkedout.Activities.SubscriptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The plan cached at app start from users/{email} and the subscription screen. The Firestore
 * stand-in's get() of a document never fails, so the "Check your internet connection." branch
 * is not reachable here.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private static final long HOUR = 60 * 60 * 1000L;

    /** Seeds users/{email}, then starts the app as Android would at process start. */
    private static void startApp(String email, long current, long end) {
        Map<String, Object> user = new HashMap<>();
        user.put("current_date", new Date(current));
        user.put("subscribe_end", new Date(end));
        FirebaseFirestore.getInstance().collection("users").document(email).set(user);
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        idle();
    }

    private static String text(SubscriptionActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsStoredFiguresThenTheServers() {
        signIn("acct-sub@example.com", true);
        long now = System.currentTimeMillis();
        startApp("acct-sub@example.com", now - 240 * HOUR, now + 132 * HOUR);
        assertEquals(Constants.PRO, prefs().getString(Constants.SUBSCRIBE_PLAN, null));

        // Only created: the later lifecycle steps of setup() would already run the server's answer.
        SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).create().get();
        assertEquals("15 days left", text(a, R.id.subscribe_days_left));
        assertEquals("PRO", text(a, R.id.subscribe_plan));
        idle();
        // App moved the document's current_date to now, so the server has 5.5 days left.
        assertEquals("5 days left", text(a, R.id.subscribe_days_left));
        assertEquals("PRO", text(a, R.id.subscribe_plan));
    }

    @Test
    public void wholeDaysLeftDecideThePlan() {
        signIn("acct-subrule@example.com", true);
        Object[][] cases = {{36L, "PRO", "1 days left"}, {23L, "BASIC", "Upgrade to pro"},
                {-48L, "BASIC", "Upgrade to pro"}};
        for (Object[] c : cases) {
            long now = System.currentTimeMillis();
            startApp("acct-subrule@example.com", now, now + (Long) c[0] * HOUR);
            assertEquals("" + c[0], c[1], prefs().getString(Constants.SUBSCRIBE_PLAN, null));

            // The screen rewrites a stale stored plan from the server's figures.
            prefs().edit().putString(Constants.SUBSCRIBE_PLAN, "STALE").apply();
            SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
            idle();
            assertEquals("" + c[0], c[2], text(a, R.id.subscribe_days_left));
            assertEquals("" + c[0], c[1], text(a, R.id.subscribe_plan));
        }
    }
}
