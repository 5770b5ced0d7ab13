/*
 * Drives the Audio513099 screen under Robolectric, with a fake media player that reports every
 * source as 180 000 ms long. Assertions cover the screen's views, options menu, toasts and share
 * intents, the AudioService that ServiceHost hands out, and the playlist manager's status. open()
 * waits until the list shows its five rows, and each click or menu helper settles ServiceHost
 * afterwards, so assertions see the state after the service has answered. Several tests close and
 * reopen the screen mid-test to check what lasts: the saved playlist file, the shuffle and repeat
 * modes, and the playing track.
 */
package com.daltalix.bestcoverjfla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.daltalix.bestcoverjfla.AudioService.PlaybackState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The screen Audio513099 driven as the app joins it: real manager and AudioService through ServiceHost. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class Audio513099Test {

    private ActivityController<Audio513099> ctl;
    private Audio513099 a;

    @Before
    public void setUp() {
        // Every source lasts 180 s, so idle(181_000) in the last test runs just past the end of
        // one track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
    }

    private void open() {
        ctl = Robolectric.buildActivity(Audio513099.class).setup();
        a = ctl.get();
        // Five rows is the full playlist. Tests index rows 0 to 4, and row 3 is the live radio
        // item.
        assertTrue(ServiceHost.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5, 30_000));
        ServiceHost.settle(10_000);
    }

    // The broadcast manager outlives a test: a screen left open would still hear the next test's broadcasts.
    @After
    public void close() {
        // Nulling ctl makes a repeated close a no-op, for example when a test has already closed
        // the screen and not reopened it.
        if (ctl != null) {
            ctl.pause().stop().destroy();
            ctl = null;
            ServiceHost.settle(10_000);
        }
    }

    private AudioService svc() {
        return ServiceHost.get(AudioService.class);
    }

    private RecyclerView list() {
        return a.findViewById(R.id.recycler);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this relies
     * on the row being on screen.
     */
    private View row(int i) {
        return list().findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * row_state is the marker of the playing row: VISIBLE on that row, GONE on the others.
     */
    private int mark(int i) {
        return row(i).findViewById(R.id.row_state).getVisibility();
    }

    private String text(int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    private void click(int id) {
        click(a.findViewById(id));
    }

    private void click(View v) {
        v.performClick();
        ServiceHost.settle(10_000);
    }

    private Menu menu() {
        return shadowOf(a).getOptionsMenu();
    }

    private void menu(int id) {
        menu().performIdentifierAction(id, 0);
        ServiceHost.settle(10_000);
    }

    /** Taps refresh; true when the spinner showed, which must be gone once the list is back. */
    private boolean refresh() {
        // The item is taken before the tap so that its action view (the spinner) can be read
        // straight after it.
        MenuItem item = menu().findItem(R.id.refresh);
        menu().performIdentifierAction(R.id.refresh, 0);
        boolean spun = item.isActionViewExpanded();
        assertTrue(ServiceHost.runUntil(() -> !item.isActionViewExpanded(), 30_000));
        ServiceHost.settle(10_000);
        return spun;
    }

    /**
     * This advances the main looper's clock and runs what falls due, such as the paused time's
     * blinking or a track's end.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void await(PlaybackState s) {
        assertTrue(ServiceHost.runUntil(() -> svc().getPlaybackState() == s, 20_000));
        ServiceHost.settle(10_000);
    }

    private void play(int i, String title) {
        click(row(i));
        await(PlaybackState.Playing);
        assertEquals(title, text(R.id.track_title));
    }

    private String shared() {
        // Each call takes the next started activity, so consecutive shares are read in the order
        // they were sent.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Rewrites the saved playlist file while the screen is closed. */
    private void editSaved(String from, String to) throws IOException {
        // The activity is only used for its files directory here; it still works after close().
        // The pattern in from is a regex, which is why callers can pass \d+.
        Path file = a.getFileStreamPath("Audio513099_playlist.json").toPath();
        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Files.write(file, json.replaceAll(from, to).getBytes(StandardCharsets.UTF_8));
    }

    private void otherListInService() {
        // A one-track playlist with id "other" is put into the service, so the service holds a
        // list that is not the screen's.
        Playlist.Builder b = new Playlist.Builder(a);
        b.playlistId = "other";
        b.files = new String[]{"x.ogg"};
        b.trackTypes = new String[]{"ASSET"};
        svc().setPlaylist(b.build());
    }

    @Test
    public void opensListingTracksExpandedFirstThenLoadedFromTheSavedFileUnlessStale() throws IOException {
        // The first open expands the playlist and saves it, which leaves the status at SAVED.
        open();
        assertEquals("First Tone", text(row(0), R.id.row_title));
        assertEquals("A live internet radio stream", text(row(3), R.id.row_description));
        assertEquals(PlaylistManagerStatus.SAVED, Audio513099_PlaylistManager.getStatus(a));
        close();
        editSaved("\"First Tone\"", "\"Saved Tone\"");
        // Reopening after the title was edited shows "Saved Tone", so this open read the saved
        // file rather than expanding again.
        open();
        assertEquals("Saved Tone", text(row(0), R.id.row_title));
        close();
        // A savedTimeMillis of 1 makes the save look old, so the next open expands again and shows
        // the original title.
        editSaved("\"savedTimeMillis\":\\d+", "\"savedTimeMillis\":1");
        open();
        assertEquals("First Tone", text(row(0), R.id.row_title));
    }

    @Test
    public void playPauseAndMenuStop() {
        open();
        click(R.id.play);
        await(PlaybackState.Playing);
        assertEquals("First Tone", text(R.id.track_title));
        click(R.id.pause);
        await(PlaybackState.Paused);
        assertEquals(View.VISIBLE, shown(R.id.play));
        // While paused the current time blinks, so its visibility must differ 500 ms later.
        int blink = shown(R.id.time_current);
        idle(500);
        assertNotEquals(blink, shown(R.id.time_current));
        // Stop clears everything: there is no track, the position is -1, the title is empty and
        // the time reads 0:00.
        menu(R.id.stop);
        await(PlaybackState.Stopped);
        assertEquals(View.GONE, shown(R.id.pause));
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(svc().hasTrack());
        assertEquals(-1, svc().getPosition());
    }

    @Test
    public void prevAndNextMoveTheSelectionWhileTheServiceHoldsAnotherList() {
        open();
        otherListInService();
        Playlist other = svc().getPlaylist();
        // While the service holds the other list, these taps only move the screen's selection. The
        // first next selects row 0, two more reach row 2, and prev brings it back to row 1. Play
        // then plays that row, Second Tone.
        for (int id : new int[]{R.id.next, R.id.next, R.id.next, R.id.prev}) {
            click(id);
        }
        assertEquals(PlaybackState.Stopped, svc().getPlaybackState());
        assertSame(other, svc().getPlaylist());
        click(R.id.play);
        await(PlaybackState.Playing);
        assertEquals("Second Tone", svc().getTitle());
    }

    @Test
    public void shuffleAndRepeatCycleAndKeepTheirModesAcrossARestart() {
        open();
        // Two taps on shuffle turn it on and then off. Three taps on repeat go from one song, to
        // all songs, to off.
        String[] toasts = {"Shuffle is on", "Shuffle is off", "Repeating the current song", "Repeating all songs", "Repeat is off"};
        for (int i = 0; i < toasts.length; i++) {
            click(i < 2 ? R.id.indicator_shuffle : R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        close();
        // After the reopen, both the menu checks and the service's modes still match the choices
        // made before closing.
        open();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, svc().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, svc().getRepeatMode());
    }

    @Test
    public void shareSendsListeningToThePlayingTrackOrTheSelectionOrTheAppName() {
        open();
        otherListInService();
        // With the other list in the service and no selection, the text falls back to the app's
        // name.
        menu(R.id.share);
        assertEquals("Listening to Best Cover", shared());
        click(R.id.next);
        menu(R.id.share);
        assertEquals("Listening to First Tone", shared());
        play(1, "Second Tone");
        menu(R.id.share);
        assertEquals("Listening to Second Tone", shared());
        row(3).performLongClick();
        ListAdapter items = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter();
        MenuItem share = null;
        // The loop keeps the last context-menu item whose group id is 4, and that item is the one
        // selected.
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            share = item.getGroupId() == 4 ? item : share;
        }
        assertTrue(a.onContextItemSelected(share));
        // For the live row, the shared text adds the stream's address after its title.
        assertEquals("Listening to Live Radio http://stream.example.com:8000/live", shared());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() {
        open();
        Playlist before = Audio513099_PlaylistManager.getCurrentPlaylist();
        assertTrue(refresh());
        // A new Playlist object shows the list was expanded again, not served from the old one.
        assertNotSame(before, Audio513099_PlaylistManager.getCurrentPlaylist());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(PlaylistManagerStatus.SAVED, Audio513099_PlaylistManager.getStatus(a));
    }

    @Test
    public void reloadedOrExpandedListKeepsThePlayingTrack() {
        open();
        play(0, "First Tone");
        close();
        // The track ends while the screen is closed: the service goes on to the next.
        idle(181_000);
        open();
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, mark(1));
        refresh();
        assertEquals(View.VISIBLE, mark(1));
        // Next goes from row 1 to row 2, which shows the kept track is still the current index
        // after the refresh.
        click(R.id.next);
        await(PlaybackState.Playing);
        assertEquals("Sample Song", svc().getTitle());
    }
}
