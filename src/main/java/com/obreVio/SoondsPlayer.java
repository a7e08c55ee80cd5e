/*
 * Plays a voice clip, optionally preceded by a chosen notification sound, on the audio stream
 * picked in preferences, while honoring the ringer mode and a nightly quiet period. The
 * constructor reads the preferences, picks the stream and clears any earlier night notification.
 * startPlay decides between silence, vibration and sound; isSoundAllowed may post the night
 * notification. play builds the clip list, sets the volume, takes audio focus and chains the clips
 * through the completion listener and setPlay. An optional background thread raises the volume
 * step by step, and it shares the played flag with the completion listener under a lock on the
 * instance.
 */
package com.obreVio;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;

/**
 * Built directly with a Context rather than started as an activity; it is its own
 * OnPreparedListener, so each clip prepared in setPlay starts in onPrepared.
 */
public class SoondsPlayer extends Activity implements MediaPlayer.OnPreparedListener {

    /**
     * Stays at its default 0 when the "flow" preference is neither MUSIC nor NOTIFICATION.
     */
    int audioFlow;

    /**
     * Replaced by a new player on each play call.
     */
    MediaPlayer mp;

    /**
     * Notification id for the night notification; the id parameters of startPlay and play shadow
     * it and hold a raw resource id instead.
     */
    private final int id = 3;
    Context context;
    AudioManager am;
    NotificationManager nm;
    SharedPreferences sharedPreferencesV;
    PrefenceMySettings prefenceMySettings;
    /**
     * Counts finished clips in the current sequence; static, so every instance shares it, and play
     * resets it to 0.
     */
    static int countPlayRes = 0;
    /**
     * Quiet-hours start and end as text, parsed by TimePreference in timeCal.
     */
    String timeSS, timeDD;
    /**
     * When true, quiet hours are checked; it defaults to true.
     */
    boolean NoNotif;
    // Runs when a clip ends or can't be opened.
    MediaPlayer.OnCompletionListener completionListener;
    // Set once the last clip is done, to stop the fade-in.
    boolean played;


    /**
     * Ignores focus changes; the same object is passed to both requestAudioFocus and
     * abandonAudioFocus, so the pair matches.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        public void onAudioFocusChange(int focusChange) {
        }

    };


    SoondsPlayer(Context context) {
        this.context = context;
        sharedPreferencesV = PreferenceManager.getDefaultSharedPreferences(context);
        prefenceMySettings = new PrefenceMySettings(context);
        NoNotif = sharedPreferencesV.getBoolean("NoNotif", true);
        timeSS = sharedPreferencesV.getString("timeSS", "23:00");
        timeDD = sharedPreferencesV.getString("timeDD", "7:00");

        String getSettFlow = sharedPreferencesV.getString("flow", "NOTIFICATION");
        if (getSettFlow.equals("MUSIC")) {
            audioFlow = AudioManager.STREAM_MUSIC;
        } else if (getSettFlow.equals("NOTIFICATION")) {
            audioFlow = AudioManager.STREAM_NOTIFICATION;
        }

        am = (AudioManager) context.getSystemService(Activity.AUDIO_SERVICE);
        nm = (NotificationManager) context.getSystemService(Activity.NOTIFICATION_SERVICE);
        // Removes a night notification left under the same id by an earlier call.
        nm.cancel(id);

    }

    /**
     * id is the raw voice resource, used only when uri is null. isSoundAllowed runs before the
     * switch, so the night notification can be posted even in silent mode.
     */
    public void startPlay(int id, Uri uri) {

        boolean vibro = sharedPreferencesV.getBoolean("vibro", false);
        boolean vibroNight = sharedPreferencesV.getBoolean("vibroNight", false);
        boolean soundAllowed = isSoundAllowed();

        // In vibrate mode it vibrates if vibro is on outside quiet hours, or if vibroNight is on.
        // In normal mode it plays sound outside quiet hours, otherwise it only vibrates when
        // vibroNight is on.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (vibro && soundAllowed) {
                    vibroNotif(context);
                } else if (vibroNight) {
                    vibroNotif(context);
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (soundAllowed) {
                    if (vibro) vibroNotif(context);
                    play(id, uri);
                } else if (vibroNight) {
                    vibroNotif(context);
                }
                break;
            default:
                break;
        }
    }

    // True when sound is allowed; inside the quiet hours it posts the night notification and returns false.
    public boolean isSoundAllowed() {
        if (NoNotif) {
            long on = timeCal(timeSS);
            long off = timeCal(timeDD);
            // If the quiet start is earlier in the day than its end (e.g. 1:00 to 6:00), move it to
            // tomorrow, so sound is allowed after the end today and before the start today.
            if (on < off) on += 86400000;
            // Both bounds are built on today's date, so with 23:00 to 7:00 the current time is past
            // "on" after 23:00 and the night branch is taken.
            if (System.currentTimeMillis() < on && System.currentTimeMillis() > off
                    || System.currentTimeMillis() < on - 86400000) {
                // With 23:00 to 7:00 at 12:00, the time lies after 7:00 and before 23:00, so this
                // returns true; at 3:00 neither test holds.
                return true;
            }
        } else if (!NoNotif) return true;
        // Each call inside quiet hours posts the notification again, under the same id.
        notification();
        return false;
    }


    private void play(int id, Uri uri) {
        // Both must be reset before a new sequence, or the completion listener and the volume ramp
        // would see the old sequence's values.
        countPlayRes = 0;
        played = false;
        // Slot 0 holds the first clip (the chosen sound if any) and slot 1 the voice.
        Uri[] resPlay = new Uri[2];
        String packageVotes = prefenceMySettings.loadTextString("package");
        // A missing voice package falls back to the bundled voice, as in swNotific.
        if (packageVotes.equals(" ") || !new ManagerVotes().onVotePackage(packageVotes, context)) packageVotes = context.getApplicationContext().getPackageName();

        Log.d("timeRepeat", "метод play {");

        // The default here is 12, while play(int) uses 15.
        int volume = sharedPreferencesV.getInt("volume", 12);
        boolean fluentlyVolume = sharedPreferencesV.getBoolean("fluentlyVolume", true);
        boolean typeVolume = sharedPreferencesV.getBoolean("myVolume", true);

        // Builds an android.resource URI from the voice package and the resource id.
        if (uri == null) {
            uri = Uri.parse("android.resource://"+packageVotes+"/" + id);
        }

        // Without a chosen sound, the voice plays first and the completion listener stops after
        // that one clip.
        final Uri zvukUri = getZvuk();
        if (zvukUri != null) {
            resPlay[0] = getZvuk();
        } else {
            resPlay[0] = uri;
        }
        resPlay[1] = uri;
        Log.d("SoondPlay", "uri " + resPlay[0]);

        String LOG_TAG = "TestVotes";

        Log.d(LOG_TAG, "package: " + packageVotes);

        // Kept so that the volume can be restored once the sequence ends.
        final int originalVolume = am.getStreamVolume(audioFlow);
        if (typeVolume) am.setStreamVolume(audioFlow, volume, 0);

        Log.d("timeRepeat", "громкость" + originalVolume);
        // If focus is refused, nothing plays and the saved volume is put back.
        if (am.requestAudioFocus(afChangeListener, audioFlow
                , AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mp = new MediaPlayer();
            // Stored in a field so that setPlay can call it when a clip fails to open.
            mp.setOnCompletionListener(completionListener = new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // With a sound set, the first completion gives 1 and plays the voice, and the
                    // second gives 2 and ends. Without one, the first completion already ends.
                    countPlayRes++;
                    Log.d("SoondPlay", "Звук закончил воспр.");
                    Log.d("SoondPlay", "countPlayRes " + countPlayRes);
                    // reset returns the player to idle so that setDataSource can take the next
                    // clip.
                    mp.reset();
                    if (countPlayRes < 2 && zvukUri != null) {
                        setPlay(resPlay[1]);
                    } else {
                        // Restores volume and releases focus only once the last clip has finished;
                        // under the lock that the fade-in takes, so it can't raise the volume after.
                        synchronized (SoondsPlayer.this) {
                            played = true;
                            if (typeVolume) am.setStreamVolume(audioFlow, originalVolume, 0);
                        }
                        am.abandonAudioFocus(afChangeListener);
                        mp.release();
                    }
                }
            });
            // The blocking prepare happens here, and playback begins in onPrepared.
            setPlay(resPlay[0]);

            // The ramp starts after the first clip is prepared and begins at a third of the
            // target, lowering the fixed volume set above.
            if (fluentlyVolume) {
                setPlavVolume(volume);

            }
        } else if (typeVolume) am.setStreamVolume(audioFlow, originalVolume, 0);
    }


    /**
     * Runs on its own thread so that the sleeps don't block the caller.
     */
    private void setPlavVolume(final int maxVolume) {


        new Thread(new Runnable() {
            int volume = maxVolume;

            public void run() {
                // Ramps from a third of the target up to one below it, one step every 500 ms; e.g.
                // target 12 steps 4..11 over about 4 s, stopping once the last clip is done.
                for (int i = volume / 3; i < volume; i++) {
                    synchronized (SoondsPlayer.this) {
                        if (played) return;
                        am.setStreamVolume(audioFlow, i, 0);
                    }
                    try {
                        // An interrupt is only printed, and the loop carries on.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }


    /**
     * Expects the player to be idle (new or reset); prepare blocks until the clip is ready, then
     * onPrepared starts it.
     */
    private void setPlay(Uri uri) {
        try {

            mp.setDataSource(context, uri);
            mp.setAudioStreamType(audioFlow);
            mp.setOnPreparedListener(this);
            mp.prepare();

            Log.d("timeRepeat", "метод mp.start(); }");
        } catch (IOException e) {
            e.printStackTrace();
            // A clip that can't be opened counts as played, so the next one plays or all is given back.
            completionListener.onCompletion(mp);
        }
    }


    /**
     * ZvukId 1 gives the system default notification sound, and 2 and 3 give URIs saved under
     * "zvukDef" and "zvuk". Any other value gives null, meaning no lead sound.
     */
    private Uri getZvuk() {

        int idZvuk = prefenceMySettings.loadTextL("ZvukId");
        if (idZvuk == 1) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else if (idZvuk == 2) {

            return getURISound("zvukDef");

        } else if (idZvuk == 3) {
            return getURISound("zvuk");

        }
        return null;
    }


    /**
     * Plays a raw resource on the notification stream, setting the volume whether or not myVolume
     * is on.
     */
    private void play(int id) {
        int volume = sharedPreferencesV.getInt("volume", 15);

        final int originalVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);


        Log.d("test204", "громкость" + originalVolume);
        if (am.requestAudioFocus(afChangeListener, AudioManager.STREAM_NOTIFICATION
                , AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mp = new MediaPlayer();

            try {

                Resources res = context.getResources();
                // Raw resources are read through a descriptor plus offset and length.
                AssetFileDescriptor afd = res.openRawResourceFd(id);
                mp.reset();
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mp.prepare();
                mp.start();

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // Restores the notification volume saved before playback and gives back
                        // focus.
                        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, originalVolume, 0);
                        am.abandonAudioFocus(afChangeListener);
                        Log.d("test204", "Звук закончил воспр.");

                    }
                });


            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Vibrates once for 250 ms.
     */
    public void vibroNotif(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(250);
    }

    /**
     * Takes today's date in local time with the hour and minute from the string and zero seconds;
     * for example "7:00" gives today at 07:00:00.000.
     */
    public long timeCal(String time) {

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, TimePreference.getHour(time));
        cal.set(Calendar.MINUTE, TimePreference.getMinute(time));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Tapping it opens Prefs; FLAG_CANCEL_CURRENT replaces any earlier pending intent for request
     * code 0.
     */
    public void notification() {

        int title = R.string.text_notif_night;
        int summary = R.string.text_summary_notif_night;
        int ticker = R.string.text_ticker;


        Intent notificationIntent = new Intent(context, Prefs.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(title))
                .setContentText(context.getText(summary))
                .setTicker(context.getText(ticker))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notif_night)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notif_night2));


        // Posted under id 3, the same id the constructor cancels.
        nm.notify(id, builder.getNotification());

    }

    /**
     * Posts an otherwise empty notification under id 10 whose LED, colour 0x00FF00, blinks 100 ms
     * on and 1000 ms off.
     */
    private void RedFlashLight(){
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notif = new Notification();
        notif.ledARGB = 0x00FF00;
        notif.flags = Notification.FLAG_SHOW_LIGHTS;
        notif.ledOnMS = 100;
        notif.ledOffMS = 1000;
        nm.notify(10, notif);
    }

    /**
     * Reads "myPrefs" in multi-process mode so that it sees values written by another process. A
     * missing key gives a Uri parsed from the text "null", not a null reference.
     */
    private Uri getURISound(String key) {
        SharedPreferences sPref = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        String savedText = sPref.getString(key, "null");
        Uri myUri = Uri.parse(savedText);
        Log.d("test154", "" + myUri);
        return myUri;
    }

    /**
     * Starts each clip as soon as setPlay's prepare completes.
     */
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }



}
