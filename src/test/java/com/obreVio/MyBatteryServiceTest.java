/*
 * Drives MyBatteryService through Device. setUp switches off the "timeNotif" and "NoNotif"
 * settings, turns voice alerts on and starts the service. Each test then sends battery broadcasts
 * and checks the sounds played, notification 5, the stored estimate texts or the repeat alarms.
 * Because every battery() call idles the looper, the service's reaction to one broadcast has
 * finished before the next is sent. The estimate helper moves stored start times back so that one
 * level step stands for a chosen number of minutes.
 */
package com.obreVio;

import android.app.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyBatteryServiceTest {
    Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // Written before the service starts.
        device.prefs().putBoolean("timeNotif", false).putBoolean("NoNotif", false).commit();
        device.my().saveConnectionBoolean("OnOffBattery", true);
        device.start(MyBatteryService.class);
    }

    @Test
    public void eightyPercentWhileDischargingSpeaksEighty() {
        // No level setting is written, so with the defaults 80% while discharging is spoken.
        device.battery(80, false, "none");
        assertEquals(Collections.singletonList("eighty"), device.sounds);
    }

    @Test
    public void levelAlertsFireOncePerCrossingAtTheirLevels() {
        device.battery(50, false, "none");
        // The repeated 50% gives no second sound, only crossings count.
        device.battery(50, false, "none");
        device.battery(30, false, "none");
        device.battery(15, false, "none");
        device.battery(3, false, "none");
        // Moving to USB charging at 80 gives only the plug sound, with no level sound.
        device.battery(80, true, "usb");
        device.battery(100, true, "usb");
        // 3% gives "discharged" and 100% while charging gives "batterycharge".
        assertEquals(Arrays.asList("fifty", "thirty", "fifteen", "discharged", "usbp", "batterycharge"), device.sounds);
    }

    @Test
    public void silentWhileVoiceAlertsOffOrTheLevelUnticked() {
        device.my().saveConnectionBoolean("OnOffBattery", false);
        device.battery(80, false, "none");
        device.my().saveConnectionBoolean("OnOffBattery", true);
        // The first broadcast was silenced by the switch, and this re-read of the sticky 80% by
        // the unticked level, so no sound is played at all.
        device.prefs().putBoolean("eighty", false).commit(); // the service reads the battery again
        assertEquals(Collections.emptyList(), device.sounds);
    }

    @Test
    public void chargerPluggedAndUnplugged() {
        device.battery(60, true, "ac");
        device.battery(60, false, "none");
        device.battery(61, true, "usb");
        device.battery(61, false, "none");
        // Each plug gives its plugged sound and each unplug the sound of the charger just removed.
        assertEquals(Arrays.asList("acp", "ac", "usbp", "usbo"), device.sounds);
    }

    @Test
    public void chosenFilePlaysInsteadOfTheFullVoice() {
        device.prefs().putBoolean("full_cast", true).commit();
        // The tick lives in the default preferences and the chosen file's URI in the "myPrefs"
        // file under the same key.
        device.app.getSharedPreferences("myPrefs", 0).edit().putString("full_cast", "content://media/7").commit();
        device.battery(100, true, "ac");
        // The chosen file plays before the plug sound.
        assertEquals(Arrays.asList("content://media/7", "acp"), device.sounds);
    }

    @Test
    public void statusNotificationShowsLevelIconAndVoltage() {
        // Style "3" and info "1" give the level icon named birch_bat42 and voltage with
        // temperature as the text.
        device.prefs().putString("style_bat", "3").putString("info_status_bar", "1").commit();
        device.battery(42, false, "none");
        Notification n = device.notifications().get(5);
        assertEquals("birch_bat42", device.app.getResources().getResourceEntryName(n.icon));
        assertEquals("Уровень заряда: 42%", Device.text(n, Notification.EXTRA_TITLE));
        assertEquals("4.012V/28.7°C", Device.text(n, Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The notification goes away with no new broadcast.
        device.prefs().putBoolean("status_bat", false).commit();
        assertFalse(device.notifications().containsKey(5));
    }

    /** Opens a measurement at openLevel, moves its start back so that the next level gives minutes. */
    String estimate(int openLevel, boolean charging, long minutes) {
        // The first broadcast opens a step at openLevel; the next level is one percent further on.
        device.battery(openLevel, charging, "none");
        int level = charging ? openLevel + 1 : openLevel - 1;
        // factor is the number of percent points still to go from the new level: 100 minus it when
        // charging, the level itself when discharging.
        int factor = charging ? 100 - level : level;
        device.my().saveLong(charging ? "charTimeStart" : "disCharTimeStart",
                System.currentTimeMillis() - (minutes * 60000 + factor - 1) / factor);
        device.battery(level, charging, "none");
        return device.my().loadTextString(charging ? "timeString" : "timeStringDicharhed");
    }

    @Test
    public void timeEstimates() {
        device.battery(52, false, "none");
        // With no finished step yet, the notification shows the collecting-data text.
        assertEquals("Идёт сбор данных", Device.text(device.notifications().get(5), Notification.EXTRA_TEXT));
        assertEquals("До разряда: 30 мин.", estimate(51, false, 30));
        assertEquals("До разряда: 1 ч. 40 мин.", estimate(49, false, 100));
        // 1500 minutes read as 1 day, 1 hour and 0 minutes; 10000 minutes exceed five days and
        // give the fixed over-five-days text.
        assertEquals("До разряда: 1д.1 ч. 0 мин.", estimate(47, false, 1500));
        assertEquals("До разряда: Осталось более 5 дней", estimate(45, false, 10000));
        // 61 to 62 while charging leaves 38 points; 2700000/38 rounds up to 71053 ms per step, and
        // 38 such steps make 45 minutes.
        assertEquals("До полного заряда: 45 мин.", estimate(61, true, 45));
    }

    MyBatteryService service() {
        // The controller Device keeps gives the live service, so its fields can be read and set
        // directly.
        return (MyBatteryService) device.services.get(MyBatteryService.class).get();
    }

    @Test
    public void estimateThreadLeavesAClosedStepAsItIs() {
        device.battery(61, true, "none");
        device.battery(62, true, "none");
        // The step from 62 to 63 is made to start one minute ago.
        service().time_charged2 = System.currentTimeMillis() - 60000; // the step to 63 began a minute ago
        // Called directly as the estimate thread would call it, before the 63 broadcast closes the
        // step.
        ReflectionHelpers.callInstanceMethod(service(), "timeToFullCharge",
                ReflectionHelpers.ClassParameter.from(int.class, 62), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        device.battery(63, true, "none");
        // One minute per percent with 37 points left at 63 gives 37 minutes.
        assertEquals("До полного заряда: 37 мин.", device.my().loadTextString("timeString"));
    }

    @Test
    public void destroyStopsTheEstimateThread() throws Exception {
        device.battery(61, true, "none");
        // destroy() runs onDestroy; the thread must then end within the 5 seconds join waits.
        device.services.get(MyBatteryService.class).destroy();
        service().thread.join(5000);
        assertFalse(service().thread.isAlive());
    }

    @Test
    public void fullRepeatPlaysAndSetsTheNextUntilOffTheCharger() throws Exception {
        device.battery(100, true, "ac");
        // The first repeat is 15 minutes ahead, the default of repeatBatteryIsFull.
        assertEquals(15.0, Device.minutesAhead(device.alarmsSet().get(".MyRepeatBatteryReceiver")), 0.1);
        // Cleared so only the sound from the fired repeat is counted.
        device.sounds.clear();
        device.fireAlarms();
        assertEquals(Collections.singletonList("batterycharge"), device.sounds);
        assertTrue(device.alarmsSet().containsKey(".MyRepeatBatteryReceiver"));
        // Leaving the charger cancels the pending repeat.
        device.battery(99, false, "none");
        assertTrue(device.alarmsSet().isEmpty());
    }

    @Test
    public void lowRepeatPlaysAndSetsTheNextUntilCharging() throws Exception {
        // 10% is the default level for the low repeat.
        device.battery(10, false, "none");
        device.sounds.clear();
        device.fireAlarms();
        assertEquals(Collections.singletonList("discharged"), device.sounds);
        assertEquals(15.0, Device.minutesAhead(device.alarmsSet().get(".MyRepeatBatteryIsDischarged")), 0.1);
        // Starting to charge cancels the low repeat.
        device.battery(10, true, "usb");
        assertTrue(device.alarmsSet().isEmpty());
    }

    @Test
    public void noRepeatAtIntervalZero() {
        // An interval of 0 for both repeats means no alarm at full charge or at 5%.
        device.prefs().putInt("repeatBatteryIsFull", 0).putInt("repeatBatteryIsDischarged", 0).commit();
        device.battery(100, true, "ac");
        device.battery(5, false, "none");
        assertTrue(device.alarmsSet().isEmpty());
    }

    @Test
    public void changedLowRepeatIntervalSetsTheRepeatAgain() {
        device.battery(9, false, "none");
        // The new interval takes effect without another battery broadcast.
        device.prefs().putInt("repeatBatteryIsDischarged", 5).commit();
        assertEquals(5.0, Device.minutesAhead(device.alarmsSet().get(".MyRepeatBatteryIsDischarged")), 0.1);
    }
}
