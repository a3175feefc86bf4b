package com.seltaza.linkedout;

import static com.seltaza.linkedout.TestSupport.idle;
import static com.seltaza.linkedout.TestSupport.prefs;
import static com.seltaza.linkedout.TestSupport.signIn;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.seltaza.linkedout.Activities.MainHome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** The update check MainHome runs against remote config; the installed versionCode is 1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Every call sets all four keys, so earlier values never leak into a case. The URL only fills
     * the key and no assertion uses it.
     */
    private static void config(boolean required, int current, int notify) {
        Map<String, Object> values = new java.util.HashMap<>();
        values.put(ForceUpdateChecker.KEY_UPDATE_REQUIRED, required);
        values.put(ForceUpdateChecker.KEY_CURRENT_VERSION, current);
        values.put(ForceUpdateChecker.KEY_NOTIFY_VERSION, notify);
        values.put(ForceUpdateChecker.KEY_UPDATE_URL, "https://example.com/app");
        FirebaseRemoteConfig.getInstance().setDefaults(values);
    }

    private static void launch() {
        // setup runs the create, start and resume lifecycle. idle then runs the work it posted,
        // such as building the dialog or the notification.
        Robolectric.buildActivity(MainHome.class).setup();
        idle();
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The remote config stand-in is process-wide: put App's defaults back. */
    @After
    public void restoreDefaults() {
        // Versions of 1 equal the installed versionCode, so with nothing required, later tests see
        // neither a prompt nor a notification.
        config(false, 1, 1);
    }

    @Test
    public void newerVersionForcesDialogAndNotifiesOncePerDay() {
        signIn("acct-update@example.com", true);
        config(true, 2, 2);
        launch();
        assertEquals("New version available",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Counts notifications currently posted by the app; one shows that the notify threshold
        // fired.
        assertEquals(1, shadowOf(manager()).size());

        // The user dismisses it; a second launch the same day posts none.
        manager().cancelAll();
        // A same-day relaunch with the same config posts nothing, because the stored notification
        // date from the first launch is still in preferences.
        launch();
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void forcedPromptAndNotificationHaveTheirOwnThresholds() {
        signIn("acct-update-rule@example.com", true);
        // Current version above but not required: no dialog, the notification still comes.
        config(false, 2, 2);
        launch();
        // No dialog has been shown in this test, so null means the check did not force one when
        // update_required is false.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, shadowOf(manager()).size());

        // Notify version not above: the forced prompt alone.
        prefs().edit().remove(Constants.NOTIFICATION_DATE).apply();
        manager().cancelAll();
        // The date was cleared, so a missing notification now comes from a notify version of 1 not
        // being above the installed 1, not from the once-per-day rule.
        config(true, 2, 1);
        launch();
        assertEquals("New version available",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, shadowOf(manager()).size());
    }
}
