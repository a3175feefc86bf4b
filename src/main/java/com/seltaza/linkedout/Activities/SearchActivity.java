/*
 * Runs a debounced search over the signed-in user's Firestore data, either by event name or by
 * contact name and phone number, and shows the hits in one of two lists. Typing restarts an 800 ms
 * timer, and when it fires, searchEvent runs on the UI thread. The first search loads every event
 * once into the events and eventsId lists; event searches then filter that cache locally. Contact
 * searches read each non-empty event's Contacts subcollection anew on every search. Tapping an
 * event opens its contact screen, and tapping call on a contact dials it once CALL_PHONE is
 * granted.
 */
package com.seltaza.linkedout.Activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.seltaza.linkedout.Adapter.ContactListAdapter;
import com.seltaza.linkedout.Adapter.SearchEventAdapter;
import com.seltaza.linkedout.Helper.ContactDetail;
import com.seltaza.linkedout.Helper.ContactListClicked;
import com.seltaza.linkedout.Helper.EventListCLicked;
import com.seltaza.linkedout.Helper.Events;
import com.seltaza.linkedout.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends AppCompatActivity implements EventListCLicked, ContactListClicked {

    //firebase
    FirebaseFirestore db;
    /**
     * The user's email is the document id under "users" for every Firestore read here, so a
     * signed-in user with an email is required.
     */
    FirebaseUser user;

    //searching events most recent and most recent contacts rvs
    EditText   searchEvent;
    /**
     * Only one of the two lists is visible at a time; each search method shows its own list and
     * hides the other.
     */
    RecyclerView searchRecycler, contactRecycler ;
    /**
     * The adapters are built over eventsSearch and contactsSearch, so the search methods refill
     * those lists in place and then notify the adapters.
     */
    SearchEventAdapter adapter;
    ContactListAdapter contactAdapter ;
    ProgressBar progress ;

    //make a set of events which has all the events in the database
    List<Events> events = new ArrayList<>();
    /**
     * Parallel to events: index i in both lists belongs to the same Firestore event document.
     */
    List<String> eventsId = new ArrayList<>();

    //make a set of search events and contacts
    List<Events> eventsSearch = new ArrayList<>();
    /**
     * Parallel to eventsSearch, so a clicked position gives both the event and its document id.
     */
    List<String> eventsIdSearch = new ArrayList<>();
    List<ContactDetail> contactsSearch = new ArrayList<>();
    /**
     * Parallel to contactsSearch, filled in the same order.
     */
    List<String> contactsIdSearch = new ArrayList<>();

    //true for event
    Boolean isEvent = true ;
    /**
     * Counts contact searches, so that reads of an earlier search which answer late add nothing.
     */
    int contactSearch = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        //bind stuff
        searchEvent = findViewById(R.id.searchEventEt);
        searchRecycler = findViewById(R.id.searchRecycler);
        contactRecycler = findViewById(R.id.searchContactRecycler);
        contactAdapter = new ContactListAdapter(contactsSearch, SearchActivity.this, this) ;
        adapter = new SearchEventAdapter( eventsSearch, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        LinearLayoutManager contactLayout = new LinearLayoutManager(this);
        searchRecycler.setAdapter(adapter);
        searchRecycler.setLayoutManager(linearLayoutManager);
        contactRecycler.setLayoutManager(contactLayout);
        contactRecycler.setAdapter(contactAdapter);
        progress = findViewById(R.id.progressBar3);
        progress.setVisibility(View.INVISIBLE);

        //current user
        user = FirebaseAuth.getInstance().getCurrentUser();

        //bind firebase
        db = FirebaseFirestore.getInstance();

        //walkthrough
        new MaterialIntroView.Builder(this)
                .enableDotAnimation(true)
                .enableIcon(false)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.ALL)
                .setDelayMillis(900)
                .enableFadeAnimation(true)
                .performClick(true)
                .setInfoTextSize(16)
                .setInfoText("Hey, Click here to switch between events and contacts. Choose one of them to search in it!!")
                .setShape(ShapeType.CIRCLE)
                .setTarget(findViewById(R.id.selectSearchType))
                .setUsageId("search_event") //THIS SHOULD BE UNIQUE ID
                .show();

        // Only afterTextChanged does work; the other two callbacks are required by TextWatcher.
        searchEvent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // One timer per watcher holds the single pending search, so only the last edit within
            // the delay triggers a search.
            private Timer timer = new Timer();
            private final long DELAY = 800; // milliseconds

            @Override
            public void afterTextChanged(final Editable s) {
                // Drops the search scheduled by the previous keystroke; clearing the field cancels
                // it and leaves the current results on screen.
                timer.cancel();

                if(s.length()>0) {
                    // A cancelled Timer cannot schedule again, so a new one is made for each edit.
                    timer = new Timer();
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {

                                    // TimerTask runs on the timer's own thread, while searchEvent
                                    // touches views and adapters, so it is posted to the UI
                                    // thread.
                                    SearchActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // isEvent is read when the search fires, so a mode
                                            // switch during the delay applies to the pending
                                            // search.
                                            searchEvent(s.toString(),isEvent);
                                        }
                                    });
                                }
                            },
                            DELAY
                    );
                }
            }
        });
    }

    /**
     * The isEvent parameter shadows the field and chooses which search runs after the cache is
     * ready.
     */
    private void searchEvent(final String query, final Boolean isEvent) {
        // An empty cache triggers the load, so a user with no events reloads the collection on
        // every search.
        if(events.size()==0) {
            progress.setVisibility(View.VISIBLE);
            db.collection("users").document(user.getEmail()).collection("Events")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                // Cleared before refilling, so two overlapping loads cannot leave
                                // duplicate entries.
                                events.clear(); eventsId.clear();
                                progress.setVisibility(View.INVISIBLE);
                                for (DocumentSnapshot document : task.getResult()) {
                                    events.add(document.toObject(Events.class));
                                    eventsId.add(document.getId());
                                }

                                if(isEvent)
                                    searchEventsCache(query);
                                else
                                    searchContacts(query);

                            } else
                            {
                                progress.setVisibility(View.INVISIBLE);
                                // On a failed load nothing is searched and the old results stay in
                                // place.
                                Log.e("read", "Error getting documents: ", task.getException());
                            }
                        }
                    });
        }
        else
        {
            if(isEvent)
                searchEventsCache(query);
            else
                searchContacts(query);
        }

    }

    /**
     * Case-insensitive substring match on the name: query "conf" matches "Tech Conference" but not
     * "Meetup".
     */
    public void searchEventsCache(String query){
        searchRecycler.setVisibility(View.VISIBLE);
        contactRecycler.setVisibility(View.GONE);
        eventsSearch.clear(); eventsIdSearch.clear();
        // i follows each event's position in events so the matching id can be taken from eventsId.
        int i = 0;
        for(Events e : events){
            if(e.getName().toLowerCase().contains(query.toLowerCase())) {
                eventsSearch.add(e);
                eventsIdSearch.add(eventsId.get(i));
            }
            i++;
        }

        adapter.notifyDataSetChanged();
        // The empty list is still shown; the toast is the only sign that nothing matched.
        if(eventsSearch.size()<=0)Toast.makeText(this, "No events found.",Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts one Contacts read for each cached event with contacts, and each read adds its own
     * matches as it answers, so results arrive in bursts in no set order.
     */
    public void searchContacts(final String query){
        searchRecycler.setVisibility(View.GONE);
        contactRecycler.setVisibility(View.VISIBLE);
        contactsSearch.clear(); contactsIdSearch.clear();
        // Each call gets a new number; the callbacks compare it with contactSearch to tell whether
        // a newer contact search has started.
        final int search = ++contactSearch;
        int i = 0 ;
        progress.setVisibility(View.VISIBLE);
        for(final Events e : events){
            // Events with a contact count of zero are skipped, and i still advances so eventsId
            // stays aligned.
            if(e.getContacts_count()>0) {
                db.collection("users").document(user.getEmail()).collection("Events").document(eventsId.get(i)).collection("Contacts").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // A stale answer returns before touching the list, so matches from an old
                        // query cannot mix into the new one.
                        if (search != contactSearch) return;
                        // A failed read, e.g. offline, adds no matches.
                        if (task.isSuccessful()) for (DocumentSnapshot document : task.getResult()) {
                            ContactDetail detail = document.toObject(ContactDetail.class);
                            // The name is matched as "first last" in lower case, so "ann sm"
                            // matches Ann Smith; only if the name misses is the phone checked,
                            // with the raw query and no case change.
                            String name = detail.getFname().toLowerCase()+" "+detail.getLname().toLowerCase();
                            if(name.contains(query.toLowerCase())) {
                                contactsSearch.add(detail);
                                contactsIdSearch.add(document.getId());
                            }

                            else
                            if(detail.getPhone().contains(query)) {
                                contactsSearch.add(detail);
                                contactsIdSearch.add(document.getId());
                            }
                        }
                        // Runs after every answered read, so the progress bar hides once the first
                        // read of the current search returns.
                        progress.setVisibility(View.GONE);
                        contactAdapter.notifyDataSetChanged();
                    }
                });
            }
            i++;
        }
    }

    public void goBack(View view) {
        finish();
    }

    @Override
    public void eventClicked(final int position) {
            // position is in the filtered list, so it indexes eventsSearch and eventsIdSearch
            // rather than events.
            startActivity(new Intent(SearchActivity.this, EventContactActivity.class)
                    .putExtra("event", eventsSearch.get(position).getName())
                    .putExtra("event_id", eventsIdSearch.get(position))
                    .putExtra("contact_count",eventsSearch.get(position).getContacts_count())
                    .putExtra("start_date",eventsSearch.get(position).getStart_date()));
    }

    //call permission part
    public  boolean isPermissionGranted() {
        // Runtime permission checks exist only from API 23; older versions grant CALL_PHONE at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                Log.v("TAG","Permission is revoked");
                // Request code 1 is matched in onRequestPermissionsResult; false here means this
                // tap places no call.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG","Permission is granted");
            return true;
        }
    }

    //displays the status of permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The call is not retried after a grant, so the toast asks the user to tap call again.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(),"Permission granted.Click call again", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(getApplicationContext(),"Permission denied",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void callNumber(int position) {
        if(isPermissionGranted()) {
            // Repeats the check that isPermissionGranted already passed, in the form
            // ActivityCompat expects before ACTION_CALL.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // position indexes the filtered contactsSearch list shown in the contact recycler.
            callIntent.setData(Uri.parse("tel:" +contactsSearch.get(position).getPhone()));
            startActivity(callIntent);
        }
    }

    public void swapEventContact(View view) {
        // Only flips the mode and relabels the button and hint; nothing is searched again until
        // the text changes.
        isEvent = !isEvent;
        if(isEvent) {
            ((TextView)view).setText(getString(R.string.events_text));
            searchEvent.setHint(R.string.search_events);
        }
        else
        {
            ((TextView)view).setText(getString(R.string.contacts_text));
            searchEvent.setHint(R.string.search_contacts);
        }
    }
}
