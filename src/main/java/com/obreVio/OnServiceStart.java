/*
 * Keeps battery monitoring running: each start command arms a one-shot alarm that restarts this
 * same service five seconds later, then starts MyBatteryService if no running process is named
 * com.obreVio:mysevice. START_STICKY asks the system to recreate the service after it is killed,
 * so the alarm and the check repeat again.
 */
package com.obreVio;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public class OnServiceStart extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("testARMStartService", "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceRunIceCreamSandwich(intent);
        Log.d("testARMStartService", "Проверка сервиса");
        Context applicationContext = getApplicationContext();
        boolean isServiceRunning = isMyServiceRunning(applicationContext);
        if (isServiceRunning){Log.d("testARMStartService", "сервис запущен");}
        else {Log.d("testARMStartService", "сервис не запущен");
            applicationContext.startService(new Intent(applicationContext, MyBatteryService.class));
        }
        Log.d("testARMStartService", "nStartCommand ");
        return START_STICKY;
    }
    @TargetApi(14)
    private void serviceRunIceCreamSandwich(Intent intent) {
        // Any exception here is swallowed, so the running check in onStartCommand still happens.
        try {
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());

            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
            // replaces the pending restart instead of adding another.
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device; the restart fires at the first moment it
            // is awake after 5000 ms.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, restartServicePendingIntent);

            super.onTaskRemoved(intent);
        } catch (Exception ex) {

        }
    }

    private boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on process name only, so any component living in that process counts as running;
        // an empty list returns false.
        List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals("com.obreVio:mysevice")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d("testARMStartService", " onDestroy()");
    }
}
