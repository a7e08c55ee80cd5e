/*
 * Settings screen for the battery alerts: it loads the settings preference XML, themes itself from
 * DarkTheme and lets the user attach custom sounds. Turning on full_cast or discharged_cast, or
 * choosing one of the pick options in the sound dialog, launches a system picker; keyF holds the
 * key the result belongs to until onActivityResult stores the chosen URI in the myPrefs file,
 * which the battery receivers read back. The dialog's selected index is kept under ZvukId in
 * MySettings.
 */
package com.obreVio;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

public class Prefs extends PreferenceActivity {
    SharedPreferences sharedPrefs;
    /**
     * Key that the next picker result belongs to; the click handlers set it right after launching
     * a picker, and onActivityResult reads it.
     */
    String keyF;
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean darkTheme = sharedPrefs.getBoolean("DarkTheme", true);
        // The theme is applied before super.onCreate so the preference views are built with it.
        if (darkTheme) {
            this.setTheme(R.style.MyPrefDark);
        } else {
            this.setTheme(R.style.MyPref);
        }
        super.onCreate(savedInstanceState);


        addPreferencesFromResource(R.xml.settings);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Preference customPrefFull = findPreference("full_cast");
        customPrefFull.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The click listener runs after the checkbox has toggled and saved its value, so
                // true here means it was just switched on; switching it off opens nothing.
                boolean full_cast_pref = sharedPrefs.getBoolean("full_cast", false);
                Log.d("test154",full_cast_pref+"");
                if (full_cast_pref) {
                    myGetPrefSound();
                    keyF = "full_cast";
                }
                return true;
            }
        });

        Preference customPrefDischarged = findPreference("discharged_cast");
        customPrefDischarged.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean discharged_cast_pref = sharedPrefs.getBoolean("discharged_cast", false);
                Log.d("test154",discharged_cast_pref+"");
                if (discharged_cast_pref) {
                    myGetPrefSound();
                    keyF = "discharged_cast";
                }
                return true;
            }
        });

        Preference zvuk = findPreference("zvuk");
        zvuk.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The id is only a tag: onCreateDialog ignores it and always builds the sound
                // dialog, and showDialog reuses a dialog once created, so its initial selection
                // reflects ZvukId at the first showing.
                showDialog(10);

                return true;
            }
        });
    }

    /**
     * Writes to the myPrefs file, the same one the battery receivers read with getURISound.
     */
    public void mySaveUri(String key, String s) {
        SharedPreferences customSharedPreference = this.getSharedPreferences(
                "myPrefs", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = customSharedPreference.edit();
        editor.putString(key, s);
        editor.commit();
    }

    private void myGetPrefSound() {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 1);
    }

    private void getDefSound() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra (RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        intent.putExtra (RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        // Request code 5 marks a ringtone-picker result; request code 1 in myGetPrefSound marks a
        // file-picker result.
        startActivityForResult(intent, 5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Сохраняет URI выбранной мелодии в настройках под ключом keyF
        if (resultCode == RESULT_OK && requestCode == 5) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                mySaveUri(keyF, uri.toString());
            }
        }
        if (resultCode == RESULT_OK && requestCode == 1) {
            Uri selectedSoundUri = data.getData();
            Log.d("test154", ""+requestCode);
            // A null Uri is saved as the text null through the string concatenation.
            mySaveUri(keyF,""+selectedSoundUri);
            Log.d("test154", ""+selectedSoundUri);
        }else {
            // Runs for any result except a successful file pick, including a cancelled picker and
            // a successful ringtone pick; it writes false under keyF in the default preferences,
            // so cancelling the picker for full_cast turns that switch back off.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(keyF, false);
            editor.commit();
        }
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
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


    @Override
    protected Dialog onCreateDialog(int id) {
        final PrefenceMySettings prefenceMySettings=new PrefenceMySettings(getApplicationContext());
        // -1 means nothing is stored yet and maps to item 0, Off.
        int check = prefenceMySettings.loadTextL("ZvukId");

        if (check == -1) {
            check = 0;
        }

        final String[] mName = {
                "Выкл",
                "Стандартный звук увед.",
                "Выбрать из стандартных",
                "Выбрать"
        };
        // создаем диалоговое окно
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Звук");
        //Устанавливаем варианты выбора звука
        builder.setSingleChoiceItems(mName, check, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The clicked index is saved at once, before any picker result, so choosing a
                // picker and then cancelling it still leaves ZvukId at that index.
                prefenceMySettings.saveTextL("ZvukId",item);

                switch (item) {

                    case 0:
                        dialog.cancel();
                        break;
                    case 1:
                        dialog.cancel();
                        break;
                    case 2:
                        getDefSound();

                        keyF = "zvukDef";
                        dialog.cancel();
                        break;
                    case 3:
                        myGetPrefSound();
                        keyF = "zvuk";
                        dialog.cancel();

                        break;
                    default:
                        break;
                }
            }
        });
       // The dialog is not cancelable, so it closes only when an item is chosen.
       builder.setCancelable(false);
       return builder.create();
    }
}
