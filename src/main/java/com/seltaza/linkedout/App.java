/*
 * Application class that prepares multidex, loads the force-update settings from Firebase Remote
 * Config and refreshes the user's subscription plan in shared preferences at startup. The remote
 * config gets in-code defaults before a fetch. A successful fetch is activated, so later reads by
 * ForceUpdateChecker see server values. The subscription check reads the user's Firestore document
 * and stores its dates and a PRO or BASIC plan for other screens to read.
 */
package com.seltaza.linkedout;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class App extends Application {

    private static final String TAG = App.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs multidex here, before onCreate, so classes in secondary dex files can be loaded
        // during the rest of startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e(TAG, "remote config started.");

        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Only starts an asynchronous Firestore read, so it does not delay the remote config setup
        // below.
        getSubscribeData();

        // below line is used to set the default values of the remote config.

        Map<String, Object> defaultValue = new HashMap<>();
        defaultValue.put(ForceUpdateChecker.KEY_UPDATE_REQUIRED, false);
        // With these defaults, ForceUpdateChecker flags an update only for an app whose version
        // code is below 1.
        defaultValue.put(ForceUpdateChecker.KEY_CURRENT_VERSION, 1);
        defaultValue.put(ForceUpdateChecker.KEY_NOTIFY_VERSION, 1);
        defaultValue.put(ForceUpdateChecker.KEY_UPDATE_URL,
                "https://play.google.com/store/apps/details?id=com.seltaza.linkedout");

        firebaseRemoteConfig.setDefaults(defaultValue);

        // fetching the remote config
        // with the minimum fetch interval.

        firebaseRemoteConfig.fetch(60)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.e(TAG, "remote config is fetched..");
                            // after the task is successful
                            // we are activating our remote config.
                            firebaseRemoteConfig.activateFetched();
                            // log the fetched values.
                            Log.e("remote config", firebaseRemoteConfig.getString(ForceUpdateChecker.KEY_CURRENT_VERSION) + " " +
                                    firebaseRemoteConfig.getBoolean(ForceUpdateChecker.KEY_UPDATE_REQUIRED) + "  " +
                                    firebaseRemoteConfig.getString(ForceUpdateChecker.KEY_UPDATE_URL) + " " +
                                    firebaseRemoteConfig.getString(ForceUpdateChecker.KEY_NOTIFY_VERSION));
                        }
                    }
                });
    }

    /**
     * Reads users/<signed-in email> and derives the plan from two timestamps stored in it. A
     * missing document writes nothing and a failed read sets BASIC. Any exception, including one
     * from having no signed-in user, is swallowed and leaves the stored values as they were.
     */
    private void getSubscribeData(){
        try
        {
            FirebaseFirestore principalRef = FirebaseFirestore.getInstance();
            CollectionReference users = principalRef.collection(Constants.USERS);
            users.document(FirebaseAuth.getInstance().getCurrentUser().getEmail()).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    if(documentSnapshot.exists())
                    {
                        try
                        {
                            // Both fields are read as Date objects. A missing field gives null,
                            // which throws below; the catch then skips the remaining writes.
                            Date current_date = (Date) documentSnapshot.get(Constants.CURRENT_DATE);
                            Date subscribe_end = (Date) documentSnapshot.get(Constants.SUBSCRIBE_END);

                            getSharedPreferences(Constants.SHARED_PREF,MODE_PRIVATE).edit().putLong(Constants.CURRENT_DATE, current_date.getTime()).apply();

                            getSharedPreferences(Constants.SHARED_PREF,MODE_PRIVATE).edit().putLong(Constants.SUBSCRIBE_END, subscribe_end.getTime()).apply();

                            long diff = subscribe_end.getTime() - current_date.getTime() ;
                            // Whole days by truncating division. E.g. a 36-hour gap gives 1 day
                            // and PRO, a 20-hour gap gives 0 and BASIC, and an end date in the
                            // past gives a negative count and BASIC.
                            long days = diff / (24 * 60 * 60 * 1000);

                            if(days > 0)
                                getSharedPreferences(Constants.SHARED_PREF,MODE_PRIVATE).edit().putString(Constants.SUBSCRIBE_PLAN, Constants.PRO).apply();
                            else
                                getSharedPreferences(Constants.SHARED_PREF,MODE_PRIVATE).edit().putString(Constants.SUBSCRIBE_PLAN, Constants.BASIC).apply();

                            //Update the date
                            documentSnapshot.getReference().update("current_date", FieldValue.serverTimestamp());

                        }
                        catch (Exception exc)
                        {}
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A failed read falls back to BASIC, so PRO is never stored without a
                    // successful read.
                    getSharedPreferences(Constants.SHARED_PREF,MODE_PRIVATE).edit().putString(Constants.SUBSCRIBE_PLAN, Constants.BASIC).apply();
                }
            });

        }
        catch (Exception exc)
        {}
    }
}
