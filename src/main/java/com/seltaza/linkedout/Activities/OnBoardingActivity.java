/*
 * Walks a first-time user through five pages inside one FrameLayout, swapping in a new inflated
 * page on each press of the next button. The last press, or the cancel button, stores
 * onboard_viewed in shared preferences, opens MainHome and finishes. The cancel button stays
 * hidden on page 1. Page 2 also starts a handler loop that alternates two images until the user
 * moves on.
 */
package com.seltaza.linkedout.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.seltaza.linkedout.R;
import com.squareup.picasso.Picasso;

public class OnBoardingActivity extends AppCompatActivity {

    FrameLayout onboard_content;
    ImageButton onboard_cancel;
    /**
     * clicks counts button presses: the page shown is clicks + 1, and the image loop keeps running
     * only while clicks is 1 and the activity lives.
     */
    int clicks = 0;
    Boolean swap2ndImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);

        onboard_content = findViewById(R.id.onboard_content);
        onboard_cancel = findViewById(R.id.onboard_cancel);
        onboard_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             getSharedPreferences("Linked_Out_Data", Context.MODE_PRIVATE).edit().putBoolean("onboard_viewed", true).apply();
             startActivity(new Intent(OnBoardingActivity.this, MainHome.class));
             finish();
            }
        });
        // Hidden on page 1; changePages shows it on the first press.
        onboard_cancel.setVisibility(View.INVISIBLE);
        // Inflated without attaching, then added by hand; changePages later replaces it through
        // removeAllViews.
        View layout = LayoutInflater.from(this).inflate(R.layout.onboard_page_1, onboard_content, false);
        onboard_content.addView(layout);

    }


    public void changePages(View buttonPressed) {
        View layout;
        Button button = (Button) buttonPressed;
        // Incremented before the switch, so each case handles the page about to be shown; for
        // example, the third press makes clicks 3, shows page 4 and sets the onboard4 label.
        clicks++;
        switch (clicks) {
            case 1:
                onboard_cancel.setVisibility(View.VISIBLE);
                button.setText(R.string.onboard2);
                // Clearing first keeps exactly one page in the frame.
                onboard_content.removeAllViews();
                layout = LayoutInflater.from(this).inflate(R.layout.onboard_page_2, onboard_content, false);
                onboard_content.addView(layout);

                ImageView onboard_2_image=layout.findViewById(R.id.onboard_2_image);
                // Started only here; it keeps running only while clicks stays 1, that is, while
                // page 2 is showing.
                loop_Images(onboard_2_image);
                break;
            case 2:
                button.setText(R.string.onboard3);
                onboard_content.removeAllViews();
                onboard_content.addView(LayoutInflater.from(this).inflate(R.layout.onboard_page_3, onboard_content, false));

                break;
            case 3:
                button.setText(R.string.onboard4);
                onboard_content.removeAllViews();
                onboard_content.addView(LayoutInflater.from(this).inflate(R.layout.onboard_page_4, onboard_content, false));

                break;
            case 4:
                button.setText(R.string.onboard5);
                onboard_content.removeAllViews();
                onboard_content.addView(LayoutInflater.from(this).inflate(R.layout.onboard_page_5, onboard_content, false));

                break;

            case 5:
                // Same exit as the cancel button: the flag is stored before MainHome opens.
                getSharedPreferences("Linked_Out_Data", Context.MODE_PRIVATE).edit().putBoolean("onboard_viewed", true).apply();
                startActivity(new Intent(OnBoardingActivity.this, MainHome.class));
                finish();
                break;
        }
    }

    /**
     * Alternates two drawables on the page 2 image: first swap after 500 ms, then every 600 ms.
     * The runnable reposts itself only while clicks is 1 and the activity lives, so leaving page 2,
     * or closing the screen on it, ends the loop after at most one more swap.
     */
    public void loop_Images(final ImageView onboard_2_image) {
        Picasso.with(this).load(R.drawable.onboard11).into(onboard_2_image);
        // Created on the main thread, so the posted runnable and its Picasso calls run on the UI
        // thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swap2ndImage = !swap2ndImage;
                if (swap2ndImage) {
                    Picasso.with(OnBoardingActivity.this).load(R.drawable.onboard12).into(onboard_2_image);
                } else {
                    Picasso.with(OnBoardingActivity.this).load(R.drawable.onboard11).into(onboard_2_image);
                }
                if(clicks==1 && !isDestroyed()){
                    handler.postDelayed(this, 600);
                }
            }
        }, 500);
    }
}
