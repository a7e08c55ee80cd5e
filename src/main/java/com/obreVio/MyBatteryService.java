/*
 * Runs as a started Android service that watches ACTION_BATTERY_CHANGED broadcasts, plays voice
 * alerts at chosen levels and on charger changes, and keeps an ongoing status-bar notification
 * with a level icon. Each broadcast rereads settings from the default SharedPreferences and, when
 * the stored OnOffBattery flag is set, hands the intent to mReceiver. mReceiver plays threshold
 * sounds through swNotific, starts or stops repeating Alarm reminders, and on each level step
 * calls timeToFullCharge or timeDischarged. Those estimators time one-percent steps and store a
 * remaining-time text, and the first of their calls starts a worker thread whose run loop refines
 * that text and redraws the notification every 180 seconds. Changing any preference reloads
 * settings and re-registers the receiver so the current battery state is processed again, and
 * onDestroy stops the thread and unregisters both listeners.
 */
package com.obreVio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MyBatteryService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
        Runnable
{
    /**
     * Default shared preferences; getSettings reads every option from here, and the service
     * listens to it for changes.
     */
    SharedPreferences sp;
    /**
     * Helper for the service's own stored state: last level, repeat flags, charger flags,
     * timestamps and estimate texts. The receiver replaces it with a new instance on each
     * broadcast.
     */
    PrefenceMySettings prefenceMySettings;
    /**
     * Sound player created anew at the start of each mReceiver call; swNotific plays through it,
     * so swNotific must run only after mReceiver has set it.
     */
    SoondsPlayer mSoondsPlayer;
    private NotificationManager mNotifyMgr;
    /**
     * Application context captured in onCreate and handed to the preference helper, the Alarm
     * calls and the notification.
     */
    Context context;
    /**
     * Worker running run(). It is created in onCreate but started only by the first
     * timeToFullCharge or timeDischarged call, and a Thread can be started once, hence the
     * NEW-state checks there.
     */
    Thread thread;
    // Set by onDestroy before it interrupts the thread, as an interrupt can be lost during a pass.
    volatile boolean destroyed;
    /**
     * True while a charging measurement window is open: set when a level step stores
     * charTimeStart, cleared when the next step measures against it. Only level-change calls (cor
     * false) flip it.
     */
    boolean chargedTTime = false;
    /**
     * Same window flag for discharging, paired with disCharTimeStart.
     */
    boolean dischargedTTime = false;
    /**
     * Time in ms when the last charging window was closed, 0 until the first close; an opening
     * call measures the gap since this moment.
     */
    long time_charged2 = 0;
    /**
     * Discharge counterpart of time_charged2.
     */
    long time_discharged2 = 0;
    private String IsCollectingData;
    private String lessThanAMinute;
    private String hour;
    private String minutes;
    /**
     * Last level seen by mReceiver; the worker thread reads it for its estimate and its
     * notification icon.
     */
    int level = 0;
    /**
     * Elapsed ms from the last estimator call, shared by both estimators; a thread pass rewrites
     * the text only when its new elapsed time exceeds this.
     */
    long MinusTime = 0;
    /**
     * Set from EXTRA_STATUS on each broadcast; it picks which estimator the worker thread calls.
     */
    boolean batteryCharged = false;

    /**
     * START and STOP are passed to Alarm to schedule or cancel a repeat.
     */
    private final int START = 1;
    private final int STOP = -1;
    /**
     * BATTERY_FULL and BATTERY_DISCHARGER tell Alarm which repeating reminder is meant.
     */
    private final int BATTERY_FULL = 2;
    private final int BATTERY_DISCHARGER = -2;
    private final String LOG_TAG = "TestBat";
    private final String LOG_TAG_REPEAT = "TestREPEATBat";
    /**
     * Id passed with the charger connect and disconnect sounds.
     */
    private static final int NOTIFY_ID = 101;
    /**
     * Id passed with the level-threshold sounds.
     */
    private static final int NOTIFY_ID2 = 102;

    // значения настроект
    Boolean full, fifty, eighty, thirty, ac, discharged,
            fifteen, usb, full_cast, discharged_cast, OnOff, NoNotif, status_bat;
     /**
      * Integer settings: the level at or below which the discharge reminder repeats (default 10),
      * the repeat intervals for the full and discharged reminders (default 15, where 0 turns that
      * reminder off), and the level at or below which EnergySavingsService is started (default
      * 15).
      */
     int
            levelrepeatBatteryIsDischargedSettings,
            repeatBatteryFullSettings,
            repeatBatteryIsDischargedSettings,
            EnergySeekBarPreference
    ;
    /**
     * infoSummary decides the notification's second line: "1" shows voltage and temperature, any
     * other value the stored time estimate; only "2" lets the worker thread redraw the
     * notification.
     */
    String timeSS, timeDD, infoSummary;
    // Бейдж
    private int[] batI = {R.drawable.bat0, R.drawable.bat1, R.drawable.bat2, R.drawable.bat3,
            R.drawable.bat4, R.drawable.bat5, R.drawable.bat6, R.drawable.bat7,
            R.drawable.bat8, R.drawable.bat9, R.drawable.bat10, R.drawable.bat11,
            R.drawable.bat12, R.drawable.bat13, R.drawable.bat14, R.drawable.bat15,
            R.drawable.bat16, R.drawable.bat17, R.drawable.bat18, R.drawable.bat19,
            R.drawable.bat20, R.drawable.bat21, R.drawable.bat22, R.drawable.bat23,
            R.drawable.bat24, R.drawable.bat25, R.drawable.bat26, R.drawable.bat27,
            R.drawable.bat28, R.drawable.bat29, R.drawable.bat30, R.drawable.bat31,
            R.drawable.bat32, R.drawable.bat33, R.drawable.bat34, R.drawable.bat35,
            R.drawable.bat36, R.drawable.bat37, R.drawable.bat38, R.drawable.bat39,
            R.drawable.bat40, R.drawable.bat41, R.drawable.bat42, R.drawable.bat43,
            R.drawable.bat44, R.drawable.bat45, R.drawable.bat46, R.drawable.bat47,
            R.drawable.bat48, R.drawable.bat49, R.drawable.bat50, R.drawable.bat51,
            R.drawable.bat52, R.drawable.bat53, R.drawable.bat54, R.drawable.bat55,
            R.drawable.bat56, R.drawable.bat57, R.drawable.bat58, R.drawable.bat59,
            R.drawable.bat60, R.drawable.bat61, R.drawable.bat62, R.drawable.bat63,
            R.drawable.bat64, R.drawable.bat65, R.drawable.bat66, R.drawable.bat67,
            R.drawable.bat68, R.drawable.bat69, R.drawable.bat70, R.drawable.bat71,
            R.drawable.bat72, R.drawable.bat73, R.drawable.bat74, R.drawable.bat75,
            R.drawable.bat76, R.drawable.bat77, R.drawable.bat78, R.drawable.bat79,
            R.drawable.bat80, R.drawable.bat81, R.drawable.bat82, R.drawable.bat83,
            R.drawable.bat84, R.drawable.bat85, R.drawable.bat86, R.drawable.bat87,
            R.drawable.bat88, R.drawable.bat89, R.drawable.bat90, R.drawable.bat91,
            R.drawable.bat92, R.drawable.bat93, R.drawable.bat94, R.drawable.bat95,
            R.drawable.bat96, R.drawable.bat97, R.drawable.bat98, R.drawable.bat99,
            R.drawable.bat100,
    };
    /**
     * Second icon style; like batI it holds 101 entries, so a level from 0 to 100 indexes it
     * directly.
     */
    private int[] bright_batI = {R.drawable.bright_bat0, R.drawable.bright_bat1, R.drawable.bright_bat2, R.drawable.bright_bat3,
            R.drawable.bright_bat4, R.drawable.bright_bat5, R.drawable.bright_bat6, R.drawable.bright_bat7,
            R.drawable.bright_bat8, R.drawable.bright_bat9, R.drawable.bright_bat10, R.drawable.bright_bat11,
            R.drawable.bright_bat12, R.drawable.bright_bat13, R.drawable.bright_bat14, R.drawable.bright_bat15,
            R.drawable.bright_bat16, R.drawable.bright_bat17, R.drawable.bright_bat18, R.drawable.bright_bat19,
            R.drawable.bright_bat20, R.drawable.bright_bat21, R.drawable.bright_bat22, R.drawable.bright_bat23,
            R.drawable.bright_bat24, R.drawable.bright_bat25, R.drawable.bright_bat26, R.drawable.bright_bat27,
            R.drawable.bright_bat28, R.drawable.bright_bat29, R.drawable.bright_bat30, R.drawable.bright_bat31,
            R.drawable.bright_bat32, R.drawable.bright_bat33, R.drawable.bright_bat34, R.drawable.bright_bat35,
            R.drawable.bright_bat36, R.drawable.bright_bat37, R.drawable.bright_bat38, R.drawable.bright_bat39,
            R.drawable.bright_bat40, R.drawable.bright_bat41, R.drawable.bright_bat42, R.drawable.bright_bat43,
            R.drawable.bright_bat44, R.drawable.bright_bat45, R.drawable.bright_bat46, R.drawable.bright_bat47,
            R.drawable.bright_bat48, R.drawable.bright_bat49, R.drawable.bright_bat50, R.drawable.bright_bat51,
            R.drawable.bright_bat52, R.drawable.bright_bat53, R.drawable.bright_bat54, R.drawable.bright_bat55,
            R.drawable.bright_bat56, R.drawable.bright_bat57, R.drawable.bright_bat58, R.drawable.bright_bat59,
            R.drawable.bright_bat60, R.drawable.bright_bat61, R.drawable.bright_bat62, R.drawable.bright_bat63,
            R.drawable.bright_bat64, R.drawable.bright_bat65, R.drawable.bright_bat66, R.drawable.bright_bat67,
            R.drawable.bright_bat68, R.drawable.bright_bat69, R.drawable.bright_bat70, R.drawable.bright_bat71,
            R.drawable.bright_bat72, R.drawable.bright_bat73, R.drawable.bright_bat74, R.drawable.bright_bat75,
            R.drawable.bright_bat76, R.drawable.bright_bat77, R.drawable.bright_bat78, R.drawable.bright_bat79,
            R.drawable.bright_bat80, R.drawable.bright_bat81, R.drawable.bright_bat82, R.drawable.bright_bat83,
            R.drawable.bright_bat84, R.drawable.bright_bat85, R.drawable.bright_bat86, R.drawable.bright_bat87,
            R.drawable.bright_bat88, R.drawable.bright_bat89, R.drawable.bright_bat90, R.drawable.bright_bat91,
            R.drawable.bright_bat92, R.drawable.bright_bat93, R.drawable.bright_bat94, R.drawable.bright_bat95,
            R.drawable.bright_bat96, R.drawable.bright_bat97, R.drawable.bright_bat98, R.drawable.bright_bat99,
            R.drawable.bright_bat100,} ;

    /**
     * Third icon style, with the same 101-entry layout.
     */
    private int[] birch_batI = {R.drawable.birch_bat0, R.drawable.birch_bat1, R.drawable.birch_bat2, R.drawable.birch_bat3,
            R.drawable.birch_bat4, R.drawable.birch_bat5, R.drawable.birch_bat6, R.drawable.birch_bat7,
            R.drawable.birch_bat8, R.drawable.birch_bat9, R.drawable.birch_bat10, R.drawable.birch_bat11,
            R.drawable.birch_bat12, R.drawable.birch_bat13, R.drawable.birch_bat14, R.drawable.birch_bat15,
            R.drawable.birch_bat16, R.drawable.birch_bat17, R.drawable.birch_bat18, R.drawable.birch_bat19,
            R.drawable.birch_bat20, R.drawable.birch_bat21, R.drawable.birch_bat22, R.drawable.birch_bat23,
            R.drawable.birch_bat24, R.drawable.birch_bat25, R.drawable.birch_bat26, R.drawable.birch_bat27,
            R.drawable.birch_bat28, R.drawable.birch_bat29, R.drawable.birch_bat30, R.drawable.birch_bat31,
            R.drawable.birch_bat32, R.drawable.birch_bat33, R.drawable.birch_bat34, R.drawable.birch_bat35,
            R.drawable.birch_bat36, R.drawable.birch_bat37, R.drawable.birch_bat38, R.drawable.birch_bat39,
            R.drawable.birch_bat40, R.drawable.birch_bat41, R.drawable.birch_bat42, R.drawable.birch_bat43,
            R.drawable.birch_bat44, R.drawable.birch_bat45, R.drawable.birch_bat46, R.drawable.birch_bat47,
            R.drawable.birch_bat48, R.drawable.birch_bat49, R.drawable.birch_bat50, R.drawable.birch_bat51,
            R.drawable.birch_bat52, R.drawable.birch_bat53, R.drawable.birch_bat54, R.drawable.birch_bat55,
            R.drawable.birch_bat56, R.drawable.birch_bat57, R.drawable.birch_bat58, R.drawable.birch_bat59,
            R.drawable.birch_bat60, R.drawable.birch_bat61, R.drawable.birch_bat62, R.drawable.birch_bat63,
            R.drawable.birch_bat64, R.drawable.birch_bat65, R.drawable.birch_bat66, R.drawable.birch_bat67,
            R.drawable.birch_bat68, R.drawable.birch_bat69, R.drawable.birch_bat70, R.drawable.birch_bat71,
            R.drawable.birch_bat72, R.drawable.birch_bat73, R.drawable.birch_bat74, R.drawable.birch_bat75,
            R.drawable.birch_bat76, R.drawable.birch_bat77, R.drawable.birch_bat78, R.drawable.birch_bat79,
            R.drawable.birch_bat80, R.drawable.birch_bat81, R.drawable.birch_bat82, R.drawable.birch_bat83,
            R.drawable.birch_bat84, R.drawable.birch_bat85, R.drawable.birch_bat86, R.drawable.birch_bat87,
            R.drawable.birch_bat88, R.drawable.birch_bat89, R.drawable.birch_bat90, R.drawable.birch_bat91,
            R.drawable.birch_bat92, R.drawable.birch_bat93, R.drawable.birch_bat94, R.drawable.birch_bat95,
            R.drawable.birch_bat96, R.drawable.birch_bat97, R.drawable.birch_bat98, R.drawable.birch_bat99,
            R.drawable.birch_bat100,} ;


    /**
     * Icon set chosen in getSettings from style_bat; null until a style value containing 1, 2 or 3
     * has been read.
     */
    private int [] iconNotification ;


    public MyBatteryService() {
    }

    /**
     * Returns null, so clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Order matters: strings, preferences, settings and the notification manager are all ready
     * before the receiver is registered last, because registering for the sticky
     * ACTION_BATTERY_CHANGED broadcast delivers the current battery intent right away.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate() ");
        context = getApplicationContext();
        prefenceMySettings = new PrefenceMySettings(context);
        // The thread is only created here; the estimators start it.
        thread = new Thread(this);
        // Unit words and the placeholder text are loaded once and joined onto numbers by
        // getTimeString.
        IsCollectingData = getResources().getString(R.string.is_collecting_data);
        lessThanAMinute = getResources().getString(R.string.less_than_a_minute);
        hour = getResources().getString(R.string.hour);
        minutes = getResources().getString(R.string.minutes);
        //Проверка строки времени
        Log.d("testTimeString",getTimeString(20000));
        // Listening lets onSharedPreferenceChanged reload settings and replay the battery state
        // whenever an option changes.
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(this);
        getSettings();
        mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Регистрация BroadcastReceiver
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(myBatteryReceiver, batteryFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "nStartCommand ");
            readFlags(flags);
        // START_STICKY makes the system recreate the service after killing it.
        return START_STICKY;
    }

    /**
     * Logs only: which of the redelivery and retry start flags are set.
     */
    void readFlags(int flags) {
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY)
            Log.d(LOG_TAG, "START_FLAG_REDELIVERY");
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY)
            Log.d(LOG_TAG, "START_FLAG_RETRY");
    }

    /**
     * Reloads every option into fields. It is called from onCreate, on each preference change and
     * at the start of each broadcast, so the rest of the class reads fields rather than
     * preferences; time() reads its flag directly.
     */
    private void getSettings() {

        // значения настроект
        full = sp.getBoolean("full", true);
        fifty = sp.getBoolean("fifty", true);
        eighty = sp.getBoolean("eighty", true);
        thirty = sp.getBoolean("thirty", true);
        discharged = sp.getBoolean("discharged", true);
        full_cast = sp.getBoolean("full_cast", false);
        discharged_cast = sp.getBoolean("discharged_cast", false);
        fifteen = sp.getBoolean("fifteen", true);
        usb = sp.getBoolean("usb", true);
        ac = sp.getBoolean("ac", true);
        repeatBatteryIsDischargedSettings= sp.getInt("repeatBatteryIsDischarged", 15);
        repeatBatteryFullSettings= sp.getInt("repeatBatteryIsFull", 15);
        levelrepeatBatteryIsDischargedSettings = sp.getInt("levelRepeatBatteryIsDischarged", 10);
        status_bat = sp.getBoolean("status_bat", true);
        EnergySeekBarPreference = sp.getInt("EnergySeekBarPreference", 15);

        OnOff = sp.getBoolean("OnOff", true);
        NoNotif = sp.getBoolean("NoNotif", true);
        timeSS = sp.getString("timeSS", "23:00");
        timeDD = sp.getString("timeDD", "7:00");
        infoSummary = sp.getString("info_status_bar", "2");
        String styleBat = sp.getString("style_bat","2");
        // Checked in order with contains, so a value holding several digits takes the first match
        // ("12" picks batI), and a value with none of them leaves iconNotification unchanged.
        if (styleBat.contains("1")){
            iconNotification =  batI;
        }else if (styleBat.contains("2")){
            iconNotification =  bright_batI;
        }
        else if (styleBat.contains("3")){
            iconNotification =  birch_batI;
        }
    }

    /**
     * Reloads settings, removes the foreground notification, and unregisters then re-registers the
     * receiver. Re-registering makes the system redeliver the sticky battery intent, so onReceive
     * runs again, re-checks alerts and redraws the notification with the new values.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences  sp, String key) {
        getSettings();
        stopForeground(true);
        // Перерегистрация BroadcastReceiver
        if (myBatteryReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored so the registration below still happens.
            try {
                unregisterReceiver(myBatteryReceiver);
            } catch (IllegalArgumentException e) {
            }
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(myBatteryReceiver, batteryFilter);
        }
        // сбрасываем состояние повтора при изменении настроек
        if (key.equals("repeatBatteryIsFull")){
            prefenceMySettings.saveConnectionBoolean("repeatBatteryFull", false);
            if (myBatteryReceiver != null) {
                unregisterReceiver(myBatteryReceiver);
                IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(myBatteryReceiver, batteryFilter);
            }
        }
        // Same reset for the discharge reminder's flag.
        if (key.equals("repeatBatteryIsDischarged")){
            prefenceMySettings.saveConnectionBoolean("repeatBatteryDischar", false);
            if (myBatteryReceiver != null) {
                unregisterReceiver(myBatteryReceiver);
                IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                registerReceiver(myBatteryReceiver, batteryFilter);
            }
        }
    }

    /**
     * Core battery handling: sounds, repeating reminders and estimates. Level alerts fire only
     * when the level differs from the stored provLevel, so repeated broadcasts at the same level
     * (voltage or temperature changes) stay silent, while reminder conditions and charger changes
     * are checked every time.
     */
    public void mReceiver(Context context, Intent intent, boolean statusBatteryCharging, boolean statusBatteryNotCharging) {
        mSoondsPlayer = new SoondsPlayer(context);
        // EXTRA_PLUGGED defaults to -1, so a missing extra counts as neither USB nor AC; any other
        // plug type also counts as unplugged here.
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        Log.d(LOG_TAG, "ACTION_BATTERY_CHANGED " + intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED));
        Log.d(LOG_TAG, "full " + full);
        Log.d(LOG_TAG, "(acCharge || usbCharge) " + (acCharge || usbCharge));
        Log.d(LOG_TAG, "prefenceMySettings.loadTextL(\"provLevel\") " + prefenceMySettings.loadTextL("provLevel"));
        Log.d(LOG_TAG, "statusBatteryNotCharging " + statusBatteryNotCharging);

            // получаем данные о зарядке устройства
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Copied to the field so the worker thread uses the latest level.
                this.level = level;
                Log.d(LOG_TAG, "level:" + level);

                //Проверяем зарядка завершена
                if (level == 100 && full && (acCharge || usbCharge) && repeatBatteryFullSettings != 0 &&
                        !prefenceMySettings.loadConnectionBoolean("repeatBatteryFull")) {
                    //меняем состаяние повтора
                    prefenceMySettings.saveConnectionBoolean("repeatBatteryFull", true);
                    //Запускаем повтор
                    Log.d(LOG_TAG_REPEAT, "Вызов повторений о заряде батареи");
                    // Starts the repeating full-battery reminder once: the stored
                    // repeatBatteryFull flag is set first, so later broadcasts at 100% skip this
                    // branch.
                    Alarm alarm = new Alarm();
                    alarm.repeatBatteryIsCharged(repeatBatteryFullSettings, BATTERY_FULL, START, this.context);

                } else if (level != 100 || !full || (!usbCharge && !acCharge) || repeatBatteryFullSettings == 0) {

                    //меняем состаяние повтора
                    prefenceMySettings.saveConnectionBoolean("repeatBatteryFull", false);
                    //Отменяем повтор
                    Log.d(LOG_TAG_REPEAT, "Вызов отмеы повторений о заряде батареи");
                    // This branch is the exact negation of the first four start conditions, so it
                    // cancels whenever any of them fails. With all four true and the flag already
                    // set, neither branch runs and the running Alarm is left alone.
                    Alarm alarm = new Alarm();
                    alarm.repeatBatteryIsCharged(repeatBatteryFullSettings, BATTERY_FULL, STOP, this.context);
                }



                // provLevel holds the level from the previous change, so lastLevel < level means a
                // rise. Example: stored 57, now 58 while charging gives the charging estimate;
                // stored 58, now 57 while not charging gives the discharge estimate; a rise while
                // not charging updates provLevel but computes no estimate.
                int lastLevel = prefenceMySettings.loadTextL("provLevel");
                //Выводим данные времени
                if (lastLevel != level) {
                    prefenceMySettings.saveTextL("provLevel", level);
                    Log.d("TestTime", "level");
                    if (statusBatteryCharging && lastLevel < level) {
                        Log.d("TestTime", "заряжается");
                        // MinusTime is cleared before the charging estimate runs, so the call ends
                        // by storing this step's elapsed time. The discharge branch clears it
                        // after the call, which leaves 0 and makes the thread's next pass only
                        // record its elapsed time.
                        MinusTime = 0;
                        timeToFullCharge(level, false);
                        dischargedTTime = false;
                    } else if (!statusBatteryCharging && lastLevel > level) {
                        timeDischarged(level, false);
                        chargedTTime = false;
                        MinusTime = 0;
                        Log.d("TestTime", "разряжается");

                    }

                    // Проверяем события и выводим соответствующее уведомление.
                    // 100% и подключено зарядное устройство
                    if (level == 100 && full && (acCharge || usbCharge)) {
                        // time() pauses one second before the full sound when the timeNotif option
                        // is on. This check uses the plug state rather than statusBatteryCharging.
                        time();
                        Log.d(LOG_TAG, "Уведомления о 100%" + level);
                        if (full_cast) {
                            // A sound picked by the user is played from the URI stored in myPrefs
                            // under full_cast instead of the built-in voice.
                            mSoondsPlayer.startPlay(0, getURISound("full_cast"));
                        } else {
                            // Index 0 selects the batterycharge clip in swNotific's tables.
                            swNotific(0, NOTIFY_ID2);
                        }
                    }
                    // 80% - разряжается
                    else if (level == 80 && !statusBatteryCharging & eighty){
                        // The chain is else-if, so one level change triggers at most one threshold
                        // alert. & on booleans evaluates both sides but gives the same result as
                        // &&. Index 8 is the eighty clip.
                        swNotific(8,NOTIFY_ID2);
                        time();
                    }
                    // 30% - разряжается
                    else if (level == 30 && !statusBatteryCharging & thirty){
                        // Index 9 is the thirty clip.
                        swNotific(9,NOTIFY_ID2);
                        time();
                    }
                    // 15% - разряжается
                    else if (level == 15 && !statusBatteryCharging & fifteen) {
                        Log.d("test", "15");
                        // Index 1 is the fifteen clip.
                        swNotific(1, NOTIFY_ID2);
                        time();
                    }
                    // 3% и зарядное устройство не подключено
                    else if (level == 3 & (!acCharge && !usbCharge) & discharged) {
                        // The 3% alert needs only that no charger is plugged in, not the
                        // discharging status.
                        Log.d(LOG_TAG, "Уведомления о 3%" + level);
                        if (discharged_cast) {
                            // Custom discharged sound from myPrefs; otherwise index 2, the
                            // discharged clip.
                            mSoondsPlayer.startPlay(0, getURISound("discharged_cast"));
                        } else {
                            swNotific(2, NOTIFY_ID2);
                        }
                    }
                    // 50% - разряжается
                    else if (level == 50 && !statusBatteryCharging & fifty) {
                        Log.d("test", "50");
                        // Index 5 is the fifty clip; unlike the other level branches this one does
                        // not call time().
                        swNotific(5, NOTIFY_ID2);
                    }
                }

                //проверяем на повтор уведомления о разряде
                if (level <= levelrepeatBatteryIsDischargedSettings && !statusBatteryCharging &&
                        repeatBatteryIsDischargedSettings != 0 &&
                        !prefenceMySettings.loadConnectionBoolean("repeatBatteryDischar")){
                    //меняем состаяние повтора
                    prefenceMySettings.saveConnectionBoolean("repeatBatteryDischar", true);
                    //Запускаем повтор

                    Alarm alarm = new Alarm();
                    // The discharge reminder follows the same start-once pattern: the
                    // repeatBatteryDischar flag blocks restarts until a cancel clears it. Example
                    // with defaults: level 10, not charging, interval 15 starts it; reaching 11 or
                    // starting to charge cancels it.
                    alarm.repeatBatteryIsCharged(repeatBatteryIsDischargedSettings, BATTERY_DISCHARGER, START, this.context);
                    Log.d(LOG_TAG_REPEAT, "Вызов повторений о разраяде");
                    } else if (level > levelrepeatBatteryIsDischargedSettings || statusBatteryCharging ||
                        repeatBatteryIsDischargedSettings == 0) {
                    //меняем состаяние повтора
                    prefenceMySettings.saveConnectionBoolean("repeatBatteryDischar", false);
                    //Отменяем повтор

                    Alarm alarm = new Alarm();
                    // Again the exact negation of the first three start conditions, so an already
                    // running reminder is left alone only while all of them hold.
                    alarm.repeatBatteryIsCharged(repeatBatteryIsDischargedSettings, BATTERY_DISCHARGER, STOP, this.context);
                    Log.d(LOG_TAG_REPEAT, "Отмена повторений о разряде");
                    }
                }
            Log.d(LOG_TAG, "loadConnectionBoolean " + prefenceMySettings.loadConnectionBoolean("BooleanConnAC"));
            Log.d(LOG_TAG, "acCharge " + acCharge);
            // подключение/отключение AC, сохраняем время переключения в минутах
            if (prefenceMySettings.loadConnectionBoolean("BooleanConnAC") != acCharge) {
                // Only a change in AC state against the stored flag counts, so the connect or
                // disconnect sound plays once per transition. The flag is updated before any sound
                // plays.
                prefenceMySettings.saveConnectionBoolean("BooleanConnAC", acCharge);

                // Transition time is stored in whole minutes since the epoch: currentTimeMillis
                // divided by 60,000.
                prefenceMySettings.saveLong("TimeOnOfChargedBattery", System.currentTimeMillis()/TimeUnit.MINUTES.toMillis(1));
                Log.d(LOG_TAG, "ac " + ac);
                // Index 4, the acp clip, plays on connect and index 7, the ac clip, on disconnect,
                // both only when the ac option is on. This block sits outside the action check, so
                // it runs for every intent passed in.
                if (acCharge && ac) {
                    time();
                    swNotific(4, NOTIFY_ID);
                }
                else if (!acCharge && ac) {
                    swNotific(7, NOTIFY_ID);
                }
            }
            // подключение/отключение USB
            if (prefenceMySettings.loadConnectionBoolean("BooleanConnUSB") != usbCharge) {
                // USB transitions work the same way against BooleanConnUSB and share the
                // TimeOnOfChargedBattery timestamp with AC.
                prefenceMySettings.saveConnectionBoolean("BooleanConnUSB", usbCharge);
                Log.d("TestBatUsb", "usb " + usb);
                prefenceMySettings.saveLong("TimeOnOfChargedBattery", System.currentTimeMillis()/TimeUnit.MINUTES.toMillis(1));
                Log.d("TestBatUsb", "usbTime " + System.currentTimeMillis()/TimeUnit.MINUTES.toMillis(1));

                Log.d("TestBatUsb", "usbTimePref " + prefenceMySettings.loadLong("TimeOnOfChargedBattery"));

                if (usbCharge && usb) {
                    time();
                    // Index 3, the usbp clip, plays on connect and index 6, the usbo clip, on
                    // disconnect.
                    swNotific(3, NOTIFY_ID);
                }
                // Отсоеденили USB
                else if (!usbCharge && usb) {

                    swNotific(6, NOTIFY_ID);
                }
            }
    }

    /**
     * Sleeps the calling thread for one second when the timeNotif option is on (default true),
     * spacing a sound from the one before or after it. Called from mReceiver, it holds up the
     * thread that delivers broadcasts; an interrupt is printed and the method returns early.
     */
    public void time() {
        // пауза между уведомлениями, если включено в настройках
        boolean sb = sp.getBoolean("timeNotif", true);
        if (sb) {
            try {
                TimeUnit.SECONDS.sleep(1);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // режим медиаплеера
    // int status - принимает значение номеро звука
    public void swNotific(int status, int id) {

        // Resolves status, which must be 0 to 9, into a sound resource id and plays it through
        // mSoondsPlayer. idVotes picks the voice set: 0 and 1 select the two built-in tables, and
        // any other value looks the clip up by name in the package stored under package.
        int sound = 0;
        String packageVotes = prefenceMySettings.loadTextString("package");
        int idVotes = prefenceMySettings.loadTextL("idVotes");
        ManagerVotes managerVotes = new ManagerVotes();
        // Falls back to the first built-in set when idVotes is -1 or ManagerVotes.onVotePackage
        // rejects the stored package, so a rejected voice package never reaches getAlterVotes.
        if (idVotes == -1 || !managerVotes.onVotePackage(packageVotes, context)){
            idVotes = 0;
        }
        // All three tables share one order, so a status means the same clip in each: 0
        // batterycharge, 1 fifteen, 2 discharged, 3 usbp, 4 acp, 5 fifty, 6 usbo, 7 ac, 8 eighty,
        // 9 thirty.
        if (idVotes == 0) sound = new int[]{
                R.raw.batterycharge,
                R.raw.fifteen,
                R.raw.discharged,
                R.raw.usbp,
                R.raw.acp,
                R.raw.fifty,
                R.raw.usbo,
                R.raw.ac,
                R.raw.eighty,
                R.raw.thirty
                }[status];
        else if (idVotes == 1) sound = new int[]{
                R.raw.batterycharge2,
                R.raw.fifteen2,
                R.raw.discharged2,
                R.raw.usbp2,
                R.raw.acp2,
                R.raw.fifty2,
                R.raw.usbo2,
                R.raw.ac2,
                R.raw.eighty2,
                R.raw.thirty2
        }[status];
        else{
            String[] fileId = new String[]{
                    "batterycharge",
                    "fifteen",
                    "discharged",
                    "usbp",
                    "acp",
                    "fifty",
                    "usbo",
                    "ac",
                    "eighty",
                    "thirty",
            };
            // The name is resolved in the other package's resources; the id comes back as 0 when
            // the package or the clip is missing.
            sound = getAlterVotes(fileId[status], packageVotes);

        }

        mSoondsPlayer.startPlay(sound, null);


    }

    // ищет звук в пакете с альтернативными голосами
    private int getAlterVotes(String nameFileVotes, String packageVotes) {
        // Returns 0 when the package is not installed (NameNotFoundException) or has no raw
        // resource with that name, since getIdentifier returns 0 for an unknown name.
        int id = 0;
        Log.d("TestVotes", "packageVotes: " + packageVotes);
        PackageManager pm = getPackageManager();
        try {
            Resources res = pm.getResourcesForApplication(packageVotes);
            id = res.getIdentifier(nameFileVotes, "raw", packageVotes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return id;


    }


    /**
     * Returns the current hour of the day from 0 to 23.
     */
    public int mHour() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Builds the ongoing notification and makes the service foreground with it. Calling again with
     * the same id replaces the shown notification, which is how the receiver and the worker thread
     * both refresh id 5.
     */
    public void mNotific(int res, int level, String cText, int id, boolean charging) {
        Log.d("TestNotification", "Метод");
        Log.d("TestNotification", infoSummary);
        CharSequence tickerText = "";
        long when = System.currentTimeMillis();
        Notification notification = new Notification(res, tickerText, when);
        CharSequence contentTitle = getResources().getString(R.string.level) + ": " + level + "%";
        CharSequence contentText;
        // With infoSummary "1" the second line is the caller's text (voltage/temperature).
        // Otherwise it is the stored charge or discharge estimate, or the full-charge title at
        // 100%. The estimators write a single-space placeholder into the opposite key, and that
        // placeholder shows as IsCollectingData.
        if (infoSummary.equals("1")){
            contentText = cText;
        }
        else if (charging){
            if (level != 100) contentText = prefenceMySettings.loadTextString("timeString");
            else contentText = getResources().getString(R.string.full_cast_title);
            if (contentText.equals(" ")) contentText = IsCollectingData;
            Log.d("TestNotification","contentText - " + contentText);
            Log.d("TestNotification","prefenceMySettings2.loadTextString(\"timeString\") - " + prefenceMySettings.loadTextString("timeString"));
        }
        else {
            if (level != 100) contentText = prefenceMySettings.loadTextString("timeStringDicharhed");
            else contentText = getResources().getString(R.string.full_cast_title);
            if (contentText.equals(" ")) contentText = IsCollectingData;
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        startForeground(id, notification);
    }


    /**
     * Reads a user-picked sound URI from the separate myPrefs file; a missing key yields the text
     * "null" parsed as a URI.
     */
    public Uri getURISound(String key) {
        SharedPreferences savedSettings = getSharedPreferences("myPrefs", MODE_PRIVATE);
        String savedText = savedSettings.getString(key, "null");
        return Uri.parse(savedText);
    }

    /**
     * Estimates remaining charge time and stores it as timeString. mReceiver calls it with cor
     * false on each rising level step and the worker thread with cor true; it is synchronized
     * because both threads touch the window fields, MinusTime and the stored text. The elapsed ms
     * counts as the cost of one percent and is scaled by the percent still missing.
     */
    private synchronized void timeToFullCharge(int level, boolean cor) {
        // Clearing the discharge text to the single-space placeholder makes mNotific show
        // IsCollectingData if it is asked for the discharge estimate.
        prefenceMySettings.saveTextString("timeStringDicharhed", " ");
        long time = 0;
        // The first call starts the worker, and the state check keeps later calls from starting it
        // again, which Thread does not allow.
        if (thread.getState() == Thread.State.NEW) thread.start();
        // On the first call it only opens a window by storing the start time. The next call
        // measures against that start and closes the window, unless it came from the thread, which
        // neither opens nor closes it.
        if (!chargedTTime) {
            // With a previous close time, the gap since that close counts as one step's duration;
            // only a level-change call restarts charTimeStart.
            if (time_charged2 != 0) {
                time = System.currentTimeMillis() - time_charged2;

                if (!cor) prefenceMySettings.saveLong("charTimeStart", System.currentTimeMillis());
            } else {

                // Very first window: there is nothing to measure yet, so time stays 0 and the
                // method returns below unless level is under 5.
                prefenceMySettings.saveLong("charTimeStart", System.currentTimeMillis());
            }
            Log.d("testTimeCharged", "System.currentTimeMillis() - " + System.currentTimeMillis());
            Log.d("testTimeCharged", "loadS - " + prefenceMySettings.loadLong("charTimeStart"));
            if (!cor) chargedTTime = true;
        } else {
            // Closing side: elapsed time since charTimeStart, with time_charged2 recording this
            // moment for the next opening call. A thread call also moves time_charged2 but leaves
            // the window open.
            time_charged2 = System.currentTimeMillis();
            time = time_charged2 - prefenceMySettings.loadLong("charTimeStart");
            Log.d("testTimeCharged", "load - " + prefenceMySettings.loadLong("charTimeStart"));

            if (!cor) chargedTTime = false;
        }
        long time2 = time;
        // Scales to minutes left as ms × (100 - level) / 60000 in long arithmetic with truncating
        // division. Example: 90,000 ms at level 60 gives 90,000 × 40 / 60,000 = 60 minutes. At
        // 100% the product is 0, so nothing is stored.
        time = time * (100 - level) / 60000;
        Log.d("testTimeCharged", time + " 2");

        CharSequence Time = null;
        // A zero estimate is shown as less than a minute only when level is below 5; otherwise the
        // method returns without touching MinusTime or the stored text.
        if (time == 0 && level < 5) {
            Time = lessThanAMinute;

        } else if (time == 0) {
            return;
        } else {
            Time = getTimeString(time);
        }
        Log.d("ThreadTest", "MinusTime - " + MinusTime);
        Log.d("ThreadTest", "time2 - " + time2);
        // A thread pass rewrites the text only when its elapsed time has grown past the last
        // measurement, so between steps the estimate can only lengthen; a level-change call always
        // rewrites it.
        if (cor && MinusTime != 0 && MinusTime < time2) {
            Log.d("ThreadTest", "MinusTime < time");
            Time = String.format(getResources().getString(R.string.time_full_charged), Time);
            prefenceMySettings.saveTextString("timeString", Time.toString());
        } else if (!cor) {
            Log.d("ThreadTest", "Изменен уровень");
            Time = String.format(getResources().getString(R.string.time_full_charged), Time);
            prefenceMySettings.saveTextString("timeString", Time.toString());
        }
        // Records this measurement as the baseline for the next thread pass.
        MinusTime = time2;
    }

    /**
     * Worker loop started by the first estimator call. Each pass recomputes the estimate for the
     * current direction, redraws notification id 5 when infoSummary is "2" and status_bat is on,
     * then sleeps 180 seconds. It exits only between passes, through the destroyed check or an
     * interrupt while sleeping.
     */
    @Override
    public void run() {
        Log.d("ThreadTest", "Новый поток");
        while (true) {
            Log.d("ThreadTest", "Проверка");
            if (batteryCharged) {

                timeToFullCharge(level, true);
                Log.d("ThreadTest", "Проверка больше");
            } else if (!batteryCharged) {
                timeDischarged(level, true);
            }
            Log.d("ThreadTest", "Время до разряда " + prefenceMySettings.loadTextString("timeString"));
            if (infoSummary.equals("2") && status_bat){
                // Reads the shared level field, so the icon array needs an entry for it (0 to
                // 100).
                mNotific(iconNotification[level], level, " ", 5, batteryCharged);
            }

            try {
                if (destroyed) return;
                TimeUnit.SECONDS.sleep(180);
            } catch (InterruptedException e) {
                // onDestroy interrupts the thread to stop it.
                return;
            }
        }
    }

    /**
     * Turns a minute count into display text. Example: 1500 is over 1440, giving 1 day,
     * (1500-1440)/60 = 1 hour and 0 minutes. Exactly 1440 takes the last branch as 24 hours 0
     * minutes. The 20000 logged in onCreate is 13 days, which is over 5 and gives the fixed text.
     */
    private String getTimeString(long time){
        String Time;
        //получаем строку значения времени
        if (time == 0){
            Time = IsCollectingData;

        }
        else if (time < 60) {
            Time = time + minutes;
        }
        else if (time > 24*60) {
            // Whole days come first; the remainder after days and hours becomes minutes.
            int time1 = (int) time/(24*60);
            if (time1>5)Time = "Осталось более 5 дней";
            else{
                int timeH = (int) (time - time1*24*60)/60;
                int timeM = (int) (time - timeH*60 - time1*24*60);
                Log.d("testTimeCharged",timeH + "ч. " + timeM + "мин");
                Time = time1 + "д." + timeH + hour + timeM + minutes;
            }

        }
        else {
            int timeH = (int) time/60;
            int timeM = (int) (time - timeH*60);
            Log.d("testTimeCharged",timeH + "ч. " + timeM + "мин");
            Time =  timeH + hour + timeM + minutes;
        }
        return Time;
    }

    /**
     * Discharge counterpart of timeToFullCharge: elapsed ms × level / 60000. For example, 120,000
     * ms per step at 50% gives 100 minutes. Here the thread is started when a window opens.
     */
    private synchronized void timeDischarged (int level, boolean cor){
        // Clears the charge text to the placeholder, mirroring timeToFullCharge.
        prefenceMySettings.saveTextString("timeString", " ");
        long time = 0;

        if (!dischargedTTime){
            if (time_discharged2 != 0) {
                time = System.currentTimeMillis() - time_discharged2;
                Log.d("testDishBar","time - " + time);
                if (!cor) prefenceMySettings.saveLong("disCharTimeStart", System.currentTimeMillis());
            } else prefenceMySettings.saveLong("disCharTimeStart", System.currentTimeMillis());
            if (!cor) dischargedTTime = true;
            // Unlike timeToFullCharge, the thread is started only on an opening call; the first
            // call always opens, since dischargedTTime starts false.
            if (thread.getState() == Thread.State.NEW)thread.start();
        }
        else {
            time_discharged2 = System.currentTimeMillis();
            time = time_discharged2 - prefenceMySettings.loadLong("disCharTimeStart");
            Log.d("testDishBar","time - " + time);
            if (!cor) dischargedTTime = false;
        }
        long time2 = time;

        // Remaining minutes assume each remaining percent takes as long as the last step: ms ×
        // level / 60000, so level 0 yields 0.
        time = time *level/ 60000;
        CharSequence Time = null;
        if (time == 0 && level < 5) {
            Time =  lessThanAMinute;

        } else if (time == 0) {
            return;
        } else {
            Time = getTimeString(time);
        }
        // Same rewrite rule as the charge side; after a discharge step mReceiver clears MinusTime
        // once this returns, so the next thread pass only records its elapsed time.
        if (cor && MinusTime != 0 && MinusTime < time2){
            Log.d("ThreadTest", "MinusTime < time");
            Time = String.format(getResources().getString(R.string.time_full_discharged), Time);
            prefenceMySettings.saveTextString("timeStringDicharhed", Time.toString());
       }
        else if (!cor) {
            Log.d("ThreadTest", "Изменен уровень");
            Time = String.format(getResources().getString(R.string.time_full_discharged), Time) ;
            prefenceMySettings.saveTextString("timeStringDicharhed", Time.toString());

        }
        MinusTime = time2;
    }


    /**
     * The worker is flagged and interrupted first, then the preference listener and the receiver
     * are detached. The exception for a receiver that is not registered is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //останавливаем
        destroyed = true;
        thread.interrupt();
        sp.unregisterOnSharedPreferenceChangeListener(this);
        if (myBatteryReceiver != null) {
            try {
                unregisterReceiver(myBatteryReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    // кастомный обработчик
    private BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {
        // Runs on every battery broadcast. It rereads settings with a new preference helper,
        // publishes the level to GlobalVariables.LEVEL and records the charging status for the
        // worker thread. Then it may start energy saving, hands off to mReceiver when OnOffBattery
        // is stored, and redraws the icon notification when status_bat is on.
        @Override
        public void onReceive(Context context, Intent intent) {
            // получение информации о состоянии и уровне батареи, и вызов метода mReceiver
            prefenceMySettings = new PrefenceMySettings(MyBatteryService.this.context);
            getSettings();
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            GlobalVariables.LEVEL = level;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Only BATTERY_STATUS_CHARGING counts as charging; full, discharging, not charging and
            // unknown all count as not charging.
            boolean statusBatteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            boolean statusBatteryNotCharging = status == BatteryManager.BATTERY_STATUS_NOT_CHARGING;
            batteryCharged = statusBatteryCharging;
            // запускаем энергосбережение при низком уровне заряда, если включено
            if (level <= EnergySeekBarPreference & OnOff) {
                // With the defaults, every broadcast at 15% or lower starts EnergySavingsService
                // again while OnOff is on. Repeated startService calls reach its onStartCommand
                // each time rather than creating a new instance.
                startService(new Intent(MyBatteryService.this, EnergySavingsService.class));
            }
            if (prefenceMySettings.loadConnectionBoolean("OnOffBattery"))
            mReceiver(context, intent, statusBatteryCharging, statusBatteryNotCharging);
            //Подключаем кастомный значок батареи и выводим в трее
            if (status_bat){
                //Выводим значение уровня напряжения батареи в строке состояния
                String vol = String.valueOf((float) intent
                        .getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000)
                        + "V";

                // Выводим значение температуры батареи в строке приложения
                String tem = String.valueOf((float) intent
                        .getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10)
                        + "°C";

                // Voltage arrives in millivolts and temperature in tenths of a degree, so 4200 and
                // 305 show as "4.2V/30.5°C"; mNotific uses this text only when infoSummary is "1".
                // The old id-5 notification is cancelled before it is posted again.
                mNotifyMgr.cancel(5);

                // The level indexes the chosen icon array directly, matching its 101 entries for
                // levels 0 to 100.
                mNotific(iconNotification[level], level, vol + "/" + tem, 5, statusBatteryCharging);
            }

        }
    };
}
