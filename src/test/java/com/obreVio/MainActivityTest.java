/*
 * Tests MainActivity and the screens it opens under Robolectric, with Device preparing stored
 * settings and battery broadcasts. started() takes the next started activity off the app's queue,
 * so consecutive checks read launches in the order they happened. One test covers the first-start
 * welcome and the watchdog service, one the welcome's button, one the switch and the five info
 * rows, one the menu entries, and one the banner placement.
 */
package com.obreVio;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Device device;

    @Before
    public void setUp() {
        device = new Device();
    }

    String started() {
        // Returns the name relative to the package, such as ".Prefs".
        return shadowOf(device.app).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void firstStartOpensTheWelcomeOnceAndStartsTheWatchdog() {
        // setup() runs create, start and resume; nothing is stored yet, so this first build queues
        // OneStart.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(".OneStart", started());
        // The service is only queued here; Device.startServices is not called, so it is never
        // created.
        assertEquals(OnServiceStart.class.getName(), shadowOf(device.app).getNextStartedService().getComponent().getClassName());
        // The second build finds firstStartDone already stored and queues no activity.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(device.app).getNextStartedActivity());
    }

    @Test
    public void welcomeButtonClosesIt() {
        OneStart oneStart = Robolectric.buildActivity(OneStart.class).setup().get();
        ArrayList<View> button = new ArrayList<>();
        // The button is found by its visible label in the welcome layout.
        oneStart.getWindow().getDecorView().findViewsWithText(button, "Начать", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        assertTrue(oneStart.isFinishing());
    }

    @Test
    public void switchStoresVoiceAlertsAndRowsShowTheBattery() {
        device.my().saveTextString("timeString", "До полного заряда: 30 мин.");
        // Stored 90 minutes back in epoch minutes, so the first row reads 1 hour 30 minutes.
        device.my().saveLong("TimeOnOfChargedBattery", System.currentTimeMillis() / 60000 - 90);
        // Sent before the activity exists; the sticky broadcast reaches the receiver as soon as
        // onResume registers it, so the list is already filled after setup.
        device.battery(70, true, "ac");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The switch starts unchecked because nothing is stored, so one click turns it on and
        // saves true.
        main.findViewById(R.id.onOffBattery).performClick();
        assertTrue(device.my().loadConnectionBoolean("OnOffBattery"));
        ListView list = main.findViewById(R.id.listInfo);
        ListAdapter rows = list.getAdapter();
        // The discharge estimate is not stored here, so its row shows the collecting-data text;
        // 287 tenths give 28.7°C.
        String[] expected = {"1 ч. 30 мин.", "До полного заряда: 30 мин.", "Идёт сбор данных", "Li-ion", "28.7°C"};
        assertEquals(5, rows.getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], ((TextView) rows.getView(i, null, list).findViewById(R.id.textInfo)).getText().toString());
        }
    }

    @Test
    public void menuOpensSettingsAndTheVoiceChoice() {
        // With the welcome flag set, started() returns only the activities the menu opens.
        device.my().saveConnectionBoolean("firstStartDone", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(".Prefs", started());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_energy));
        assertEquals(".EnergyPrefs", started());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_votes));
        AlertDialog votes = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the second voice stores index 1 and this app's package name.
        shadowOf(votes).clickOnItem(1);
        assertEquals(1, device.my().loadTextL("idVotes"));
        assertEquals("com.obreVio", device.my().loadTextString("package"));
    }

    @Test
    public void bannerIsAddedToItsLayout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout layout = new LinearLayout(main);
        // Recm is built directly on a fresh layout, so this check does not depend on
        // BuildConfig.isFullVersion.
        Recm recm = new Recm(main, layout);
        assertSame(recm.adView, layout.getChildAt(0));
    }
}
