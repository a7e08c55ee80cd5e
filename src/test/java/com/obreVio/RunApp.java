/*
 * Drives the whole app under Robolectric and prints a running transcript, calling report after the
 * main screen is set up, after each battery step and once after the alarms are fired. report
 * prints only what changed since the previous call, because it keeps the notifications and alarms
 * it last saw in the fields shown and alarms and compares by object identity. After the last
 * report the screen is paused and resumed, its list rows are printed, and the decor view is drawn
 * into a PNG.
 */
package com.obreVio;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVibrator;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test (the plain test run skips it): launches the main screen, plays the
 * device's part for each battery step of -Dbattery ("level,charging|discharging,ac|usb|none;..."),
 * fires the alarms the app set and prints what a user would see and hear. -Dvoice=on|off sets the
 * voice alerts switch by clicking it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /**
     * Shared by start and report; it is created before the activity is built.
     */
    Device device;
    /**
     * Notifications seen at the previous report, keyed by id; report replaces the whole map each
     * time.
     */
    Map<Integer, Notification> shown = new HashMap<>();
    /**
     * Alarms seen at the previous report, keyed as Device.alarmsSet keys them; report compares
     * against this map to tell newly set alarms from cancelled ones.
     */
    Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();

    @Test
    public void start() throws Exception {
        device = new Device();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ToggleButton onOff = main.get().findViewById(R.id.onOffBattery);
        // The switch is clicked only when it differs from the wanted state, so the app's own click
        // handling runs; a missing -Dvoice means on. Example: voice=off with the switch checked
        // gives false != true, which is true, so it clicks.
        if (System.getProperty("voice", "on").equals("on") != onOff.isChecked()) onOff.performClick();
        report("start");
        // -Dbattery has no default: without it split is called on null and throws
        // NullPointerException.
        for (String step : System.getProperty("battery").split(";")) {
            String[] battery = step.trim().split(",");
            // Each step needs three comma fields, or indexing throws. For "15,discharging,none"
            // the level is 15, charging is false and the plug is "none"; any word but exactly
            // "charging" counts as not charging.
            device.battery(Integer.parseInt(battery[0]), battery[1].equals("charging"), battery[2]);
            report("battery " + step.trim());
        }
        // Alarms are fired once after all steps, not after each step.
        device.fireAlarms();
        report("alarms fired");

        main.pause().resume(); // the user comes back to the main screen
        ListView list = main.get().findViewById(R.id.listInfo);
        ListAdapter rows = list.getAdapter();
        System.out.println("== main screen (voice alerts " + (onOff.isChecked() ? "on" : "off") + ")");
        // Each row is built fresh with no recycled view; a row layout without both text ids makes
        // getText throw NullPointerException.
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.item_title)).getText()
                    + ": " + ((TextView) row.findViewById(R.id.textInfo)).getText());
        }
        View screen = main.get().getWindow().getDecorView();
        // The view is measured and laid out at its current window size before drawing; a zero
        // width or height would make createBitmap throw IllegalArgumentException.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory and throws FileNotFoundException
        // if it is missing; the quality of 100 is ignored for lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/main_screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved target/main_screen.png");
    }

    void report(String step) throws Exception {
        device.startServices();
        System.out.println("== " + step);
        Intent activity;
        // getNextStartedActivity removes each intent it returns, so each activity start is printed
        // once.
        while ((activity = shadowOf(device.app).getNextStartedActivity()) != null) {
            System.out.println("  activity: " + activity.getComponent().getShortClassName());
        }
        for (String service : device.started) System.out.println("  service started: " + service);
        // Cleared after printing so the next report lists only new services; sounds below are
        // handled the same way.
        device.started.clear();
        for (String sound : device.sounds) System.out.println("  sound: " + sound);
        device.sounds.clear();
        ShadowVibrator vibrator = shadowOf((Vibrator) device.app.getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator.isVibrating()) System.out.println("  vibration: " + vibrator.getMilliseconds() + " ms");
        Map<Integer, Notification> now = device.notifications();
        for (Map.Entry<Integer, Notification> n : now.entrySet()) {
            // Identity, not equals: a notification reposted under the same id as a new object
            // prints again, while the same object does not. Notifications removed since the last
            // report are not printed.
            if (shown.get(n.getKey()) != n.getValue()) {
                System.out.println("  notification " + n.getKey() + " ["
                        + device.app.getResources().getResourceEntryName(n.getValue().icon) + "] "
                        + Device.text(n.getValue(), Notification.EXTRA_TITLE) + " / "
                        + Device.text(n.getValue(), Notification.EXTRA_TEXT));
            }
        }
        shown = now;
        Map<String, ShadowAlarmManager.ScheduledAlarm> set = device.alarmsSet();
        for (Map.Entry<String, ShadowAlarmManager.ScheduledAlarm> alarm : set.entrySet()) {
            if (alarm.getValue() != alarms.get(alarm.getKey())) {
                System.out.println("  alarm set: " + alarm.getKey()
                        + String.format(" in %.1f min", Device.minutesAhead(alarm.getValue())));
            }
        }
        // Keys present at the last report but missing now are printed as cancelled.
        for (String target : alarms.keySet()) {
            if (!set.containsKey(target)) System.out.println("  alarm cancelled: " + target);
        }
        alarms = set;
    }
}
