/*
 * Displays the one_start layout and finishes the activity when onClickButtonStart is invoked,
 * returning to whatever started it.
 */
package com.obreVio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class OneStart extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.one_start);
    }

    public void onClickButtonStart(View view) {
        finish();
    }
}
