/*
 * Builds the main screen and keeps it tied to stored settings and the battery state. The theme
 * comes from the default preferences before the layout is inflated. The welcome screen opens only
 * on the first launch, and OnServiceStart is started on every create. While the activity is
 * resumed, a receiver rebuilds the info list from each battery broadcast and from values kept in
 * PrefenceMySettings, so registration in onResume and removal in onPause must stay paired. The
 * options menu opens the two settings screens or a dialog that stores the chosen voice.
 */
package com.obreVio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.concurrent.TimeUnit;

/**
 * Main screen: the voice alerts switch, the battery info list and the menu to the settings and the
 * voice choice.
 */
public class MainActivity extends Activity {
    PrefenceMySettings prefenceMySettings;
    ListView listInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Тема задаётся до super.onCreate, как в Prefs
        if (sp.getBoolean("DarkTheme", true)) {
            // An absent DarkTheme key reads as true, so a fresh install gets the dark style.
            setTheme(R.style.MyPrefDark);
        } else {
            setTheme(R.style.MyPref);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefenceMySettings = new PrefenceMySettings(getApplicationContext());
        // Экран приветствия только при первом запуске
        if (!prefenceMySettings.loadConnectionBoolean("firstStartDone")) {
            // The flag is written before the welcome activity starts, so a second create never
            // queues it again, even if the welcome screen is left without finishing.
            prefenceMySettings.saveConnectionBoolean("firstStartDone", true);
            startActivity(new Intent(this, OneStart.class));
        }
        // Runs on every create; for a service that is already running, startService only delivers
        // another start command.
        startService(new Intent(this, OnServiceStart.class));

        ToggleButton onOffBattery = findViewById(R.id.onOffBattery);
        // The stored state is applied before the listener is attached, so restoring it does not
        // write the same value back.
        onOffBattery.setChecked(prefenceMySettings.loadConnectionBoolean("OnOffBattery"));
        onOffBattery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefenceMySettings.saveConnectionBoolean("OnOffBattery", isChecked);
            }
        });
        listInfo = findViewById(R.id.listInfo);
        if (!BuildConfig.isFullVersion) {
            // No reference is kept; the Recm is built only for what it puts into layoutAd.
            new Recm(this, findViewById(R.id.layoutAd));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sticky battery broadcast is delivered at once, so the list is filled on registration.
        registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must match the registration in onResume, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(batteryInfoReceiver);
    }

    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The start mark is stored in whole minutes since the epoch, and -1 means no mark yet;
            // a mark 90 minutes old gives minutesText(90).
            long timeOnOf = prefenceMySettings.loadLong("TimeOnOfChargedBattery");
            String sinceOnOf = timeOnOf == -1 ? getString(R.string.is_collecting_data)
                    : minutesText(System.currentTimeMillis() / TimeUnit.MINUTES.toMillis(1) - timeOnOf);
            String[] summaryInfo = {
                    sinceOnOf,
                    estimate("timeString"),
                    estimate("timeStringDicharhed"),
                    intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY),
                    (float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10 + "°C"
            };
            // A new adapter is built on every broadcast, from the titles array and the five
            // strings above; the float cast keeps the tenths of the temperature, so 287 shows as
            // 28.7°C and not 28.
            listInfo.setAdapter(new ListMyAdapter(MainActivity.this,
                    getResources().getStringArray(R.array.info_titles), summaryInfo));
        }
    };

    /**
     * Under an hour only minutes are shown; otherwise whole hours and the remainder, so 90 gives
     * 1, the hour text, 30 and the minute text.
     */
    private String minutesText(long time) {
        if (time < 60) return time + getString(R.string.minutes);
        return time / 60 + getString(R.string.hour) + time % 60 + getString(R.string.minutes);
    }

    // " " - оценка ещё не посчитана
    private String estimate(String key) {
        String text = prefenceMySettings.loadTextString(key);
        return text.equals(" ") ? getString(R.string.is_collecting_data) : text;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(this, Prefs.class));
                return true;
            case R.id.menu_energy:
                startActivity(new Intent(this, EnergyPrefs.class));
                return true;
            case R.id.menu_votes:
                chooseVotes();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Выбор одного из двух встроенных голосов
    private void chooseVotes() {
        // -1 is read as "nothing stored", and the first voice is then preselected so the dialog
        // always shows a checked item.
        int check = prefenceMySettings.loadTextL("idVotes");
        if (check == -1) {
            check = 0;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.votes)
                .setSingleChoiceItems(R.array.votes, check, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        prefenceMySettings.saveTextL("idVotes", item);
                        // This app's own package name is saved with the index, so "package" holds
                        // the app's package name after any choice, and one tap closes the dialog.
                        prefenceMySettings.saveTextString("package", getPackageName());
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
