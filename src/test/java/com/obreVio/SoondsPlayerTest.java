/*
 * Tests what the low-battery repeat receiver plays, vibrates and posts. Each test first sets
 * preferences or values stored through device.my(). repeat then sets the ringer mode, broadcasts
 * to MyRepeatBatteryIsDischarged and runs Device.idle. After that, device.sounds, the vibrator's
 * last length, the notification volume and the posted notifications are checked. quietHours sets
 * the quiet period relative to the current clock, so the tests do not depend on the time of day
 * they run.
 */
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ringer modes, quiet hours and voice sets, through the low-battery repeat that plays "discharged". */
@RunWith(RobolectricTestRunner.class)
public class SoondsPlayerTest {
    Device device;

    @Before
    public void setUp() {
        device = new Device();
        // Quiet hours are off by default; only tests that call quietHours or set NoNotif turn them
        // on.
        device.prefs().putBoolean("NoNotif", false).commit();
    }

    void repeat(int ringerMode) {
        ((AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringerMode);
        // An explicit intent to the receiver class, so only that receiver gets it.
        device.app.sendBroadcast(new Intent(device.app, MyRepeatBatteryIsDischarged.class));
        Device.idle();
    }

    long vibrated() {
        // Length of the last vibration in ms, or 0 if none happened.
        return shadowOf((Vibrator) device.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    static String time(int minuteOfDay) {
        // Adding 1440 first keeps negative offsets in the day. Example: -5 gives 1435, which
        // prints as "23:55", and 1445 gives 5, which prints as "0:05". Hours are not padded but
        // minutes are padded to two digits. This holds for inputs down to -1440.
        int m = (minuteOfDay + 1440) % 1440;
        return m / 60 + ":" + String.format("%02d", m % 60);
    }

    /** Quiet hours from timeSS to timeDD, in minutes from now. */
    void quietHours(int from, int to) {
        Calendar c = Calendar.getInstance();
        // Minute of the day now; the offsets wrap past midnight through time.
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        device.prefs().putBoolean("NoNotif", true)
                .putString("timeSS", time(now + from)).putString("timeDD", time(now + to)).commit();
    }

    AudioManager audio() {
        return (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
    }

    int volume() {
        return audio().getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    @Test
    public void normalModePlaysOutsideQuietHours() {
        // The span starts 5 minutes ahead and ended 5 minutes ago, so it wraps through midnight
        // and excludes now. At 12:00 it runs from 12:05 to 11:55.
        quietHours(5, -5);
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.singletonList("discharged"), device.sounds);
        assertFalse(device.notifications().containsKey(3));
    }

    @Test
    public void playsBeforeQuietHoursThatEndLaterTheSameDay() {
        // At 12:00 this is 12:05 to 12:10: quiet hours that have not yet begun on the same day.
        quietHours(5, 10);
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.singletonList("discharged"), device.sounds);
    }

    @Test
    public void quietHoursPostTheNightNotificationInsteadOfTheVoice() {
        // At 12:00 this is 11:55 to 12:05, which contains now.
        quietHours(-5, 5);
        device.prefs().putBoolean("vibroNight", true).commit();
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.emptyList(), device.sounds);
        // With vibroNight set, a 250 ms vibration replaces the voice.
        assertEquals(250, vibrated());
        Notification night = device.notifications().get(3);
        assertEquals("Ночной режим", Device.text(night, Notification.EXTRA_TITLE));
        // Tapping the night notification opens Prefs.
        assertEquals(Prefs.class.getName(), shadowOf(night.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutQuietHoursItPlaysAtAnyTime() {
        quietHours(-5, 5);
        // The window still contains now, but with NoNotif false it is ignored.
        device.prefs().putBoolean("NoNotif", false).commit();
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.singletonList("discharged"), device.sounds);
    }

    @Test
    public void silentModeNeitherPlaysNorVibrates() {
        device.prefs().putBoolean("vibro", true).putBoolean("vibroNight", true).commit();
        // Silent mode blocks both actions even with both vibration preferences set.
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
        // ZvukId 1 plays the system notification sound's URI before the voice clip.
        device.my().saveTextL("ZvukId", 1);
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Arrays.asList("content://settings/system/notification_sound", "discharged"), device.sounds);
    }

    @Test
    public void chosenSoundThatCannotBeOpenedGivesWayToTheVoiceAndGivesTheVolumeBack() {
        device.prefs().putBoolean("fluentlyVolume", false).commit();
        device.my().saveTextL("ZvukId", 3); // the file pick was cancelled, so no "zvuk" is saved
        // Any MediaPlayer given the data source "null" throws IOException on setDataSource.
        ShadowMediaPlayer.addException(DataSource.toDataSource("null"), new IOException());
        audio().setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.singletonList("discharged"), device.sounds);
        // The notification volume is back at 3 and audio focus has been abandoned, so the failure
        // path gives both back.
        assertEquals(3, volume());
        assertNotNull(shadowOf(audio()).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void deniedAudioFocusGivesTheVolumeBack() {
        audio().setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        // With focus refused, nothing plays, not even the voice, and the volume is left at 3.
        shadowOf(audio()).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.emptyList(), device.sounds);
        assertEquals(3, volume());
    }

    @Test
    public void fadeInStopsWhenAShortClipHasEnded() throws Exception {
        audio().setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        repeat(AudioManager.RINGER_MODE_NORMAL);
        // Waits past the fade-in; the volume must end at the level it started from, 3.
        Thread.sleep(1200);
        assertEquals(3, volume());
    }

    @Test
    public void secondVoiceSetWithItsPackage() {
        device.my().saveTextL("idVotes", 1);
        // The stored package is the app's own, so the second voice set is found and plays
        // "discharged2".
        device.my().saveTextString("package", device.app.getPackageName());
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.singletonList("discharged2"), device.sounds);
    }

    @Test
    public void uninstalledVoicePackageFallsBackToTheFirstVoice() {
        device.my().saveTextL("idVotes", 1);
        // No package of that name is installed, so the first voice set plays instead.
        device.my().saveTextString("package", "org.example.voices");
        repeat(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(Collections.singletonList("discharged"), device.sounds);
    }
}
