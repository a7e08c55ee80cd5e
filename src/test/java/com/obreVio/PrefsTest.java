/*
 * Tests the Prefs and EnergyPrefs screens under Robolectric. setUp builds a new Prefs activity for
 * each test, and click() presses a preference as a user would, by finding its row in the list. The
 * tests check that the listed keys exist and that XML defaults land in the default preferences.
 * They also check that file picks store content URIs in "myPrefs" or untick on cancel, that the
 * time dialog stores "H:mm", and that Up closes the screen.
 */
package com.obreVio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    Device device;
    Prefs prefs;
    SharedPreferences sp;

    @Before
    public void setUp() {
        device = new Device();
        prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        sp = PreferenceManager.getDefaultSharedPreferences(device.app);
    }

    static void click(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Rows are matched by identity with the Preference object, and a key with no row
            // clicks nothing and fails silently.
            if (items.getItem(i) == activity.findPreference(key)) list.performItemClick(null, i, i);
        }
    }

    @Test
    public void settingsHoldEveryKeyWithTheCodesDefaults() {
        EnergyPrefs energy = Robolectric.buildActivity(EnergyPrefs.class).setup().get();
        for (String key : "OnOff EnergySeekBarPreference wifiOff bluet WifiE".split(" ")) {
            assertNotNull(key, energy.findPreference(key));
        }
        for (String key : ("full eighty fifty thirty fifteen discharged ac usb timeNotif full_cast discharged_cast zvuk flow"
                + " myVolume volume fluentlyVolume repeatBatteryIsFull repeatBatteryIsDischarged levelRepeatBatteryIsDischarged"
                + " NoNotif timeSS timeDD vibro vibroNight status_bat style_bat info_status_bar DarkTheme").split(" ")) {
            assertNotNull(key, prefs.findPreference(key));
        }
        // Passing true reads the XML defaults again even if they were applied before.
        PreferenceManager.setDefaultValues(device.app, R.xml.settings, true);
        PreferenceManager.setDefaultValues(device.app, R.xml.energy_settings, true);
        // 15 minutes is the repeat interval the service tests expect by default.
        assertEquals(15, sp.getInt("repeatBatteryIsFull", -1));
        assertEquals(10, sp.getInt("levelRepeatBatteryIsDischarged", -1));
        assertEquals(12, sp.getInt("volume", -1));
        assertEquals(15, sp.getInt("EnergySeekBarPreference", -1));
        assertEquals("23:00", sp.getString("timeSS", null));
        assertEquals("2", sp.getString("style_bat", null));
        assertEquals("7", sp.getString("WifiE", null));
    }

    @Test
    public void cancelledFilePickUntick() {
        // The click ticks full_cast at once and opens a GET_CONTENT pick.
        click(prefs, "full_cast");
        assertTrue(sp.getBoolean("full_cast", false));
        ShadowActivity.IntentForResult pick = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Cancelling the pick unticks full_cast, so the tick does not stay without a chosen file.
        shadowOf(prefs).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertFalse(sp.getBoolean("full_cast", true));
    }

    @Test
    public void pickedFilesAreSavedUnderTheirKeys() {
        click(prefs, "discharged_cast");
        Intent pick = shadowOf(prefs).getNextStartedActivityForResult().intent;
        shadowOf(prefs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/3")));
        click(prefs, "zvuk");
        // Item 3 of the sound list opens a file pick and is stored as ZvukId.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        pick = shadowOf(prefs).getNextStartedActivityForResult().intent;
        shadowOf(prefs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/4")));
        // The picked URIs are kept in the "myPrefs" file, apart from the default preferences.
        SharedPreferences myPrefs = device.app.getSharedPreferences("myPrefs", 0);
        assertEquals("content://media/3", myPrefs.getString("discharged_cast", null));
        assertEquals("content://media/4", myPrefs.getString("zvuk", null));
        assertEquals(3, device.my().loadTextL("ZvukId"));
    }

    @Test
    public void timePreferenceStoresTheChosenTime() {
        click(prefs, "timeDD");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is the TimePicker from onCreateDialogView.
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        picker.setCurrentHour(6);
        picker.setCurrentMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog close, which runs onDialogClosed; 6 and 5 are stored with the
        // minute padded, as "6:05".
        Device.idle();
        assertEquals("6:05", sp.getString("timeDD", null));
    }

    @Test
    public void upClosesTheScreen() {
        // android.R.id.home is the Up button in the action bar.
        prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(prefs.isFinishing());
    }
}
