/*
 * Collects free-text feedback and stores it as a new document in the Firestore Feedback
 * collection, along with a formatted local time and, if a user is signed in, that user's name and
 * email; the screen then closes.
 */
package com.seltaza.linkedout.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.seltaza.linkedout.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FeedbackActivity extends AppCompatActivity {
    EditText feed;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        feed=findViewById(R.id.feedFeedback);

    }

    public void goBack(View v){
        finish();
    }
    public void sendFeedback(View v){
        // Empty input writes nothing and only shows a prompt.
        if(feed.getText().length()>0) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            Map<String, Object> data = new HashMap<>();
            if (user != null) {
                data.put("name", user.getDisplayName());
                data.put("email", user.getEmail());
            }
            data.put("feedback", feed.getText().toString());
            Calendar c = Calendar.getInstance();
            // hh is the 12-hour clock and the pattern has no AM/PM field; month names follow the
            // device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy hh:mm", Locale.getDefault());
            data.put("time", sdf.format(c.getTime()));
            // add creates a new document with a generated id; the write is not awaited, so the
            // toast and finish run right away.
            db.collection("Feedback").add(data);
            Toast.makeText(this, "Thanks for your feedback", Toast.LENGTH_SHORT).show();
            feed.setText("");
            finish();
        }
        else {
            Toast.makeText(this, "Enter Feedback ", Toast.LENGTH_SHORT).show();
        }

    }
}
