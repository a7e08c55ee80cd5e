/*
 * Schedules or cancels a one-shot wake-up alarm that broadcasts to one of two battery receivers:
 * where picks the receiver and onStart picks between setting and cancelling.
 */
package com.obreVio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Alarm {



    public void repeatBatteryIsCharged(long timer, int where, int onStart, Context cnt) {
        // timer is in minutes, so 5 becomes 300000 ms after the current wall-clock time.
        long wait = (timer * 60000);
        Intent myIntent = null;
        switch (where) {
            case GlobalVariables.BATTERY_DISCHARGER:
                myIntent = new Intent(cnt, MyRepeatBatteryIsDischarged.class);
                break;
            case GlobalVariables.BATTERY_FULL:
                myIntent = new Intent(cnt, MyRepeatBatteryReceiver.class);
        }
        // Request code 0 and the same receiver class let a STOP call rebuild a PendingIntent that
        // matches the one set by START, so cancel finds it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(cnt, 0, myIntent, 0);
        AlarmManager alarmManager = (AlarmManager) cnt.getSystemService(Context.ALARM_SERVICE);
        switch (onStart) {
            case GlobalVariables.START:
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wait, pendingIntent);
                break;
            case GlobalVariables.STOP:
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }
        }
    }


}
