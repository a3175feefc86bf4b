/*
 * Shows the user's subscription plan and the days left in it, first from values cached in shared
 * preferences and then from the user's Firestore document. The fetch stores the two dates as epoch
 * millis in the cache and recomputes the display, which also rewrites the cached plan as PRO or
 * BASIC.
 */
package com.seltaza.linkedout.Activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.seltaza.linkedout.R;

import java.util.Date;

public class SubscriptionActivity extends AppCompatActivity {

    TextView daysLeft;
    TextView plan ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        daysLeft = findViewById(R.id.subscribe_days_left);
        plan = findViewById(R.id.subscribe_plan);

        FieldValue.serverTimestamp();

        // Cached values are shown at once with inc false, so the stored plan is shown unchanged;
        // with no cache both dates are 0, giving 0 days and "Upgrade to pro".
        calculateDaysLeft(getSharedPreferences("Linked_Out_Data", MODE_PRIVATE).getLong("current_date",0),getSharedPreferences("Linked_Out_Data", MODE_PRIVATE).getLong("subscribe_end",0),false);
        getSubscribeData();
    }

    public void goBack(View view) {
        finish();
    }

    private void getSubscribeData() {

         // Read once per screen open; until it answers, the screen shows the cached values.
         FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getEmail())
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        //update shared prefs
                        if(documentSnapshot!=null) {
                            // Both fields are cast to Date, and both must be present, or the cache
                            // and the display stay as they were.
                            Date cur_date = (Date) documentSnapshot.get("current_date");
                            Date sub_end_date = (Date) documentSnapshot.get("subscribe_end");

                            if(cur_date!=null && sub_end_date!=null) {
                                getSharedPreferences("Linked_Out_Data", MODE_PRIVATE).edit()
                                        .putLong("current_date", cur_date.getTime()).apply();

                                getSharedPreferences("Linked_Out_Data", MODE_PRIVATE).edit()
                                        .putLong("subscribe_end", sub_end_date.getTime()).apply();

                                // inc true lets this result decide the stored plan, because it
                                // comes from the server.
                                calculateDaysLeft(cur_date.getTime(),sub_end_date.getTime(),true);
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(SubscriptionActivity.this, "Check your internet connection.", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    private void calculateDaysLeft(long cur_date, long sub_end_date,Boolean inc) {
        long diffInMillies = sub_end_date - cur_date;
        // Integer division drops partial days: 36 hours gives 1, 20 hours gives 0; 86,400,000 ms
        // per day fits in an int.
        long days = diffInMillies / (1000 * 60 * 60 * 24); //getting the diff in days
        // Only a whole day or more left counts as PRO; an end date in the past gives a negative
        // count and the BASIC branch.
        if(days>0) {
            if(inc)
                getSharedPreferences("Linked_Out_Data", MODE_PRIVATE).edit()
                    .putString("subscribe_plan", "PRO").apply();
            // Reads the plan back from the cache, so with inc false it shows whatever was stored,
            // or BASIC if nothing was.
            plan.setText(getSharedPreferences("Linked_Out_Data", MODE_PRIVATE).getString("subscribe_plan", "BASIC"));
            daysLeft.setText(String.valueOf((int)days) + " days left");
        }
        else
        {
            if(inc)
                getSharedPreferences("Linked_Out_Data", MODE_PRIVATE).edit()
                    .putString("subscribe_plan", "BASIC").apply();
            plan.setText(getSharedPreferences("Linked_Out_Data", MODE_PRIVATE).getString("subscribe_plan", "BASIC"));
            daysLeft.setText("Upgrade to pro");
        }
    }
}
