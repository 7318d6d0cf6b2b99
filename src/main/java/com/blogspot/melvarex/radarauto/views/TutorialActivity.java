/*
 * Shows the tutorial layout and sets RESULT_OK only when accept_tutorial is clicked. Any other
 * exit returns the default RESULT_CANCELED, and MainActivityTest shows this makes MainActivity
 * finish.
 */
package com.blogspot.melvarex.radarauto.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.blogspot.melvarex.radarauto.R;

/**
 * Tutorial shown on first start. Accepting it returns RESULT_OK; Back leaves it unaccepted.
 */
public class TutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.accept_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setResult must come before finish so the result reaches the activity that
                // started this one.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
