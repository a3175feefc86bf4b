/*
 * Screen where the signed-in user records a contact for one event, either by typing the fields or
 * by filling them from the phone's contact picker. The intent supplies the event id, which
 * together with the user's email locates the event document in Firestore. Saving reads that
 * document, bumps its contact count and adds the contact to its subcollection. When the switch is
 * on, the same name, phone and email are also written to the device's contacts in one
 * content-provider batch. The switch state persists in shared preferences, so it carries over
 * between visits.
 */
package com.seltaza.linkedout.Activities;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.seltaza.linkedout.Constants;
import com.seltaza.linkedout.Helper.ContactDetail;
import com.seltaza.linkedout.Helper.Events;
import com.seltaza.linkedout.R;

import java.util.ArrayList;

public class AddContactToEvent extends AppCompatActivity {

    FirebaseUser user;
    EditText fname;
    EditText lname;
    EditText phone;
    EditText email;
    ContactDetail contactDetail;
    ProgressBar progress;
    /**
     * Request code passed to the picker and matched in onActivityResult to tell the picker's
     * result apart from other results.
     */
    private int SELECT_CONTACT = 12;
    String event_name;
    String event_id;
    int contact_count;
    private Switch addToPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact_to_event);

        event_name = getIntent().getStringExtra("event");
        event_id = getIntent().getStringExtra("event_id");
        contact_count = getIntent().getIntExtra("contact_count", 0);
        user = FirebaseAuth.getInstance().getCurrentUser();

        fname = findViewById(R.id.contactFName);
        lname = findViewById(R.id.contactLName);
        phone = findViewById(R.id.contactPhone);
        email = findViewById(R.id.contactEmail);
        progress = findViewById(R.id.addContactProgress);
        progress.setVisibility(View.GONE);
        addToPhone = findViewById(R.id.addToPhone);
        // Defaults to on when the preference has never been written; each toggle below writes the
        // new state straight back.
        addToPhone.setChecked(getSharedPreferences(Constants.SHARED_PREF,MODE_PRIVATE).getBoolean(Constants.ADD_TO_PHONE_CONTACT, true));
        addToPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getSharedPreferences(Constants.SHARED_PREF,MODE_PRIVATE).edit().putBoolean(Constants.ADD_TO_PHONE_CONTACT, b).apply();
            }
        });
    }

    /**
     * Opens the system contact picker. The chosen contact comes back through onActivityResult,
     * which fills the form but does not save it.
     */
    public void addContactFromList(View view) {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, SELECT_CONTACT);
    }

    /**
     * Click handler for the save button. First name and phone are required; last name and email
     * may be empty. The button is disabled while the Firestore read is in flight and is re-enabled
     * only on failure, because success closes the screen.
     */
    public void addContactEvent(final View addBtn) {
        String FName = fname.getText().toString();
        String LName = lname.getText().toString();
        String contactPhone = phone.getText().toString();
        String contactEmail = email.getText().toString();

        if (FName.length() > 0 && contactPhone.length() > 0) {
            progress.setVisibility(View.VISIBLE);
            addBtn.setEnabled(false);
            contactDetail = new ContactDetail(FName, LName, contactPhone, contactEmail);

            FirebaseFirestore db = FirebaseFirestore.getInstance();
            CollectionReference users = db.collection(Constants.USERS);

            // The path is users/<signed-in email>/Events/<event id>, so the event must sit under
            // the current user's document.
            final DocumentReference document = users.document(user.getEmail()).collection(Constants.EVENTS).document(event_id);
            document.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {

                    Events event = documentSnapshot.toObject(Events.class);
                    // The new count is the stored count plus one, e.g. 4 becomes 5. It comes from
                    // the value just read, not from the contact_count extra.
                    document.update("contacts_count", event.getContacts_count() + 1);
                    document.collection(Constants.CONTACTS).add(contactDetail);
                    // Reported once the event is read; the two writes go on in the background.
                    progress.setVisibility(View.GONE);
                    Toast.makeText(AddContactToEvent.this, "Contact added.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Nothing is added to the event, and the form stays for another try.
                    progress.setVisibility(View.GONE);
                    addBtn.setEnabled(true);
                    Toast.makeText(AddContactToEvent.this, "Could not add the contact. Check your internet connection.", Toast.LENGTH_LONG).show();
                }
            });

            // Runs right after the Firestore read is started, without waiting for it, so the phone
            // copy is made even if the event save later fails.
            try {
                if (addToPhone.isChecked()) {
                    // The last name may be empty, which gives a display name with a trailing
                    // space, e.g. "Ann ".
                    String name = FName + " " + LName;
                    addToContactList(AddContactToEvent.this, name, contactPhone, contactEmail);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(this, "Enter contact name and phone number", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds four inserts and applies them as one batch: a raw contact under a Google account
     * named by the signed-in user's email, then name, mobile phone and email data rows. Throws
     * whatever applyBatch throws, so callers must catch it.
     */
    public static void addToContactList(Context context, String name, String phone, String email) throws Exception {

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Index of the raw-contact insert within ops, which is 0 here. Each data row
        // back-references it and so receives the raw contact id created by that first operation;
        // this is why the raw contact must be added first.
        int rawContactInsertIndex = ops.size();

        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google")
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, FirebaseAuth.getInstance().getCurrentUser().getEmail())
                .build());

        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactInsertIndex)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        name).build());

        {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                    .withValue(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }

        {
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_MOBILE)
                    .build());
        }

        // The provider applies the operations in list order, so each back-reference resolves
        // against a result already produced earlier in the same batch.
        context.getContentResolver().applyBatch(
                ContactsContract.AUTHORITY, ops);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent contactData) {
        super.onActivityResult(requestCode, resultCode, contactData);
        if(requestCode==1){

            if(resultCode==Activity.RESULT_OK){
                Toast.makeText(this, "Added to your phone",Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == SELECT_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                // URI of the picked contact. The first query reads its display name, its id and
                // whether it has a phone number.
                Uri contactUri = contactData.getData();
                String contactNumber = "";
                String contactEmail = "";
                Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // HAS_PHONE_NUMBER holds 1 when the contact has a number. Phone rows are
                    // queried only in that case; otherwise the number stays empty.
                    boolean isContactNumber = hasNumber.equalsIgnoreCase("1");
                    if (isContactNumber) {
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                        // Every matching row overwrites contactNumber, so a contact with several
                        // numbers fills the field with the last one the cursor returns.
                        while (phones.moveToNext()) {
                            contactNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                        phones.close();
                    }

                    // Emails are looked up by contact id whether or not a phone exists. As with
                    // phones, the last row read wins, and no rows leaves the email empty.
                    Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    while (emails.moveToNext()) {
                        contactEmail = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                    }
                    emails.close();


                    // Splits only at the first space, e.g. "Mary Ann Smith" gives first name
                    // "Mary" and last name "Ann Smith". A one-word name leaves the last-name field
                    // as it was.
                    String[] namesList = contactName.split(" ", 2);
                    if (namesList.length > 0) {
                        String firstName = namesList[0];
                        fname.setText(firstName);
                    }
                    if (namesList.length > 1) {

                        String lastname = namesList[1];
                        lname.setText(lastname);
                    }

                    // Overwrites whatever was typed; an empty string clears the field when no
                    // number or email was found.
                    phone.setText(contactNumber);
                    email.setText(contactEmail);
                }
                cursor.close();

            }
        }
    }

    /**
     * Closes the screen without saving anything.
     */
    public void goBack(View view) {
        finish();
    }
}
