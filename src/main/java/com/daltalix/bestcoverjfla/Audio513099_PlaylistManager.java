/*
 * Runs playlist work on the IntentService worker thread: a load request reads a playlist file and
 * checks its age, an expand request adds tracks from string-array resources to the current
 * playlist, and a save request writes the current playlist to a file. Each step records a
 * PlaylistManagerStatus, kept both in a volatile field and in private shared preferences under
 * "STATUS", so the static query methods can read it from any component. Results and failures go
 * out as local broadcasts carrying the file name, the playlist id or the status name. A static
 * field holds the playlist that expand and save start from. A cancel intent is handled in
 * onStartCommand on the main thread, where it marks the running loader or builder cancelled.
 */
package com.daltalix.bestcoverjfla;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading, expanding, and/or saving a playlist
 * in a background thread.
 * <p/>
 * This {@code IntentService} responds to the intent:
 * <ul>
 * <li><b>com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.action.LOAD</b> - Loads a playlist file.</li>
 * <li><b>com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.action.EXPAND</b> -  Expands (adds information to) a playlist.</li>
 * <li><b>com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.action.SAVE</b> - Saves the current playlist to a file.</li>
 * <li><b>com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.action.CANCEL</b>.</li>
 * </ul>
 * <p/>
 */
public class Audio513099_PlaylistManager extends IntentService {

    /**
     * Action strings are built from getActionPrefix, so they share a prefix with the broadcast
     * names; a sender must use these exact strings for onHandleIntent to pick the matching branch.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys use their own fixed prefix rather than getActionPrefix, so senders and receivers
     * must use these constants instead of rebuilding the keys.
     */
    private static final String EXTRA_FILENAME = "com.daltalix.bestcoverjfla.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.daltalix.bestcoverjfla.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.daltalix.bestcoverjfla.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.daltalix.bestcoverjfla.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.daltalix.bestcoverjfla.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.daltalix.bestcoverjfla.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * the load branch uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.daltalix.bestcoverjfla.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.daltalix.bestcoverjfla.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.daltalix.bestcoverjfla.PlaylistManager.extra.STATUS";

    /**
     * Results go through LocalBroadcastManager, so only receivers registered in this process get
     * them; every broadcast carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Created in onCreate, which the framework runs before any intent reaches onStartCommand or
     * onHandleIntent, so every broadcast path can use it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile; it
     * changes only through setStatus, so it always matches the persisted value.
     */
    private volatile PlaylistManagerStatus status
            = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set to true only by a cancel intent; nothing shown sets it back to false, so later load and
     * expand requests handled by this same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader most recently created by a load or a save, so onStartCommand and onDestroy
     * can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder builder;
    /**
     * Static, so it outlives service instances; it is replaced after a successful load or expand,
     * or by setCurrentPlaylist, and stays null until one of these happens.
     */
    private static Playlist currentPlaylist;

    public Audio513099_PlaylistManager() {
        super("Audio513099_PlaylistManager");
    }

    /**
     * Creates an {@link android.content.Intent} intent that loads a playlist file.
     * (Does not perform the action - use {@link android.content.Context#startService(Intent)}.)
     *
     * @param context the context the intent is created for
     * @param fileName name of the playlist file to load
     * @return an Intent for loading a playlist file
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit class makes the intent start this service; the action selects the load
        // branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio513099_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
        // accepted, unlike the one-day default used when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only if the file loads and is young enough; otherwise returns
     * null with the status set to ERROR_LOADING, STALE or NOT_FOUND, or left alone after a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file is not counted
                // in the playlist's age.
                long currentTimeMilliseconds = System.currentTimeMillis();
                loader.load(this, fileName);
                // On cancellation or failure the method returns null; a failure sets ERROR_LOADING,
                // a cancel leaves the status to the caller, which decides which broadcast to send.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long loadedPlaylistAgeMilliseconds = currentTimeMilliseconds - loader.savedTimeMillis;
                // Example: with a limit of 86400000 and a file saved 90000000 ms ago, the age
                // exceeds the limit and the result is STALE; a negative age, meaning a saved time
                // later than the clock, also counts as stale.
                if (maxAgeMilliseconds > 0 && (loadedPlaylistAgeMilliseconds < 0 || loadedPlaylistAgeMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                // AudioService is told about the playlist before the caller sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so a NOT_LOADED receiver can tell it apart
                // from a read error.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any component even while the service is not
     * running; it returns UNKNOWN if no status was ever stored, and valueOf throws
     * IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sp
                = contextWrapper.getSharedPreferences("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(sp.getString("STATUS",
                    PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Used by the static initializers of the action and broadcast constants above, so it must
     * return a value that does not depend on instance state.
     */
    public static String getActionPrefix() {
        return "com.daltalix.bestcoverjfla.Audio513099.PlaylistManager.";
    }

    /**
     * Lets other components choose the playlist that the next expand or save request starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
     * without writing anything.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is set before the write starts, so onDestroy leaves this loader running and
        // isSavingOrExpanding reports true.
        setStatus(PlaylistManagerStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            // SAVED is stored before the broadcast, so a receiver that calls getStatus already
            // sees it.
            setStatus(PlaylistManagerStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            localBroadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is on disk before the next step runs, for
     * example a broadcast whose receiver calls getStatus.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences sp
                = getSharedPreferences("com.daltalix.bestcoverjfla.Audio513099.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers set the error status before calling this
        // method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // @return true if the playlist is in the process of expanding, false otherwise
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it can be called without a reference to the service
        // instance.
        return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    // @return true if the playlist is in the process of loading or expanding, false otherwise
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    // @return true if the playlist is in the process of saving or expanding, false otherwise
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING
                || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Same-process instance shared by the senders and receivers of the broadcasts above.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish; a pending or running
        // load is marked cancelled by setting its state directly.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            // A pending or running expand is stopped through the builder's own cancel method.
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistManagerStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliseconds
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                // A missing or empty file name gives ERROR_LOADING and an error broadcast, and no
                // load is attempted.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // loadPlaylist returns null on cancel without setting a status, so
                // CANCELLED_LOADING is set here; the builder is checked too because the field
                // keeps the builder from an earlier expand.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Reached when loadPlaylist returned null without a cancel; the status extra tells
                // the receiver why, such as STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(broadcast);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                // Expands (adds information to) the playlist.
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Takes a local copy of the static field, so the id used in later broadcasts stays
                // the same even if the field changes meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = playlistToExpand.id;

                // All four resource extras are needed; a missing one reads as 0, which is never a
                // valid resource id, so getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty name turns saving off; a null name still reaches savePlaylist when
                // the flag is true, and that ends in ERROR_SAVING.
                boolean saveAfterExpanding
                        = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's id and name and is given
                            // its tracks and folder before addTracks receives the four resource
                            // arrays.
                            builder = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                builder.files = playlistToExpand.files;
                                builder.titles = playlistToExpand.titles;
                                builder.descriptions = playlistToExpand.descriptions;
                                builder.trackTypes = playlistToExpand.trackTypes;
                                builder.path = playlistToExpand.folder;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypeStrings)
                                        .build();
                            }
                        }
                    }
                }

                // onStartCommand or onDestroy may cancel the builder while build runs on this
                // thread, so this is checked before the result is published.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                // Publishes the expanded playlist and optionally saves it.
                if (expandedPlaylist != null) {
                    // Expansion succeeded.
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService hears of the expanded playlist before the broadcast and before
                    // the static field is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs on the same worker thread after the broadcast, so the status
                    // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    // Expansion failed.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist to a file.
                setStatus(PlaylistManagerStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds when this intent is handled, whether it
                // came from a load, an expand or setCurrentPlaylist.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread for each start request, so a cancel takes
            // effect at once instead of waiting in the queue behind the work it cancels.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a pending or running
                // builder or non-saving loader again.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and when it reaches onHandleIntent its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
