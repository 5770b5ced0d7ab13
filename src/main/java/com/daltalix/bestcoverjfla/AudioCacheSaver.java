package com.daltalix.bestcoverjfla;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(FILENAME) to that private file and sends
 * "com.daltalix.bestcoverjfla.AudioCacheSaver.broadcast." SAVED or ERROR with FILENAME. It is
 * started as a foreground service, so a save begun as the cache service ends still finishes.
 * Nothing cancels a save, so no CANCELLED is sent.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The result word is appended, as in AudioCacheLoader, giving BROADCAST + "SAVED" or BROADCAST
     * + "ERROR".
     */
    private static final String BROADCAST = "com.daltalix.bestcoverjfla.AudioCacheSaver.broadcast.";
    private int notificationId;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One id per service instance, kept for its whole life, so each startForeground call
        // reuses the same notification.
        notificationId = NotificationIdGenerator.generate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly, so
        // this runs on arrival, not when the worker thread reaches the intent.
        startForeground(notificationId, buildNotification(this));
        // super queues the intent for the worker thread. IntentService stops itself once its queue
        // is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(name);
        // ERROR also covers a name with no registered cache, in which case nothing is written.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, name);
                result = "SAVED";
            } catch (IOException e) {
                // A failed write is only logged, and the broadcast still says ERROR.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification buildNotification(Context context) {
        // The channel id has to match the channel AudioCacheService creates, because notifications
        // on newer Android need an existing channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
