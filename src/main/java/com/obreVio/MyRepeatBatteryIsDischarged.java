/*
 * Plays the low-battery alert on each broadcast and re-arms the next repeat through Alarm, holding
 * a partial wake lock so the CPU stays awake meanwhile. The sound is a user-picked URI from the
 * myPrefs store when discharged_cast is on; otherwise it is a bundled clip or a raw resource named
 * discharged inside the voice package saved under package. getURISound reads through the context
 * field, which onReceive sets first, so it can only be used after a broadcast has arrived.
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

public class MyRepeatBatteryIsDischarged extends BroadcastReceiver {
    private final String LOG_TAG_REPEAT = "TestREPEATBat";
    Context context;
    PrefenceMySettings prefenceMySettings;

    @Override
 public void onReceive(Context context, Intent intent) {
        this.context=context;
        Log.d(LOG_TAG_REPEAT, "Срабатывания повтора батарея разряжена");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "AlarmGB");
        wakeLock.acquire();
        prefenceMySettings=new PrefenceMySettings(context);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean discharged_cast = sharedPrefs.getBoolean("discharged_cast", false);
        SoondsPlayer soundsPlayer=new SoondsPlayer(context);
        // The repeat setting falls back to 15 when it was never saved and is passed to Alarm
        // unchanged.
        int repeatBatteryIsDischargedSettings = sharedPrefs.getInt("repeatBatteryIsDischarged", 15);
        String packageVotes=prefenceMySettings.loadTextString("package");
        Log.d(LOG_TAG_REPEAT, "время повторов"+repeatBatteryIsDischargedSettings);


        if(discharged_cast){
            soundsPlayer.startPlay(0,getURISound("discharged_cast"));
        }else {
            ManagerVotes managerVotes=new ManagerVotes();
            int idVotes=prefenceMySettings.loadTextL("idVotes");
            // An unset choice (loadTextL gives -1) or a package that onVotePackage rejects falls
            // back to 0, the first bundled clip.
            if(idVotes==-1||!managerVotes.onVotePackage(packageVotes,context))idVotes=0;

            if(idVotes==0){
                soundsPlayer.startPlay(R.raw.discharged,null);
            }else if (idVotes==1){
                soundsPlayer.startPlay(R.raw.discharged2,null);
            }else {
                // Any value other than 0 or 1 means an external voice package; getAlterVotes
                // returns 0 when that package cannot be found.
                soundsPlayer.startPlay(getAlterVotes("discharged",packageVotes,context),null);
            }
        }

        Alarm alarm = new Alarm();
        // Rescheduling happens before the wake lock is released, so the CPU stays awake until the
        // next trigger is set.
        alarm.repeatBatteryIsCharged(repeatBatteryIsDischargedSettings, GlobalVariables.BATTERY_DISCHARGER, GlobalVariables.START, context);
        wakeLock.release();
    }

    public Uri getURISound(String key) {
        SharedPreferences customSharedPreference = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // A missing key yields the literal text null, which is still parsed into a non-null Uri.
        String s = customSharedPreference.getString(key, "null");
        return Uri.parse(s);
    }

    private int getAlterVotes(String nameFileVotes, String packageVotes, Context context) {
        int id = 0;
        Log.d("TestVotes", "packageVotes: " + packageVotes);
        PackageManager mPackageManager = context.getPackageManager();
        try {
            Resources res = mPackageManager.getResourcesForApplication(packageVotes);
            id = res.getIdentifier(nameFileVotes, "raw", packageVotes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return id;
    }
}
