package com.pelteno.insider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on an interactive push slide: opens the app's landing activity with the slide's
 * extras and finishes.
 */
public class InsiderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent landing = new Intent(this, InsiderConfig.redirectActivity);
            if (getIntent().getExtras() != null) {
                landing.putExtras(getIntent().getExtras());
            }
            startActivity(landing);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        finish();
    }
}
