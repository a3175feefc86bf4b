/*
 * Shows the contacts stored under one event of the signed-in user as a live Firestore list, newest
 * first by timestamp. From that list the user can delete a contact with a long press, call a
 * contact, add a contact, or start a floating bubble service for this event. onCreate reads the
 * event name, id, contact count and start date from intent extras. onResume then calls
 * getContacts, whose snapshot listener refills contactDetails and contactId together, so one list
 * position indexes both. The bubble switch checks shared preferences to see which event a running
 * bubble belongs to, and starts FloatingViewService only after overlay and contact permissions are
 * granted.
 */
package com.seltaza.linkedout.Activities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.seltaza.linkedout.Adapter.ContactListAdapter;
import com.seltaza.linkedout.Helper.ClickListener;
import com.seltaza.linkedout.Helper.ContactDetail;
import com.seltaza.linkedout.Helper.ContactListClicked;
import com.seltaza.linkedout.Helper.FloatingViewService;
import com.seltaza.linkedout.Helper.RecyclerTouchListener;
import com.seltaza.linkedout.R;

import java.util.ArrayList;
import java.util.List;

public class EventContactActivity extends AppCompatActivity implements ContactListClicked {

    TextView eventName;
    LinearLayout noContactsLayout;
    FirebaseUser user;
    /**
     * Both come from intent extras; event_id is a segment of every Firestore path used here and is
     * passed on to the bubble service and the add screen.
     */
    String event_name, event_id;
    /**
     * Parallel lists kept in the same order: index i of contactDetails is the document whose id
     * sits at index i of contactId.
     */
    List<ContactDetail> contactDetails = new ArrayList<>();
    List<String> contactId = new ArrayList<>();
    ContactListAdapter adapter;
    RecyclerView contactRecycler;
    ProgressBar progress;
    LinearLayoutManager layoutManager;
    Switch bubble;
    /**
     * Request code for the overlay settings screen; onActivityResult matches on it to tell that
     * result apart from others.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 12;
    /**
     * Count passed in by the caller (0 when the extra is absent), then the number last loaded.
     */
    int contact_count = 0;
    String start_date;
    ListenerRegistration listener;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, the first one after onCreate included, so the list is rebuilt on
        // returning from AddContactToEvent.
        getContacts();
    }

    @Override
    protected void onDestroy() {
        // Detaches the Firestore listener so its callback stops touching this activity's views.
        // getContacts keeps only one registration live, the one held in listener.
        if(listener!=null) {
            listener.remove();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_contact);
        // Read once; later Firestore paths call user.getEmail() with no null check, so this screen
        // expects a signed-in user.
        user = FirebaseAuth.getInstance().getCurrentUser();
        event_name = getIntent().getStringExtra("event");
        event_id = getIntent().getStringExtra("event_id");
        contact_count = getIntent().getIntExtra("contact_count", 0);
        start_date=getIntent().getStringExtra("start_date");

        eventName = findViewById(R.id.contactEventName);
        eventName.setText(event_name);

        contactRecycler = findViewById(R.id.contactRecycler);
        layoutManager = new LinearLayoutManager(this);
        // The adapter gets this same list instance, so getContacts' clear and add calls show up
        // after notifyDataSetChanged; passing this lets the adapter call callNumber.
        adapter = new ContactListAdapter(contactDetails, this, this);
        contactRecycler.setAdapter(adapter);
        contactRecycler.setLayoutManager(layoutManager);



        bubble = findViewById(R.id.switch1);

        // The switch starts checked only if the service is running and the event id saved under
        // bubble_on_event_id matches this event; an absent key reads as "none" and never matches.
        if (isServiceRunning()) {
            SharedPreferences linked_data = getSharedPreferences("Linked_Out_Data", Context.MODE_PRIVATE);
            String bubble_event_id = linked_data.getString("bubble_on_event_id", "none");
            if (bubble_event_id.equals(event_id)) {
                bubble.setChecked(true);
            }
        }

        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside onClick, isChecked already holds the new state; turning the switch off
                // stops the service only when the bubble belongs to this event, so a bubble for
                // another event keeps running.
                if (bubble.isChecked()) {
                    startBubble();

                } else {
                    if (isServiceRunning()) {
                        SharedPreferences linked_data = getSharedPreferences("Linked_Out_Data", Context.MODE_PRIVATE);
                        String bubble_event_id = linked_data.getString("bubble_on_event_id", "none");
                        if (bubble_event_id.equals(event_id)) {
                            stopService(new Intent(EventContactActivity.this, FloatingViewService.class));
                        }
                    }
                }

            }
        });


        // One-time hint pointing at the bubble switch; the usage id lets the library remember that
        // the hint was seen.
        new MaterialIntroView.Builder(this)
                .enableDotAnimation(true)
                .enableIcon(false)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.ALL)
                .setDelayMillis(900)
                .enableFadeAnimation(true)
                .performClick(true)
                .setInfoTextSize(16)
                .setInfoText("Hey, Click here to start the bubble, so you can add contacts much faster from your home screen!!")
                .setShape(ShapeType.CIRCLE)
                .setTarget(bubble)
                .setUsageId("bubble_event")
                .show();

        // May be null; the long-press handler checks before vibrating.
        final Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        contactRecycler.addOnItemTouchListener(new RecyclerTouchListener(EventContactActivity.this, contactRecycler, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {

            }

            @Override
            public void onLongClick(View view, final int position) {

                if (vibe != null) {
                    // A 50 ms pulse, built with VibrationEffect on API 26 and up and with the
                    // millisecond overload below that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibe.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        //deprecated in API 26
                        vibe.vibrate(50);
                    }
                }
                AlertDialog alertDialog = new AlertDialog.Builder(EventContactActivity.this)
                        .setTitle("Are you sure?")
                        .setMessage("Do you want to delete this contact?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // position indexes contactId, which has the same order as the
                                // adapter's list. Both writes are fire-and-forget; once the delete
                                // lands, the snapshot listener reloads the list. Example: 4
                                // loaded, the count is written as 3, then the listener sees 3
                                // documents against contact_count 4 and writes 3 again.
                                FirebaseFirestore.getInstance().collection("users").document(user.getEmail())
                                        .collection("Events").document(event_id).collection("Contacts").document(contactId.get(position)).delete();
                                FirebaseFirestore.getInstance().collection("users").document(user.getEmail())
                                        .collection("Events").document(event_id).update("contacts_count", contact_count - 1);
                                Toast.makeText(EventContactActivity.this, "Contact Deleted.", Toast.LENGTH_SHORT).show();


                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();


            }
        }));

        // These views are looked up here because getContacts, first reached from onResume after
        // onCreate, changes their visibility.
        noContactsLayout = findViewById(R.id.noContactsLayout);
        noContactsLayout.setVisibility(View.GONE);

        progress = findViewById(R.id.contactProgress);
        progress.setVisibility(View.GONE);
    }

    /**
     * Matches running services by the fully qualified class name string, so moving or renaming
     * FloatingViewService would make this return false.
     */
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.seltaza.linkedout.Helper.FloatingViewService".equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startBubble() {

        //Check if the application has draw over other apps permission or not?
        //This permission is by default available for API<23. But for API >= 23
        //you have to ask for the permission in runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(EventContactActivity.this)) {

            //If the draw over permission is not available open the settings screen
            //to grant the permission.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            // The outcome arrives in onActivityResult, which can start the service once the user
            // returns from settings.
            startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
            // Unchecked because no service runs yet at this point.
            bubble.setChecked(false);
        } else {

            // If contact permissions are missing, this call unchecks the switch and requests them,
            // so the user has to tap the switch again.
            if (isContactPermissionGranted()) {
                startService(new Intent(EventContactActivity.this, FloatingViewService.class).putExtra("bubble_event", event_name).putExtra("bubble_event_id", event_id).putExtra("bubble_event_start_date", start_date));
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not used; the overlay permission itself is read again to decide.
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                if (isContactPermissionGranted()) {
                    startService(new Intent(EventContactActivity.this, FloatingViewService.class).putExtra("bubble_event", event_name).putExtra("bubble_event_id", event_id).putExtra("bubble_event_start_date", start_date));
                }
            } else {
                Toast.makeText(this,
                        "Draw over other app permission not available. Closing the application",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Returns true only when both READ_CONTACTS and WRITE_CONTACTS are held. Otherwise it unchecks
     * the bubble switch, even when called from addContact, and requests both under code 123, which
     * onRequestPermissionsResult answers.
     */
    public boolean isContactPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("TAG", "Permission is checking");
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                bubble.setChecked(false);
                Log.d("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 123);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d("TAG", "Permission is granted");
            return true;
        }
    }

    public void addContact(View view) {
        // Opens the add screen only when contact permissions are already held; a false result has
        // only started the permission request.
        if (isContactPermissionGranted()) {
            gotoAddContact();
        }

    }

    public void gotoAddContact() {
        // Passes contact_count, which after any snapshot equals the number of contacts loaded.
        startActivity(new Intent(this, AddContactToEvent.class).putExtra("event", event_name).putExtra("event_id", event_id).putExtra("contact_count", contact_count));
    }

    private void getContacts() {
        progress.setVisibility(View.VISIBLE);
        // Each resume registers anew, so the registration of the last visit is removed first.
        if(listener!=null) {
            listener.remove();
        }
        // Listens on users/{email}/Events/{event_id}/Contacts ordered by timestamp, descending;
        // the callback fires once with the current results and again on every change.
        listener = FirebaseFirestore.getInstance().collection("users").document(user.getEmail()).collection("Events").document(event_id).collection("Contacts").orderBy("timestamp", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot documentSnapshots, @Nullable FirebaseFirestoreException e) {

                // On a listener error the previous list stays on screen and only the spinner is
                // hidden.
                if (e != null) {
                    Log.e("Error", "Listen failed.", e);
                    progress.setVisibility(View.INVISIBLE);
                    return;
                }
                progress.setVisibility(View.GONE);
                contactDetails.clear();
                contactId.clear();
                // When no error is reported, documentSnapshots is the query result, one entry per
                // contact document.
                for (DocumentSnapshot doc : documentSnapshots) {
                    // toObject maps the document's fields onto a ContactDetail; the id is kept
                    // separately in contactId for deletes.
                    contactDetails.add(doc.toObject(ContactDetail.class));
                    contactId.add(doc.getId());
                }
                adapter.notifyDataSetChanged();
                // With zero documents, the empty-state layout replaces the list.
                if (contactDetails.size() > 0) {
                    noContactsLayout.setVisibility(View.GONE);
                } else {
                    noContactsLayout.setVisibility(View.VISIBLE);
                }

                // Rewrites the event's contacts_count whenever it differs from the number loaded;
                // e.g. extra says 5, 4 documents arrive, field is set to 4, and 4 is remembered.
                if (contact_count != contactDetails.size()) {
                    contact_count = contactDetails.size();
                    FirebaseFirestore.getInstance().collection("users").document(user.getEmail())
                            .collection("Events").document(event_id).update("contacts_count", contactDetails.size());
                }
            }
        });
    }


    /**
     * Same pattern as isContactPermissionGranted, but for CALL_PHONE under request code 1; a false
     * result means a request is pending.
     */
    public boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Neither case retries the action; the toasts ask the user to tap again. Code 1 comes from
        // isPermissionGranted and code 123 from isContactPermissionGranted.
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Permission granted.Click call again", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 123: {
                // Both entries must be granted, in the order READ_CONTACTS then WRITE_CONTACTS as
                // requested.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Granted, Click Again", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }


    @Override
    public void callNumber(int position) {
        if (isPermissionGranted()) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            // ACTION_CALL places the call directly instead of opening the dialer, which is why
            // CALL_PHONE is required.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + contactDetails.get(position).getPhone()));
            startActivity(callIntent);
        }

    }

    public void goBack(View view) {
        finish();
    }
}
