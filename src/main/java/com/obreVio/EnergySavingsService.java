/*
 * Runs as a background service that reads preferences when created and switches Wi-Fi and
 * Bluetooth off if the wifiOff and bluet flags are set. It then listens for one Wi-Fi state
 * broadcast. If that broadcast reports Wi-Fi enabled, a worker thread waits the number of minutes
 * stored under WifiE and then switches Wi-Fi off if no network is connected. The receiver
 * unregisters itself and stops the service after the first broadcast, whatever state it carries.
 * The preferences field is set in onCreate and later read from both the receiver and the worker
 * thread.
 */
package com.obreVio;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class EnergySavingsService extends Service {

    SharedPreferences sp;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // sp must be assigned before energy(), because energy, the receiver and the worker thread
        // started by time() all read it.
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        energy();
    }


    /**
     * Acts on only the first state broadcast. ENABLED starts the delayed check, other states are
     * only printed, and then the receiver is removed and the service is stopped.
     */
    private BroadcastReceiver WifiStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            switch (extraWifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    System.out.println("WIFI \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    System.out.println("WIFI \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    System.out.println("WIFI \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                    time();
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    System.out.println("WIFI \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    System.out.println("WIFI: \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                    break;
            }
            unregisterReceiver(WifiStateChangedReceiver);
            stopSelf();
        }
    };

    // Turns Wi-Fi off when no network is connected.
    public void disableWiFiIfNotConnected() {
        WifiManager wifi = (WifiManager) getBaseContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String ssid = info.getSSID();
        String cSummary = String.format("%s", ssid);
        // String.format turns a null SSID (older systems, not connected) into the text "null";
        // newer systems give UNKNOWN_SSID when not connected.
        System.out.println("test" + cSummary.equals("null"));
        Log.d("test", cSummary);
        if (cSummary.equals("null") || cSummary.equals(WifiManager.UNKNOWN_SSID)) {
                    disableWiFi();
        }
    }


    // Switches Wi-Fi off.
    public void disableWiFi() {
        WifiManager wm = (WifiManager) getBaseContext().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(false);
    }



    public void disableBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.disable();
    }


    public void time() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // WifiE holds a delay in minutes, with a default of 7. An empty value skips the
                // check, and "7" sleeps 420 seconds before checking.
                String WifiE = sp.getString("WifiE", "7");
                if(!WifiE.equals("")){
                    int w = Integer.parseInt(WifiE);
                    try {
                        // The wait runs on its own thread, so the service's main thread is not
                        // blocked during the delay.
                        TimeUnit.SECONDS.sleep(w*60);
                        disableWiFiIfNotConnected();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }


    public void energy(){
        Log.d("test", "метод выкл работает");
        Boolean wifiOff = sp.getBoolean("wifiOff",false);
        Boolean bluet = sp.getBoolean("bluet",false);


        if(wifiOff){
            disableWiFi();
        }
        if(bluet){
            disableBluetooth();
        }
        // WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so the current state can reach the
        // receiver right after it is registered.
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(WifiStateChangedReceiver, intentFilter);
    }








}
