// Stand-in for Firebase Authentication: the signed-in account, known only by its email.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {

    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /** The part of the email before '@'. */
    public String getDisplayName() {
        int at = email.indexOf('@');
        return at < 0 ? email : email.substring(0, at);
    }

    /** Always null: there is no picture service here. */
    public Uri getPhotoUrl() {
        return null;
    }
}
