package com.daltalix.bestcoverjfla;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one. Its one action,
 * "com.daltalix.bestcoverjfla.AudioCacheUpdater.action.SET_DOWNLOADED", with
 * AUDIO_CACHE_FILENAME, KEY and PATH, marks KEY downloaded at PATH in that file's registered map,
 * else in the map read from the file (a new one when there is none), saves the file and sends
 * "com.daltalix.bestcoverjfla.AudioCacheUpdater.broadcast." SAVED or ERROR with the request's
 * extras handed back (the service needs KEY, PATH and the autoplay extras). Started as a
 * foreground service like AudioCacheSaver. Nothing cancels an update, so no CANCELLED is sent.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * The SAVED or ERROR suffix is appended to this prefix to make the broadcast action.
     */
    private static final String BROADCAST = "com.daltalix.bestcoverjfla.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.daltalix.bestcoverjfla.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.daltalix.bestcoverjfla.extra.KEY";
    private static final String EXTRA_PATH = "com.daltalix.bestcoverjfla.extra.PATH";
    private int notificationId;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken once per created service, so every start handled by this instance reuses the same
        // foreground notification.
        notificationId = NotificationIdGenerator.generate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: startForeground must follow promptly.
        startForeground(notificationId, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        try {
            // The registered map is changed first, so that map and the file stay in step; changing
            // only a fresh read of the file would leave the registered map stale.
            AudioCacheMap cache = AudioCacheService.getCache(name);
            if (cache == null) {
                cache = readOrCreate(name);
            }
            cache.setPath(key, path);
            cache.setCompleted(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(this, name);
            // Set only after write returns, so a failed read or write is reported as ERROR.
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A broadcast is sent either way, so a receiver waiting on this key is always answered.
        Intent broadcast = new Intent(BROADCAST + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are handed back so the receiver can tell which key and path this
        // answer is for.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** A missing file is a cache with nothing in it yet; an unreadable one is an error, not overwritten. */
    private AudioCacheMap readOrCreate(String name) throws IOException {
        try {
            return AudioCacheMap.read(this, name);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
