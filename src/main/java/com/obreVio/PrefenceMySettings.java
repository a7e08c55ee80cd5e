/*
 * Typed save and load helpers over the MySettings preferences file, opened with MODE_MULTI_PROCESS
 * so it is reloaded across processes. Each save commits synchronously, returning only after the
 * write.
 */
package com.obreVio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefenceMySettings extends Activity {
    public final String NAME_PREF = "MySettings";
    SharedPreferences preferences;

    PrefenceMySettings(Context context) {
        preferences = context.getSharedPreferences(NAME_PREF, Context.MODE_MULTI_PROCESS
        );

    }

    public void saveTextL(String id, int s) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putInt(id, s);
        prefEditor.commit();
    }

    /**
     * Returns -1 for an unset key; the battery receivers and the sound dialog treat -1 as no
     * choice made yet.
     */
    int loadTextL(String id) {
        return preferences.getInt(id, -1);
    }


    public void saveConnectionBoolean(String id, boolean s) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putBoolean(id, s);
        prefEditor.commit();
    }

    boolean loadConnectionBoolean(String id) {
        return preferences.getBoolean(id, false);
    }


    public void saveTextString(String id, String s) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putString(id, s);
        prefEditor.commit();
    }

    String loadTextString(String id) {
        // An unset string reads as a single space, not as an empty string or null.
        return preferences.getString(id, " ");
    }

    public void saveLong(String id, long s) {
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putLong(id, s);
        prefEditor.commit();
    }

    long loadLong(String id) {
        return preferences.getLong(id, -1);
    }
}
