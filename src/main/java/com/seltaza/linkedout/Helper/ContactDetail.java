package com.seltaza.linkedout.Helper;

/**
 * A contact as stored in users/{email}/Events/{id}/Contacts. timestamp is the creation time in
 * epoch milliseconds; EventContactActivity orders contacts by it, newest first.
 */
public class ContactDetail {
    private String fname;
    private String lname;
    private String phone;
    private String email;
    private long timestamp;

    /**
     * Needed by Firestore's toObject.
     */
    public ContactDetail() {
    }

    public ContactDetail(String fname, String lname, String phone, String email) {
        this.fname = fname;
        this.lname = lname;
        this.phone = phone;
        this.email = email;
        this.timestamp = System.currentTimeMillis();
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    // Firestore writes a field only when it has a getter, so the ordering needs this one.
    public long getTimestamp() {
        return timestamp;
    }
}
