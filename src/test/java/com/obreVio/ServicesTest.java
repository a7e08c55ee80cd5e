/*
 * Tests the app's services through Device: starting OnServiceStart, MyBatteryService switching
 * wifi and Bluetooth off at a low battery level, and EnergySavingsService switching off wifi that
 * is not connected. setUp turns both radios on so that each test can see them switched off. In
 * each test a battery change is followed by device.startServices before anything is asserted.
 */
package com.obreVio;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    Device device;
    WifiManager wifi;

    @Before
    public void setUp() {
        device = new Device();
        wifi = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
        // Both radios start enabled; the assertions below rely on that.
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    @Test
    public void watchdogStartsTheBatteryServiceOnlyWhenItsProcessIsNotRunning() throws Exception {
        device.start(OnServiceStart.class);
        // The first start lists both services and sets an alarm for OnServiceStart.
        assertEquals(Arrays.asList("OnServiceStart", "MyBatteryService"), device.started);
        assertTrue(device.alarmsSet().containsKey(".OnServiceStart"));
        // Cleared so the second assertion sees only what the second start began; that start no
        // longer brings up MyBatteryService.
        device.started.clear();
        device.start(OnServiceStart.class);
        assertEquals(Collections.singletonList("OnServiceStart"), device.started);
    }

    @Test
    public void energySavingSwitchesWifiAndBluetoothOffAtTheLowLevel() throws Exception {
        // wifiOff and bluet choose which radios to switch; at level 16 wifi stays on, and at 15
        // both wifi and Bluetooth are expected off.
        device.prefs().putBoolean("wifiOff", true).putBoolean("bluet", true).commit();
        device.start(MyBatteryService.class);
        device.battery(16, false, "none");
        device.startServices();
        assertTrue(wifi.isWifiEnabled());
        device.battery(15, false, "none");
        device.startServices();
        assertFalse(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void energySavingOffOrUntickedLeavesBothOn() throws Exception {
        device.prefs().putBoolean("OnOff", false).commit();
        device.start(MyBatteryService.class);
        // Level 5 is below the level that switched the radios off in the test above.
        device.battery(5, false, "none");
        device.startServices();
        assertEquals(Collections.singletonList("MyBatteryService"), device.started);
        device.prefs().putBoolean("OnOff", true).commit(); // the service reads the battery again
        device.startServices();
        // Only after OnOff becomes true does EnergySavingsService start; the radios stay on
        // because wifiOff and bluet are not set.
        assertEquals(Arrays.asList("MyBatteryService", "EnergySavingsService"), device.started);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void unconnectedWifiIsSwitchedOffAfterItsMinutes() throws Exception {
        device.prefs().putString("WifiE", "0").commit();
        device.start(EnergySavingsService.class);
        // Sent sticky so that a receiver registered later still receives it.
        device.app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        Device.idle();
        // Polls every 100 ms for at most 50 tries, about five seconds, and stops early once wifi
        // is off, because the switch-off is not done by the time Device.idle returns.
        for (int i = 0; i < 50 && wifi.isWifiEnabled(); i++) Thread.sleep(100);
        assertFalse(wifi.isWifiEnabled());
    }
}
