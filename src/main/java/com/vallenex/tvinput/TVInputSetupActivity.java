/*
 * Setup screen for the TV input that only inflates the tvinput_setup layout.
 */
package com.vallenex.tvinput;

import android.app.Activity;
import android.os.Bundle;

import com.dish.dishdigital.R;

public class TVInputSetupActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tvinput_setup);

    }
}
