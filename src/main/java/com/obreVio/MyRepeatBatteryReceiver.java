/*
 * Counterpart of the low-battery receiver for a full battery: on each broadcast it holds a partial
 * wake lock, plays an alert and re-arms the repeat through Alarm with BATTERY_FULL. The sound
 * comes from the myPrefs URI stored under full_cast when that switch is on, otherwise from the
 * idVotes choice: 0 or unset gives batterycharge, 1 gives batterycharge2, and anything else looks
 * up a raw resource named batterycharge in the package saved under package. Both preference stores
 * are read fresh on every broadcast, so a changed setting applies from the next repeat.
 */
package com.obreVio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class MyRepeatBatteryReceiver extends BroadcastReceiver {
    private final String LOG_TAG_REPEAT = "TestREPEATBat";


    Context context;


    PrefenceMySettings prefenceMySettings;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context=context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "AlarmGB");
        wakeLock.acquire();
        prefenceMySettings=new PrefenceMySettings(context);
        Log.d(LOG_TAG_REPEAT, "Срабатывания повтора батарея заряжена");

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // True means a user-chosen sound URI is played.
        boolean full_cast = sharedPrefs.getBoolean("full_cast", false);
        SoondsPlayer soundsPlayer=new SoondsPlayer(context);
        // Defaults to 15 when unset; the value goes to Alarm as it is.
        int repeatBatteryFullSettings = sharedPrefs.getInt("repeatBatteryIsFull", 15);
        String packageVotes=prefenceMySettings.loadTextString("package");
        Log.d(LOG_TAG_REPEAT, "repeatBatteryFullSettings "+repeatBatteryFullSettings);
        Log.d(LOG_TAG_REPEAT, "packageVotes "+packageVotes);

        if(full_cast){
            soundsPlayer.startPlay(0,getURISound("full_cast"));
        }else {
            ManagerVotes managerVotes=new ManagerVotes();
            int idVotes=prefenceMySettings.loadTextL("idVotes");
            Log.d(LOG_TAG_REPEAT, "idVotes "+idVotes);
            // onVotePackage is evaluated here only for logging; the test below calls it a second
            // time.
            Log.d(LOG_TAG_REPEAT,"!managerVotes.onVotePackage(packageVotes, context) "+!managerVotes.onVotePackage(packageVotes, context));
                 // The -1 sentinel from loadTextL and a rejected package both reset the choice to
                 // 0.
                 if(idVotes==-1||!managerVotes.onVotePackage(packageVotes,context)){idVotes=0;
                   Log.d(LOG_TAG_REPEAT, "idVotes == -1");}

            if(idVotes==0){
                soundsPlayer.startPlay(R.raw.batterycharge,null);
            }else if (idVotes==1){
                soundsPlayer.startPlay(R.raw.batterycharge2,null);
            }else {

                soundsPlayer.startPlay(getAlterVotes("batterycharge",packageVotes,context),null);
            }
        }

        Alarm alarm = new Alarm();
        alarm.repeatBatteryIsCharged(repeatBatteryFullSettings, GlobalVariables.BATTERY_FULL, GlobalVariables.START, context);
        wakeLock.release();

    }

    public Uri getURISound(String key) {
        SharedPreferences customSharedPreference = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // A missing key yields the literal text null, which Uri.parse still turns into a non-null
        // Uri.
        String s = customSharedPreference.getString(key, "null");
        return Uri.parse(s);
    }

    private int getAlterVotes(String nameFileVotes, String packageVotes, Context context) {
        int id = 0;
        Log.d("TestVotes", "packageVotes: " + packageVotes);
        PackageManager mPackageManager = context.getPackageManager();
        try {
            Resources res = mPackageManager.getResourcesForApplication(packageVotes);
            // getIdentifier gives 0 when the package has no raw resource by that name, and a
            // missing package also leaves id at 0.
            id = res.getIdentifier(nameFileVotes, "raw", packageVotes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return id;
    }
}
