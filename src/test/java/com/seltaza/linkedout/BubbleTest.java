/*
 * Robolectric tests for the floating bubble: EventContactActivity's switch1 starting and stopping
 * FloatingViewService, the service drawing one bubble window, and the overlay permission round
 * trip through the settings screen. open seeds an event document and launches its contact screen,
 * bubbleRunning makes ActivityManager report the service as running, and bubble finds the bubble
 * view among the window manager's views. Services are started by hand from the intents the
 * activity sent, and a second start on the same controller shows the single bubble moving to
 * another event.
 */
package com.seltaza.linkedout;

import static com.seltaza.linkedout.TestSupport.idle;
import static com.seltaza.linkedout.TestSupport.prefs;
import static com.seltaza.linkedout.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.seltaza.linkedout.Activities.AddContactToEvent;
import com.seltaza.linkedout.Activities.EventContactActivity;
import com.seltaza.linkedout.Helper.Events;
import com.seltaza.linkedout.Helper.FloatingViewService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The start_date extra matches the seeded document and is passed on to the service intent.
     * idle runs after setup so that work queued at launch has finished.
     */
    private EventContactActivity open(String email, String id, String name) {
        FirebaseFirestore.getInstance().collection(Constants.USERS).document(email).collection(Constants.EVENTS)
                .document(id).set(new Events(name, "Hall", "March-2024-05", "March-2024-05", "09:00 AM", "05:00 PM"));
        Intent intent = new Intent(app, EventContactActivity.class).putExtra("event", name)
                .putExtra("event_id", id).putExtra("contact_count", 0).putExtra("start_date", "March-2024-05");
        EventContactActivity activity = Robolectric.buildActivity(EventContactActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** ActivityManager.getRunningServices reports the bubble service. */
    private void bubbleRunning() {
        // EventContactActivity finds the service by class name among the running services.
        // setServices makes this one entry the whole list.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, FloatingViewService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /** The bubble on screen, or null. */
    private static View bubble(ServiceController<FloatingViewService> service) {
        // Identified by containing floatingEventName. After onDestroy removes the view this
        // returns null.
        WindowManager wm = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.floatingEventName) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void switchStartsBubbleThatOpensAddContactAndStopsIt() {
        signIn("bubble@example.com", true);
        // With the overlay grant already given, switching on starts the service directly.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        EventContactActivity activity = open("bubble@example.com", "ev1", "Expo");
        Switch toggle = activity.findViewById(R.id.switch1);

        toggle.performClick();
        // The activity only asks for the service to start. The test then runs it itself from this
        // intent.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), started.getComponent().getClassName());
        assertEquals("ev1", started.getStringExtra(Constants.BUBBLE_EVENT_ID));
        assertEquals("March-2024-05", started.getStringExtra(Constants.BUBBLE_EVENT_START_DATE));

        // startCommand runs onStartCommand, which inflates the bubble and adds it to the window
        // manager.
        ServiceController<FloatingViewService> service =
                Robolectric.buildService(FloatingViewService.class, started).create().startCommand(0, 1);
        View bubble = bubble(service);
        assertEquals("Expo", ((TextView) bubble.findViewById(R.id.floatingEventName)).getText().toString());
        // The service records its event id, which is how the contact screen later tells whose
        // bubble is running.
        assertEquals("ev1", prefs().getString(Constants.BUBBLE_ON_EVENT_ID, null));

        // The bubble starts AddContactToEvent from a service context, which on Android needs
        // FLAG_ACTIVITY_NEW_TASK.
        bubble.findViewById(R.id.floatingRoot).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(AddContactToEvent.class.getName(), add.getComponent().getClassName());
        assertEquals("Expo", add.getStringExtra("event"));
        assertEquals("ev1", add.getStringExtra("event_id"));
        assertTrue((add.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The service must be reported as running before switching off, or the activity would not
        // stop it.
        bubbleRunning();
        toggle.performClick();
        assertEquals(FloatingViewService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // destroy runs onDestroy, which removes the bubble window.
        service.destroy();
        assertNull(bubble(service));
    }

    @Test
    public void bubbleBelongsToOneEventAtATime() {
        signIn("bubble2@example.com", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Starts the bubble for ev1 directly, without going through a switch or any overlay check.
        ServiceController<FloatingViewService> service = Robolectric.buildService(FloatingViewService.class,
                new Intent(app, FloatingViewService.class).putExtra(Constants.BUBBLE_EVENT, "Expo")
                        .putExtra(Constants.BUBBLE_EVENT_ID, "ev1")).create().startCommand(0, 1);
        bubbleRunning();
        // The screen of the bubble's event shows the switch on; another event's screen shows it off.
        assertTrue(((Switch) open("bubble2@example.com", "ev1", "Expo").findViewById(R.id.switch1)).isChecked());
        EventContactActivity other = open("bubble2@example.com", "ev2", "Fair");
        Switch toggle = other.findViewById(R.id.switch1);
        assertFalse(toggle.isChecked());

        // Without the overlay grant, switching on opens the settings screen, which sends no result
        // code; coming back starts the bubble only once the grant is given.
        ShadowSettings.setCanDrawOverlays(false);
        // Without the grant, the switch falls back to off, no service starts, and the settings
        // screen is opened for a result.
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertNull(shadowOf(other).getNextStartedService());
        Intent settings = shadowOf(other).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // RESULT_CANCELED mimics the settings screen sending no result. The grant is still
        // missing, so there is only the toast.
        shadowOf(other).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(other).getNextStartedService());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Draw over other app permission not available"));
        // Second try: the grant is given before the result comes back, so the service starts for
        // ev2.
        toggle.performClick();
        settings = shadowOf(other).getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(other).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent started = shadowOf(other).getNextStartedService();
        assertEquals("ev2", started.getStringExtra(Constants.BUBBLE_EVENT_ID));

        // Switching off on another event's screen leaves the first event's bubble up.
        toggle.setChecked(true);
        // This click turns the switch off while the stored bubble id is still ev1, so this ev2
        // screen sends no stop.
        toggle.performClick();
        assertNull(shadowOf(other).getNextStoppedService());

        // A start for the other event moves the one bubble over to it; its close button stops it.
        service.withIntent(started).startCommand(0, 2);
        // The same controller and view are reused, so there is still one bubble, now labelled with
        // the new event.
        View bubble = bubble(service);
        assertEquals("Fair", ((TextView) bubble.findViewById(R.id.floatingEventName)).getText().toString());
        assertEquals("ev2", prefs().getString(Constants.BUBBLE_ON_EVENT_ID, null));
        bubble.findViewById(R.id.floatingClose).performClick();
        // The close button stops the service from inside via stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
