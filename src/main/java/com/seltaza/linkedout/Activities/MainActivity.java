/*
 * Signs the user in with Firebase email and password authentication and opens MainHome on success.
 * onCreate binds the two input fields, and signIn reads them on each call, refuses empty input
 * with a toast and otherwise waits for Firebase's asynchronous answer before either moving on or
 * showing a failure toast.
 */
package com.seltaza.linkedout.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.seltaza.linkedout.R;

/**
 * Sign-in screen. MainHome sends a signed-out user here, and a signed-in one goes on to MainHome.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Bound once in onCreate and read on every signIn call, so signIn relies on onCreate having
     * run first.
     */
    EditText email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        email = findViewById(R.id.signInEmail);
        password = findViewById(R.id.signInPassword);
    }

    public void signIn(View v) {
        String mail = email.getText().toString();
        String pass = password.getText().toString();
        // Empty fields never reach FirebaseAuth. Text is not trimmed, so a field holding only
        // spaces still counts as filled in.
        if (mail.length() > 0 && pass.length() > 0) {
            // The call returns at once, and the listener runs later when Firebase has answered.
            FirebaseAuth.getInstance().signInWithEmailAndPassword(mail, pass)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                startActivity(new Intent(MainActivity.this, MainHome.class));
                                // Finishing removes the sign-in screen from the back stack, so
                                // Back from MainHome does not return here.
                                finish();
                            } else {
                                // Every kind of failure, such as a wrong password or no network,
                                // gives this same message.
                                Toast.makeText(MainActivity.this, "Sign in failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            Toast.makeText(this, "Enter email and password", Toast.LENGTH_SHORT).show();
        }
    }
}
