/*
 * Loads a cached playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves it, handling one LOAD, EXPAND or SAVE intent at a time on the IntentService
 * worker thread. Each step records a PlaylistManagerStatus in a field and in shared preferences,
 * so the static helpers can report progress through any ContextWrapper. Results go out as local
 * broadcasts tagged with the status, filename or playlist ID. A loaded or expanded playlist is
 * kept in a static field that later EXPAND and SAVE intents use. CANCEL is caught in
 * onStartCommand on the main thread and flags the running loader and builder.
 */
package com.daltalix.bestcoverjfla;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio513078_PlaylistManager extends IntentService {

    /**
     * Loader for the current load or save; volatile because onStartCommand and onDestroy on the
     * main thread change its state while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the current expansion, cancelled by the same main-thread paths.
     */
    private volatile Playlist.Builder expander;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * it must be set before they run.
     */
    private volatile PlaylistManagerStatus status;
    /**
     * Set by a CANCEL intent; checked after a load and once before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; EXPAND and SAVE both start from it.
     */
    private static Playlist currentPlaylist;


    public Audio513078_PlaylistManager() {
        super("Audio513078_PlaylistManager");
        // Only the field starts at UNKNOWN; the stored preference keeps an earlier run's status
        // until setStatus is next called.
        status = PlaylistManagerStatus.UNKNOWN;
    }
    public static String getActionPrefix() {
        return "com.daltalix.bestcoverjfla.Audio513078.PlaylistManager.";
    }

    /**
     * Creates an intent that makes this service load a playlist
     * regardless of its age.
     *
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager.action.LOAD", null, context, Audio513078_PlaylistManager.class);
        intent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age test in loadPlaylist; without this extra onHandleIntent
        // would use 86400000 ms.
        intent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist if it is cached.
     *
     * @param filename The filename of the playlist to load
     * @param maxAge The maximum age in milliseconds (no limit if not positive)
     *
     * @return The cached playlist (null if it can't be read, is too old or loading was cancelled)
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist ret = null; // may return null if unable to read cache
        PlaylistManagerStatus loadingError = null;
        // Kept in the field so a CANCEL that arrives while the file is read can mark this loader
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when this load
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader leaves the status as it was; onHandleIntent then reports
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                    return ret; // Cancelled or error loading
                }
                long age = now - loader.savedTimeMillis;
                // Example: maxAge 86400000 and a file saved 90000000 ms before now gives STALE and
                // null; a saved time later than now (negative age) is stale too, and maxAge 0
                // skips the test.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return ret; // Returns null
                }
                ret = loader.getPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                // AudioService hears of the playlist before the caller sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(ret);
            } catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND and any other I/O error to ERROR_LOADING; in
                // both cases ret stays null.
                loadingError = PlaylistManagerStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadingError = PlaylistManagerStatus.ERROR_LOADING;
            }
            if (loadingError != null) {
                setStatus(loadingError);
            }
        }
        return ret;
    }

    /**
     * Gets the last error status
     *
     * @return The status indicating the success or last error
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus ret = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // The status is stored as the enum constant's name and turned back with valueOf; with
            // nothing stored UNKNOWN is returned.
            ret = PlaylistManagerStatus.valueOf(settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return ret;
    }
    /**
     * Stores the current playlist
     *
     *
     * @param filename The filename to write to if not null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean ok = false;
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Kept in the field, but onDestroy does not cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    ok = true;
                    setStatus(PlaylistManagerStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME", filename);
                    // The saved broadcast is only sent after save returns without an exception.
                    broadcaster.sendBroadcast(localIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Also reached after an IOException, since ok is set only once save returns.
        if (!ok) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status. It is also stored in the preferences.
     *
     * @param newStatus The new status
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        // The field is set first, so a broadcastError called right after sends this value.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so the static helpers see the
                // new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     *
     * @param filename The filename associated to the error (if applies)
     * @param playlistId The playlist ID associated to the error (if applies)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so callers set the failing status before calling this.
        localIntent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.STATUS", status.name());
        // A null filename or ID is left out rather than sent as an extra.
        if (filename != null) {
            localIntent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code install the playlist that EXPAND and SAVE act on without a LOAD.
        currentPlaylist = playlist;
    }

    /**
     * Gets currently loaded playlist.
     *
     * @return the current playlist (null if none is loaded)
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Utility function to know if the playlist manager is currently expanding a playlist.
     *
     * @return True if it is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored preference, not the field, so it works without a running service
        // instance.
        return Audio513078_PlaylistManager.getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Utility function to know if the playlist manager is currently loading or expanding a playlist.
     *
     * @return True if it is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = Audio513078_PlaylistManager.getStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Utility function to know if the playlist manager is currently saving or expanding a playlist.
     *
     * @return True if it is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = Audio513078_PlaylistManager.getStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast path needs it, and onHandleIntent only runs after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a loader that is still pending or running is
        // marked cancelled.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The builder is cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager.action.LOAD".equals(action)) {
                // Set before any work so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit is 86400000 ms; createLoadIntent passes 0 to
                // lift it.
                long maxAge = intent.getLongExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if the loader returned.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(localIntent);
                    }  else if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed load keeps
                        // the previous one.
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME", filename);
                        localIntent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // An empty or missing filename fails at once with ERROR_LOADING.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                // Expansion starts from the static current playlist; without one it ends with
                // ERROR_EXPANDING and no playlist ID.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // Each resource-ID extra defaults to 0 and is passed to getStringArray below,
                    // so callers supply all four.
                    filesResId = intent.getIntExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME");
                    // With no filename extra, filename is null, the empty test passes, and a
                    // requested save then fails in savePlaylist with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources res;

                    // Tested once before building; a CANCEL after this point is seen through
                    // expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null && (res = getResources()) != null
                            && (expander = new Playlist.Builder(originalPlaylist.id,
                            originalPlaylist.name)) != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The expanded playlist starts from the original's source entries and
                        // keeps its folder, so its bundled tracks still open.
                        expander.files = originalPlaylist.files;
                        expander.titles = originalPlaylist.titles;
                        expander.descriptions = originalPlaylist.descriptions;
                        expander.trackTypes = originalPlaylist.trackTypes;
                        expander.path = originalPlaylist.folder;
                        playlist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                    // A cancelled build reports CANCELLED_EXPANDING and leaves the static playlist
                    // as it was, even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService gets the new playlist before the broadcast and before any
                        // save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // Saving runs within this same intent, moving the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else // Something went wrong while expanding
                    {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager.action.SAVE".equals(action)) {
                // Set even when savePlaylist then rejects a null playlist or filename and records
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME"));
            } else if ("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager.action.CANCEL".equals(action)) {
                // ignored
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread as each intent arrives, so a CANCEL reaches the loader
            // and builder while the worker is still busy with an earlier intent; once queued,
            // onHandleIntent does nothing with it.
            if ("com.daltalix.bestcoverjfla.Audio513078.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop; the CANCEL intent is still passed to super,
                // which queues it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
