/*
 * Shows the preference screen from energy_settings in a light or dark style, based on the shared
 * DarkTheme flag, and closes itself when the action bar's home button is pressed.
 */
package com.obreVio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

public class EnergyPrefs extends PreferenceActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // DarkTheme defaults to true, so the dark style applies until the user turns the flag off.
        Boolean DarkTheme = sp.getBoolean("DarkTheme", true);
        if(DarkTheme){
            setTheme(R.style.MyPrefDark);
        }else {
            setTheme(R.style.MyPref);
        }
        // setTheme has to run before super.onCreate so the chosen style is in place when the
        // screen's views are built.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.energy_settings);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
