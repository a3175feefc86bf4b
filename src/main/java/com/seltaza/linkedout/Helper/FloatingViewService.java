package com.seltaza.linkedout.Helper;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.seltaza.linkedout.Activities.AddContactToEvent;
import com.seltaza.linkedout.Constants;
import com.seltaza.linkedout.R;

/**
 * Floating bubble drawn over other apps for one event; tapping it opens AddContactToEvent for that
 * event, and its close button stops the service. EventContactActivity finds this service by its
 * fully qualified class name, so a rename or move must be made there too.
 */
public class FloatingViewService extends Service {

    private WindowManager windowManager;
    private View floatingView;
    private TextView eventName;
    private String event_name, event_id;
    private int contact_count;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        event_name = intent.getStringExtra(Constants.BUBBLE_EVENT);
        event_id = intent.getStringExtra(Constants.BUBBLE_EVENT_ID);
        contact_count = intent.getIntExtra(Constants.BUBBLE_CONTACT_COUNT, 0);
        // Tells EventContactActivity which event the running bubble belongs to.
        getSharedPreferences(Constants.SHARED_PREF, MODE_PRIVATE).edit().putString(Constants.BUBBLE_ON_EVENT_ID, event_id).apply();

        // A later start, for the same or another event, reuses the bubble already on screen.
        if (floatingView == null) {
            floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.addView(floatingView, params);

            eventName = floatingView.findViewById(R.id.floatingEventName);
            // Both listeners read the fields at click time, so they follow the latest start.
            floatingView.findViewById(R.id.floatingRoot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(FloatingViewService.this, AddContactToEvent.class)
                            .putExtra("event", event_name)
                            .putExtra("event_id", event_id)
                            .putExtra("contact_count", contact_count)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
            floatingView.findViewById(R.id.floatingClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopSelf();
                }
            });
        }
        eventName.setText(event_name);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
        }
        super.onDestroy();
    }
}
