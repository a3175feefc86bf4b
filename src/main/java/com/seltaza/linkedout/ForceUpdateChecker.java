/*
 * Compares the installed version code with two version numbers from Firebase Remote Config and
 * calls back when an update is required or should be suggested. Callers build it with
 * with(context).onUpdateNeeded(...) and then call check(), which reads the already-activated
 * config values synchronously; App sets the defaults and activates fetched values. Both callbacks
 * may fire in one check, and either listener may be null.
 */
package com.seltaza.linkedout;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class ForceUpdateChecker {

    private static final String TAG = ForceUpdateChecker.class.getSimpleName();

    private OnUpdateNeededListener onUpdateNeededListener;
    private OnUpdateNotificationListener notificationListener;
    private Context context;

    // constants for firebase remote config variables.
    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_NOTIFY_VERSION = "update_notify_version";

    public static final String KEY_UPDATE_URL = "force_update_store_url";

    public static Builder with(@NonNull Context context) {
        return new Builder(context);
    }

    //constructor for using context and our interfaces.

    public ForceUpdateChecker(@NonNull Context context,
                              OnUpdateNeededListener onUpdateNeededListener, OnUpdateNotificationListener notificationListener) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
        this.notificationListener = notificationListener;
    }

    /**
     * The forced path needs the app version below current_version and the required flag true; the
     * notify path needs only the app version below notify_version. E.g. app 3, current 5, notify 4
     * with the flag true calls both listeners; with the flag false only the notification fires.
     */
    public void check() {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Config values are read as longs and narrowed to int, the type of versionCode.
        int current_version = (int) firebaseRemoteConfig.getLong(KEY_CURRENT_VERSION);
        int notify_version = (int) firebaseRemoteConfig.getLong(KEY_NOTIFY_VERSION);
        int app_version = getAppVersion(context);
        String url = firebaseRemoteConfig.getString(KEY_UPDATE_URL);

        if (app_version < current_version) {
            if (onUpdateNeededListener != null && firebaseRemoteConfig.getBoolean(KEY_UPDATE_REQUIRED)) {
                onUpdateNeededListener.onUpdateNeeded(url);
            }
        }

        if(app_version < notify_version && notificationListener != null)
        {
            notificationListener.onUpdateNotification(url);
        }
    }

    /**
     * Returns 0 when the package lookup fails, which makes any positive remote version count as
     * newer.
     */
    private int getAppVersion(Context context) {
        int result = 0;
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    //builder class for building our version update.

    public static class Builder {
        private Context context;
        private OnUpdateNeededListener onUpdateNeededListener;
        private OnUpdateNotificationListener notificationListener;

        //creating a constructor for our context.
        public Builder(Context context) {
            this.context = context;
        }

        //setting the update listeners.
        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener, OnUpdateNotificationListener notificationListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            this.notificationListener = notificationListener;
            return this;
        }

        //building a method for our force update checker.

        public ForceUpdateChecker build() {
            return new ForceUpdateChecker(context, onUpdateNeededListener, notificationListener);
        }

        /**
         * Builds and checks in one call, returning the checker so it can be checked again later.
         */
        public ForceUpdateChecker check() {
            ForceUpdateChecker forceUpdateChecker = build();
            forceUpdateChecker.check();
            return forceUpdateChecker;
        }

    }

    //Creating two interfaces for update notification and required update.

    public interface OnUpdateNotificationListener {
        void onUpdateNotification(String url);
    }

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String url);
    }
}
