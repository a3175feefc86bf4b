package com.seltaza.linkedout;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.RuntimeEnvironment;

/** Signs a user in through the FirebaseAuth stand-in and reads the app's preferences. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Each test signs in its own account, so the process-wide Firestore stand-in keeps tests apart. */
    public static void signIn(String email, boolean onboarded) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
        idle();
        prefs().edit().putBoolean(Constants.ONBOARD_VIEWED, onboarded).apply();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SHARED_PREF, Context.MODE_PRIVATE);
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }
}
