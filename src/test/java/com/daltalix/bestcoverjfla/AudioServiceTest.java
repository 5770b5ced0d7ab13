/*
 * Tests AudioService as the Audio513099 screen drives it, with a fake player whose every source
 * lasts TRACK_MS. Each STATE_CHANGED local broadcast's STATE extra is recorded in states, in
 * order. setUp installs ServiceHost, registers the recorder, opens the screen, waits for five rows
 * and then takes the service; tearDown destroys the screen and unregisters the recorder. Tests tap
 * rows, controls and menu items or call the seek bar's listener, wait with run(), then check the
 * service, the recorded states and the views. The last test sends the PLAY PendingIntent to a
 * freshly installed service.
 */
package com.daltalix.bestcoverjfla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltalix.bestcoverjfla.AudioService.PlaybackState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService as Audio513099 drives it: rows, controls, menu and seek bar, and the download-and-play PLAY. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The length of every fake track. Seeking to TRACK_MS - 100 leaves 100 ms before the track
     * ends.
     */
    private static final int TRACK_MS = 5000;
    /**
     * The prefix of the service's intent extra keys: STATE, TRACK_INDEX, PLAYLIST_ID and
     * PLAYLIST_LOAD_INTENT.
     */
    private static final String EXTRA = "com.daltalix.bestcoverjfla.extra.";

    /**
     * Fills in broadcast order, so tests can assert the exact sequence, such as Preparing then
     * Playing.
     */
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
    };
    private Application app;
    private ActivityController<Audio513099> controller;
    private Audio513099 screen;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.install(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        final IntentFilter filter = new IntentFilter("com.daltalix.bestcoverjfla.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildActivity(Audio513099.class).setup();
        screen = controller.get();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        run(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        ServiceHost.settle(10_000);
        service = ServiceHost.get(AudioService.class);
    }

    // LocalBroadcastManager is one for the process: receivers left registered would hear the next test.
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * The test fails unless ServiceHost.runUntil reports the condition met within 15 s.
     */
    private static void run(BooleanSupplier done) {
        assertTrue(ServiceHost.runUntil(done, 15_000));
    }

    private View row(int index) {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling first makes sure a view holder exists for the row, so the lookup is not null.
        list.scrollToPosition(index);
        ServiceHost.settle(10_000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void tapRow(int index) {
        row(index).performClick();
    }

    private void playRow(int index) {
        tapRow(index);
        // The test waits for playing because the tap alone only starts preparing.
        run(service::isPlaying);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedRowPlaysAndControlsFollow() {
        playRow(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Second Tone", text(R.id.track_title));
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertFalse(screen.findViewById(R.id.play).isShown());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
        assertFalse(service.isStreaming());
        // The seek bar's maximum is the track's duration in milliseconds.
        assertEquals(TRACK_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // A position of at least 1000 ms must show as 0:01.
        run(() -> service.getPosition() >= 1000 && "0:01".equals(text(R.id.time_current)));
        assertEquals(PlaybackState.Playing, service.getPlaylist().playbackState);
    }

    @Test
    public void pauseThenPlayResumes() {
        playRow(0);
        tap(R.id.pause);
        run(service::isPaused);
        final int at = service.getPosition();
        assertTrue(screen.findViewById(R.id.play).isShown());
        tap(R.id.play);
        run(service::isPlaying);
        // Resumed where it was, not prepared again.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertTrue(service.getPosition() >= at);
        assertTrue(screen.findViewById(R.id.pause).isShown());
    }

    @Test
    public void nextAndPreviousMoveThroughList() {
        playRow(0);
        tap(R.id.next);
        run(() -> service.isPlaying() && "Second Tone".equals(text(R.id.track_title)));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        tap(R.id.prev);
        run(() -> service.isPlaying() && "First Tone".equals(text(R.id.track_title)));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // menu item, row played, then: state, current index, title shown
        final Object[][] cases = {
                {R.id.repeat_mode_off, 4, PlaybackState.Stopped, 4, ""},
                {R.id.repeat_mode_single, 1, PlaybackState.Playing, 1, "Second Tone"},
                {R.id.repeat_mode_all, 4, PlaybackState.Playing, 0, "First Tone"},
        };
        for (Object[] c : cases) {
            shadowOf(screen).clickMenuItem((Integer) c[0]);
            playRow((Integer) c[1]);
            seekFromUser(TRACK_MS - 100);
            // A position below 4900 that is not preparing means the end was handled: playback
            // stopped or restarted a track.
            run(() -> service.getPosition() < TRACK_MS - 100 && !service.isPreparing());
            assertEquals(c[2], service.getPlaybackState());
            assertEquals(c[3], service.getPlaylist().getCurrentIndex());
            assertEquals(c[4], text(R.id.track_title));
        }
    }

    private void seekFromUser(int ms) {
        final SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag on the bar would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
    }

    @Test
    public void seekBarMovesPlayer() {
        playRow(0);
        seekFromUser(3000);
        // Idling lets the POSITION_CHANGED reply reach the screen before the bar and the time are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPosition() >= 3000);
        // POSITION_CHANGED put the thumb and the time there.
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void unopenableSourceShowsError() {
        // Opening that address now fails. It is row 2's source (Sample Song), so the screen shows
        // the error text in place of the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://audio.example.com/files/sample.mp3"),
                new IOException("unreadable"));
        tapRow(2);
        final String message = screen.getString(R.string.error_playing_track, "Sample Song");
        run(() -> message.equals(text(R.id.track_title)));
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasTrack());
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    private AudioService playOnNewService(PendingIntent play) throws Exception {
        // The service anew, holding no list (the screen that asked has gone).
        ServiceHost.install(app);
        play.send();
        // Draining lets the PLAY intent reach the new service before it is fetched.
        ServiceHost.drain();
        return ServiceHost.get(AudioService.class);
    }

    @Test
    public void downloadPlayWaitsForItsPlaylist() throws Exception {
        final String id = service.getPlaylist().id;
        // The load intent reads the saved playlist file. Its PendingIntent travels inside PLAY so
        // that a service without the list can load it.
        final Intent load = Audio513099_PlaylistManager.createLoadIntent(app, "Audio513099_playlist.json");
        final PendingIntent play = PendingIntent.getService(app, 2,
                new Intent(service.getPlayAction(), null, app, AudioService.class)
                        .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", id)
                        .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0);
        final AudioService first = playOnNewService(play);
        // Right after PLAY, the new service has no track yet: it waits for the playlist to load,
        // then plays index 1, Second Tone.
        assertFalse(first.hasTrack());
        run(first::isPlaying);
        assertEquals(id, first.getPlaylist().id);
        assertEquals("Second Tone", first.getTitle());
        // Kept from that load, it plays at once; the screen's refresh (an expand) makes it wait again.
        assertTrue(playOnNewService(play).hasTrack());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        ServiceHost.settle(10_000);
        final AudioService last = playOnNewService(play);
        // After the refresh, a new service has no track at first again and only reaches playing
        // after waiting.
        assertFalse(last.hasTrack());
        run(last::isPlaying);
    }
}
