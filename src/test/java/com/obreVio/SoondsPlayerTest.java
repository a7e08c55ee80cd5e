package com.obreVio;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ringer modes, quiet hours and voice sets, through the low-battery repeat that plays "discharged". */
@RunWith(RobolectricTestRunner.class)
public class SoondsPlayerTest {
    Device device;

    @Before
    public void setUp() {
        device = new Device();
        device.prefs().putBoolean("NoNotif", false).commit();
    }

    void repeat(int ringerMode) {
        ((AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringerMode);
        device.app.sendBroadcast(new Intent(device.app, MyRepeatBatteryIsDischarged.class));
        Device.idle();
    }

    long vibrated() {
        return shadowOf((Vibrator) device.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    static String time(int minuteOfDay) {
        int m = (minuteOfDay + 1440) % 1440;
        return m / 60 + ":" + String.format("%02d", m % 60);
    }

    /** Quiet hours from timeSS to timeDD around now (inside) or away from now (outside). */
    void quietHours(boolean inside) {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        device.prefs().putBoolean("NoNotif", true)
                .putString("timeSS", time(inside ? now - 5 : now + 5))
                .putString("timeDD", time(inside ? now + 5 : Math.max(now - 5, 0))).commit();
    }

    @Test
    public void normalModePlaysOutsideQuietHours() {
        quietHours(false);
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.singletonList("discharged"), device.sounds);
        assertFalse(device.notifications().containsKey(3));
    }

    @Test
    public void quietHoursPostTheNightNotificationInsteadOfTheVoice() {
        quietHours(true);
        device.prefs().putBoolean("vibroNight", true).commit();
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.emptyList(), device.sounds);
        assertEquals(250, vibrated());
        Notification night = device.notifications().get(3);
        assertEquals("Ночной режим", Device.text(night, Notification.EXTRA_TITLE));
        assertEquals(Prefs.class.getName(), shadowOf(night.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutQuietHoursItPlaysAtAnyTime() {
        quietHours(true);
        device.prefs().putBoolean("NoNotif", false).commit();
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.singletonList("discharged"), device.sounds);
    }

    @Test
    public void silentModeNeitherPlaysNorVibrates() {
        device.prefs().putBoolean("vibro", true).putBoolean("vibroNight", true).commit();
        repeat(AudioManager.RINGER_MODE_SILENT);
        assertEquals(Collections.emptyList(), device.sounds);
        assertEquals(0, vibrated());
    }

    @Test
    public void vibrateModeVibratesWithoutSound() {
        device.prefs().putBoolean("vibro", true).commit();
        repeat(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(Collections.emptyList(), device.sounds);
        assertEquals(250, vibrated());
    }

    @Test
    public void chosenSoundPlaysBeforeTheVoice() {
        device.my().saveTextL("ZvukId", 1);
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Arrays.asList("content://settings/system/notification_sound", "discharged"), device.sounds);
    }

    @Test
    public void secondVoiceSetWithItsPackage() {
        device.my().saveTextL("idVotes", 1);
        device.my().saveTextString("package", device.app.getPackageName());
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.singletonList("discharged2"), device.sounds);
    }

    @Test
    public void uninstalledVoicePackageFallsBackToTheFirstVoice() {
        device.my().saveTextL("idVotes", 1);
        device.my().saveTextString("package", "org.example.voices");
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.singletonList("discharged"), device.sounds);
    }
}
