package com.daltalix.bestcoverjfla;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into an AudioCacheMap, registers it
 * with AudioCacheService.registerCache and sends "com.daltalix.bestcoverjfla.AudioCacheLoader.
 * broadcast." LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE handed back.
 * Nothing cancels a load, so no CANCELLED is sent.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The result word is appended, so receivers match actions such as BROADCAST + "LOADED".
     */
    private static final String BROADCAST = "com.daltalix.bestcoverjfla.AudioCacheLoader.broadcast.";
    /**
     * Read from the start intent and handed back unchanged; it is false when the extra is absent.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.daltalix.bestcoverjfla.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // Registered before the broadcast: the service's receiver looks the map up by name.
            AudioCacheService.registerCache(name, AudioCacheMap.read(this, name));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // A missing file is not treated as a failure: nothing is logged and no map is
            // registered.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // A read or parse failure registers no map; it is only logged, and ERROR is still
            // broadcast.
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        // Every category of an intent must be in a filter for it to match, so receivers must list
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        // The service handles a preload (merge and delete) differently from a plain load.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
