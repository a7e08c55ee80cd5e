/*
 * Plays the device and system part for app tests under Robolectric. The constructor hooks
 * ShadowMediaPlayer so each data source given to a MediaPlayer is added to sounds by name. start
 * and startServices drain the app's queue of started services: each class is built once, its
 * controller kept in services, and every start delivered with a rising startId. battery sends the
 * sticky battery broadcast, fireAlarms fires a snapshot of the scheduled alarms and then starts
 * any services they asked for, and the main looper is idled after each step so posted work runs.
 */
package com.obreVio;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's and the device's part for the app under Robolectric: builds the services the
 * app starts, sends the battery broadcast, fires alarms and records the sounds that start.
 */
class Device {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * sounds keeps the play order; started keeps the simple class name of each delivered start.
     */
    final List<String> sounds = new ArrayList<>();
    final List<String> started = new ArrayList<>();
    /**
     * One controller per service class, so a repeated start reaches the same instance, as on a
     * device.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Shared by all services; the first start gets 1.
     */
    private int startId;

    Device() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(name(ReflectionHelpers.getField(source, "dataSource")));
            // A 300 ms duration with no preparation delay, so playback finishes inside one idle()
            // of one second.
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    PrefenceMySettings my() {
        return new PrefenceMySettings(app);
    }

    /** Starts a service as the app does, and lets the system build it. */
    void start(Class<? extends Service> type) throws Exception {
        app.startService(new Intent(app, type));
        startServices();
    }

    /** A resource URI of this app as its resource name, any other data source as it is. */
    String name(String source) {
        String prefix = "android.resource://" + app.getPackageName() + "/";
        return source.startsWith(prefix)
                ? app.getResources().getResourceEntryName(Integer.parseInt(source.substring(prefix.length())))
                : source;
    }

    /** Creates (once) and starts each service that the app asked for, until none is waiting. */
    @SuppressWarnings("unchecked")
    void startServices() throws Exception {
        Intent intent;
        // getNextStartedService removes the intent it returns, and the loop polls again, so
        // services started during a start command are handled in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                // create() runs onCreate only on first use, and the service's manifest process is
                // then added to the running list.
                services.put(type, service = Robolectric.buildService(type, intent).create());
                running(app.getPackageManager().getServiceInfo(intent.getComponent(), 0).processName);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            started.add(type.getSimpleName());
            // Work posted by onStartCommand runs before the next queued start is delivered.
            idle();
        }
    }

    /** The process that a created service runs in is now running. */
    void running(String processName) {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The existing list is copied and extended, so each created service adds one more process
        // entry.
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>(manager.getRunningAppProcesses());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = processName;
        processes.add(process);
        shadowOf(manager).setProcesses(processes);
    }

    /** The sticky battery broadcast that a device sends; plug is "ac", "usb" or "none". */
    void battery(int level, boolean charging, String plug) {
        // With a scale of 100 the level equals the percent; any plug text other than "ac" or "usb"
        // gives 0, and the fixed 4012 and 287 show up as 4.012V and 28.7°C.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plug.equals("ac") ? BatteryManager.BATTERY_PLUGGED_AC
                        : plug.equals("usb") ? BatteryManager.BATTERY_PLUGGED_USB : 0)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 287)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        // Being sticky, the broadcast also reaches receivers registered later, such as
        // MainActivity in onResume.
        app.sendStickyBroadcast(battery);
        idle();
    }

    /** Fires each alarm set now, once, as when its time comes. */
    void fireAlarms() throws Exception {
        // The scheduled list is copied first, so alarms set again while firing wait for the next
        // call and each alarm fires once per call.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
            idle();
            // A fired alarm can start a service, which is run before the next alarm fires.
            startServices();
        }
    }

    /** The alarms set now, by target. */
    Map<String, ShadowAlarmManager.ScheduledAlarm> alarmsSet() {
        Map<String, ShadowAlarmManager.ScheduledAlarm> set = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Keyed by the target's short class name; of two alarms with the same target only the
            // last one listed is kept.
            set.put(target(alarm.operation), alarm);
        }
        return set;
    }

    /** Minutes until the alarm fires. */
    static double minutesAhead(ShadowAlarmManager.ScheduledAlarm alarm) {
        // RTC alarms are measured against the wall clock and elapsed-time alarms against
        // elapsedRealtime; a trigger 900000 ms ahead gives 15.0.
        long now = alarm.type == AlarmManager.RTC_WAKEUP || alarm.type == AlarmManager.RTC
                ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
        return (alarm.triggerAtTime - now) / 60000.0;
    }

    static String target(PendingIntent operation) {
        // The saved intent must name an explicit component.
        return shadowOf(operation).getSavedIntent().getComponent().getShortClassName();
    }

    Map<Integer, Notification> notifications() {
        // Keyed by notification id, so a test can look up one id such as 5.
        Map<Integer, Notification> posted = new HashMap<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
            posted.put(n.getId(), n.getNotification());
        }
        return posted;
    }

    static String text(Notification n, String key) {
        // A missing extra comes back as the text "null", because String.valueOf turns a null
        // reference into that word.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    static void idle() {
        // Moves the main looper's clock one second on, running tasks posted with delays up to that
        // second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
