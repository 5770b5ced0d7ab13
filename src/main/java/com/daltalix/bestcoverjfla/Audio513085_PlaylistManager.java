/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * last playlist with tracks from string-array resources, and saving it. onHandleIntent dispatches
 * on the intent action and reports results as local broadcasts and through AudioService callbacks.
 * Every status change is also written to private SharedPreferences, so other components can query
 * progress with readStatus, isLoading, isSaving or isExpanding without binding to the service. The
 * static lastPlaylist carries a loaded or expanded playlist to later EXPAND and SAVE intents.
 * ACTION_CANCEL is intercepted in onStartCommand on the main thread and flags the loader or
 * builder that is currently in use.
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
import java.util.concurrent.TimeUnit;

public class Audio513085_PlaylistManager extends IntentService {

    /** Name of the intent constant for the filename while loading or saving a playlist. */
    static final String EXTRA_FILENAME = "com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of string arrays used by ACTION_EXPAND; each is read with getIntExtra and
     * defaults to 0 when the extra is absent.
     */
    static final String EXTRA_FILES_RES_ID = "com.daltalix.bestcoverjfla.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.daltalix.bestcoverjfla.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.daltalix.bestcoverjfla.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.daltalix.bestcoverjfla.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.daltalix.bestcoverjfla.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum age for ACTION_LOAD; a value of 0 or less turns off the staleness check, and an
     * absent extra means STALE_AFTER_MILLISECS.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.daltalix.bestcoverjfla.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.daltalix.bestcoverjfla.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.daltalix.bestcoverjfla.PlaylistManager.extra.STATUS";

    /** Name of the intent actions and broadcasts used by this service. */

    public static String getActionPrefix() {
        return "com.daltalix.bestcoverjfla.Audio513085.PlaylistManager.";
    }

    private static final String BROADCAST_ACTION_PREFIX = getActionPrefix()+"broadcast.";
    static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX+"ERROR";

    /**
     * One day, which is 86,400,000 ms, used as the default maximum age when a load intent carries
     * no max-age extra.
     */
    static final long STALE_AFTER_MILLISECS = TimeUnit.DAYS.toMillis(1);

    /**
     * loadPlaylist checks age only when the maximum is above zero, so 0 means a saved playlist
     * never goes stale.
     */
    static final long FOREVER = 0;

    /**
     * Preferences file and key that hold the name of the last PlaylistManagerStatus, as written by
     * setStatus and read by readStatus.
     */
    private static final String LAST_STATUS_PREFS = "com.daltalix.bestcoverjfla.Audio513085.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any one service instance; EXPAND and SAVE operate on whatever a
     * previous load, expand or setLastPlaylist left here.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    /**
     * Kept in fields instead of locals so that cancellation from the main thread can reach the
     * loader or builder doing the current work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;


    /**
     * Builds a load intent that passes FOREVER, so the saved playlist is accepted however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio513085_PlaylistManager.ACTION_LOAD, null, context, Audio513085_PlaylistManager.class);
        intent.putExtra(Audio513085_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio513085_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio513085_PlaylistManager.FOREVER);
        return intent;
    }

    /**
     * Returns null for a cancelled, failed, stale, missing or unreadable file, setting the
     * matching status; a plain cancel leaves the status at LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxage_millisecs) {
        // Published to the field before load starts so a cancel arriving during the load can mark
        // it CANCELLED.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so the time spent reading does not count toward
            // the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long age = now - loader.savedTimeMillis;
            // Example with a one-day limit: saved two days ago gives age 172,800,000, which is
            // above 86,400,000, so the result is STALE. A negative age, meaning a save time later
            // than now, is also treated as stale.
            if (maxage_millisecs > 0 && (age < 0 || age > maxage_millisecs)) {
                setStatus(PlaylistManagerStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistManagerStatus.FRESH);
            // AudioService gets the playlist here, before onHandleIntent sends
            // BROADCAST_PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text is not a constant of the enum.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper cw) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(Audio513085_PlaylistManager.LAST_STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio513085_PlaylistManager.STATUS_KEY)) {
            String name = prefs.getString(Audio513085_PlaylistManager.STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name());
            result = PlaylistManagerStatus.valueOf(name);
        }
        return result;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to the error path, as does an
     * IOException after its stack trace is printed; only a successful save returns early with a
     * SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Stored in the shared field, but onDestroy does not cancel it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio513085_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio513085_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The status is set before broadcastError because that broadcast copies the current status
        // into EXTRA_STATUS.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus called from another component
     * already sees the new value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(Audio513085_PlaylistManager.LAST_STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio513085_PlaylistManager.STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status, plus the filename and playlist id when
     * they are not null; callers set the failure status first.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(Audio513085_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio513085_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio513085_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(Audio513085_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistManagerStatus status = readStatus(cw);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistManagerStatus status = readStatus(cw);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    public Audio513085_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio513085_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast manager is always set when
        // results are sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is pending or running is marked CANCELLED when the service is destroyed, but
        // a loader used for a save is left alone while the status is SAVING.
        if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Load: empty or missing filename is an error; otherwise the outcome is reported as
        // cancelled, loaded or not loaded.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxage_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, STALE_AFTER_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxage_millisecs);
                // Cancellation is checked after the load returns, because onStartCommand may flag
                // it while loading is under way; it wins over any playlist that was produced.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Remembered so later EXPAND and SAVE intents work on this playlist.
                        lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example NOT_FOUND,
                    // STALE or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            // Expand needs a previously loaded playlist; without one it fails with ERROR_EXPANDING
            // and no playlist id.
            Playlist playlist = lastPlaylist;
            if (playlist == null) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured up front so the error broadcasts below can name the playlist.
            String playlistId = playlist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the extra set to true and a filename other than the empty string; a
            // null filename still passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist == null) {
                expanded = null;
            } else {
                final Resources r = getResources();
                if (r == null) {
                    expanded = null;
                } else {
                    expander = new Playlist.Builder(playlist.id, playlist.name);
                    if (expander == null) {
                        expanded = null;
                    } else {
                        // Missing resource-id extras arrive as 0, which getStringArray rejects
                        // with Resources.NotFoundException.
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        // The builder starts from the current playlist's tracks and folder before
                        // the resource tracks are added.
                        expander.files = playlist.files;
                        expander.titles = playlist.titles;
                        expander.descriptions = playlist.descriptions;
                        expander.trackTypes = playlist.trackTypes;
                        expander.path = playlist.folder;

                        expanded = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A cancel that reaches the builder during the build takes priority over any result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                setStatus(PlaylistManagerStatus.EXPANDED);
                // AudioService is told first, then the broadcast goes out, and only then is the
                // optional save done, all within this one worker call.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing lastPlaylist means a later ACTION_SAVE writes the expanded
                    // version.
                    lastPlaylist = expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    // Moves the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) { //saves lastPlaylist
            // Saves whatever lastPlaylist holds at this moment; savePlaylist sets SAVING again and
            // treats a null playlist as an error.
            setStatus(PlaylistManagerStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(lastPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel reaches the loader or builder
     * in use at once instead of waiting behind it in the worker queue. The CANCEL intent is still
     * passed to super and queued, where onHandleIntent ignores it. stopSelf ends the service,
     * which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
