package com.daltalix.bestcoverjfla;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link android.app.Service} that plays a playlist with a {@link android.media.MediaPlayer}.
 * <p/>
 * Screens bind it (action START) and drive it with these intents:
 * <ul>
 * <li><b>com.daltalix.bestcoverjfla.audio.action.PLAY</b> - plays the track TRACK_INDEX, or resumes / plays the current one.</li>
 * <li><b>com.daltalix.bestcoverjfla.audio.action.PAUSE</b>, <b>STOP</b>, <b>PREV</b>, <b>NEXT</b>.</li>
 * </ul>
 * It reports through local broadcasts "com.daltalix.bestcoverjfla.broadcast." STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * These names go out as strings in STATE_CHANGED, so renaming one changes what receivers get.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.daltalix.bestcoverjfla.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.daltalix.bestcoverjfla.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.daltalix.bestcoverjfla.audio.action.STOP";
    private static final String ACTION_PREV = "com.daltalix.bestcoverjfla.audio.action.PREV";
    private static final String ACTION_NEXT = "com.daltalix.bestcoverjfla.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.daltalix.bestcoverjfla.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.daltalix.bestcoverjfla.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.daltalix.bestcoverjfla.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.daltalix.bestcoverjfla.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.daltalix.bestcoverjfla.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.daltalix.bestcoverjfla.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.daltalix.bestcoverjfla.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.daltalix.bestcoverjfla.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.daltalix.bestcoverjfla.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.daltalix.bestcoverjfla.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.daltalix.bestcoverjfla.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.daltalix.bestcoverjfla.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.daltalix.bestcoverjfla.broadcast.ERROR";

    /**
     * The playlists the managers last reported loaded, by id, so a PLAY for another screen's list
     * can play without that screen. Written from the managers' worker threads.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();
    // The live service, set and read on the main thread only, so the static hooks can reach it.
    private static AudioService instance;

    /**
     * Where the next track to start begins, in ms (0 = from its beginning). Used once, then back to
     * 0; a seek while the track is still preparing lands here too.
     */
    public int startIndex;
    // When set, the service begins playing as soon as it is idle and given a playlist.
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    // The item the player holds; the playlist's own current index may move on without it.
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    // A PLAY that waits for its playlist to be loaded by that screen's manager.
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    /**
     * Called by a playlist manager (on its worker thread) when it has loaded a playlist.
     * Keeps it by id, and lets the live service carry out a PLAY that was waiting for it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Stored before the post, so even with no live service the next PLAY for this id finds the
        // list.
        loadedPlaylists.put(loaded.id, loaded);
        // The service's state belongs to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playWaiting(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager with the list it has just expanded: what is kept under that id is
     * out of date, and a PLAY for it waits for the list to be loaded again.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        // Dropped so the next PLAY for this id waits for the reload instead of using the stale
        // list.
        loadedPlaylists.remove(expanded.id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra, the earlier player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        switch (intent.getAction()) {
            case ACTION_PLAY:
                handlePlay(intent);
                break;
            case ACTION_PAUSE:
                // Ignored while preparing: the track still starts once it is prepared.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
                break;
            case ACTION_STOP:
                stop();
                // Nothing left to do unstarted; a screen's binding keeps the service while it lives.
                stopSelf();
                break;
            case ACTION_PREV:
                // A track is played only when the playlist reports that it moved.
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
                break;
            case ACTION_NEXT:
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
                break;
            default:
                break;
        }
        // Not sticky, so the system never restarts the service with a null intent, which the
        // intent reads above depend on.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so the static hooks never reach a destroyed
        // service.
        if (instance == this) {
            instance = null;
        }
        // Skipped when already stopped, so no second Stopped broadcast goes out.
        if (state != PlaybackState.Stopped) {
            stop();
        }
        super.onDestroy();
    }

    private void handlePlay(Intent intent) {
        // -1 means no index was given; it fails isValidIndex and falls through to resume or
        // current-track handling.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY for a list this service does not hold (a download finished for another screen).
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist kept = loadedPlaylists.get(playlistId);
            if (kept == null) {
                waitForPlaylist(playlistId, index, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
                return;
            }
            setPlaylist(kept);
        }
        if (playlist == null) {
            return;
        }
        // With no valid index, a paused track resumes, a preparing or playing one is left alone,
        // and a stopped player starts the current track; Math.max turns a current index of -1 into
        // 0, the first track.
        if (!playlist.isValidIndex(index)) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            if (state != PlaybackState.Stopped) {
                return;
            }
            index = Math.max(playlist.getCurrentIndex(), 0);
        } else if (state != PlaybackState.Stopped && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            // The play button sends the current index: on the held track that means go on, not restart.
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        play(index);
    }

    // Asks the screen's manager to load the list; onPlaylistLoaded then brings it to playWaiting.
    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // Only one PLAY waits at a time; a later one replaces the earlier.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Its sender is gone: the list will not come, so nothing waits for it.
                pendingPlaylistId = null;
            }
        }
    }

    private void playWaiting(Playlist loaded) {
        // A list loaded for another id leaves the waiting PLAY in place.
        if (loaded.id.equals(pendingPlaylistId)) {
            int index = pendingIndex;
            pendingPlaylistId = null;
            pendingIndex = -1;
            setPlaylist(loaded);
            // An index the reloaded list no longer holds falls back to its current track, or to
            // the first when it has none.
            play(loaded.isValidIndex(index) ? index : Math.max(loaded.getCurrentIndex(), 0));
        }
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released first, so only one ever holds audio resources.
        releasePlayer();
        // The index and item are set before the broadcasts, so getTitle below reads the new item;
        // player is already non-null at that point.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; with no folder,
                // the uri alone is used.
                String path = TextUtils.isEmpty(folder) ? currentItem.uri : folder + "/" + currentItem.uri;
                // The descriptor may be closed once setDataSource returns; the offset and length
                // pick the asset out of the package file that the descriptor spans.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Looping is set before preparing, so a ONE_TRACK track never reports completion.
            player.setLooping(getRepeatMode() == Playlist.RepeatMode.ONE_TRACK);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // 0 means from the beginning; the offset is cleared so the next track starts from 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat mode decides: the same track, the next, or the end.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled: no completion follows.
        return true;
    }

    private void fail() {
        // The message is built before stop, while getTitle still reads the player's item.
        String message = getString(R.string.error_playing_track, getTitle());
        stop();
        // Sent after Stopped, which clears the screen's title, so the message stays shown.
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void resume() {
        // Reached only while Paused, so the player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void startIfAuto() {
        // Starts only from Stopped and only with a non-empty list, so it never interrupts a track.
        if (autoStart && state == PlaybackState.Stopped && playlist != null && playlist.size() > 0) {
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The rows draw the play state from the playlist.
        if (playlist != null) {
            // The playlist keeps a copy of the state for the adapter, which marks the current row
            // from it.
            playlist.playbackState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    int getPosition() {
        // -1 without a prepared track; the player's position and duration are read only while
        // Playing or Paused.
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    boolean isStreaming() {
        // currentItem is set whenever player is, so it is not null here.
        return player != null && !currentItem.isAsset();
    }

    boolean hasTrack() {
        return player != null;
    }

    String getTitle() {
        AudioItem item = getCurrentItem();
        if (item != null && !TextUtils.isEmpty(item.title)) {
            return item.title;
        }
        if (item != null && !TextUtils.isEmpty(item.uri)) {
            return item.uri;
        }
        return getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        if (player != null) {
            return currentItem;
        }
        // With no player, the playlist's current item stands in.
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes over a playlist (a reloaded copy or another screen's list). The track being played
     * goes on; the list given up no longer shows it.
     */
    void setPlaylist(Playlist newPlaylist) {
        // Passing the same list again changes no state, but startIfAuto still runs.
        if (newPlaylist != playlist) {
            if (playlist != null) {
                playlist.playbackState = PlaybackState.Stopped;
            }
            playlist = newPlaylist;
            if (playlist != null) {
                playlist.playbackState = state;
            }
        }
        startIfAuto();
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    void seekTo(int ms) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(ms);
            // POSITION_CHANGED is sent only for a seek the player actually made.
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        } else if (state == PlaybackState.Preparing) {
            // The player cannot seek yet: the track starts there once prepared.
            startIndex = ms;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the service reports OFF, and setRepeatMode below only updates the
        // player.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // ONE_TRACK loops in the player itself, so the track never reports completion.
        if (player != null) {
            player.setLooping(repeatMode == Playlist.RepeatMode.ONE_TRACK);
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
