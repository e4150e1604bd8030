/*
 * Starts SingleActivity and finishes at once, so this entry activity only hands over the launch
 * and does not stay on the back stack.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity that should forward to SingleActivity and destroy itself.
 */
public class LaunchActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(LaunchActivity.this, SingleActivity.class);
        startActivity(intent);
        finish();
    }
}
