package com.veldavik.sdk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Joins the analytics life cycle to the game's activity. It is a FragmentActivity so that the
 * Localytics in-app messages offered in Analytics.onResume reach it.
 */
public class SwayActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onAppCreate(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
    }

    @Override
    protected void onPause() {
        Analytics.onPause(this);
        super.onPause();
    }
}
