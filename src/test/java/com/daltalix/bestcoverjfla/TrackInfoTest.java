/*
 * Tests the "Track info" item of Audio513099's row context menu for six kinds of track. setUp
 * saves a six-track playlist and then opens the screen: a bundled asset, a remote file served by
 * LocalHttpServer, live streams whose status pages are well formed, garbled or absent, and one
 * whose server accepts connections but never replies. Each test goes through select, which builds
 * the row's menu and picks the item. info then waits for a second dialog and reads six fields from
 * it. The cancel test stops at the progress dialog instead, and tearDown closes the screen and
 * both servers.
 */
package com.daltalix.bestcoverjfla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** "Track info" from the screen's context menu, for each kind of track, and its faults. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TrackInfoTest {

    /**
     * Asset folder that holds track2.mp3, which the asset test opens directly.
     */
    private static final String FOLDER = "Audio513099/playlist_952098_612866_513099";
    /**
     * Positions into the arrays built in setUp, so they must follow the order of b.files, b.titles
     * and the rest.
     */
    private static final int ASSET = 0, REMOTE = 1, LIVE = 2, BAD = 3, MISSING = 4, SILENT = 5;
    /**
     * This order fixes the order of the lists info returns: title, artist, album, year, status
     * text, description.
     */
    private static final int[] FIELDS = {R.id.title_text, R.id.artist_text, R.id.album_text,
            R.id.year_text, R.id.shoutcast_text, R.id.description_text};

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer web;
    private ServerSocket silent;
    private ActivityController<Audio513099> controller;
    private Audio513099 screen;

    @Before
    public void setUp() throws Exception {
        ServiceHost.install(app);
        // The live test reads this body as listeners 12, status 1, peak 30, maximum 100, unique 9
        // and bitrate 128, followed by the song "Band - Song, live", whose own comma is kept. The
        // bad page puts words where numbers go.
        web = new LocalHttpServer()
                .serve("/live/7.html", 200, "text/html",
                        "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>")
                .serve("/bad/7.html", 200, "text/html", "<html><body>up,1,high,max,9,128,Song</body></html>");
        // Accepts connections but never answers: the fetch is still running when cancelled.
        silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final Playlist.Builder b = new Playlist.Builder(app);
        b.playlistId = Audio513099.class.getName();
        b.path = FOLDER;
        // "/none" is never served, which is the missing status page; the last entry points at the
        // silent socket.
        b.files = new String[]{"track2.mp3", web.url("/song.mp3"), web.url("/live/"), web.url("/bad"),
                web.url("/none"), "http://127.0.0.1:" + silent.getLocalPort()};
        b.titles = new String[]{"Tone", "Song", "Radio", "Bad", "Gone", "Mute"};
        b.descriptions = new String[]{"d0", "d1", "d2", "d3", "d4", "d5"};
        b.trackTypes = new String[]{"ASSET", "REMOTE_FILE", "LIVE_STREAM", "LIVE_STREAM", "LIVE_STREAM",
                "LIVE_STREAM"};
        // The playlist is saved before the activity is built, so the screen finds it when setup()
        // runs.
        new Playlist.PlaylistLoader(b.build()).save(app, "Audio513099_playlist.json");
        screen = (controller = Robolectric.buildActivity(Audio513099.class).setup()).get();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // More than SILENT children means all six rows are laid out. The h1000dp height allows
        // this, and select needs it because findViewHolderForAdapterPosition returns null for rows
        // not laid out.
        assertTrue(ServiceHost.runUntil(() -> list.getChildCount() > SILENT, 30_000));
    }

    @After
    public void tearDown() throws Exception {
        // The broadcast manager outlives a test: a screen left open would hear the next test.
        controller.pause().stop().destroy();
        web.close();
        silent.close();
    }

    /** Long-presses the row's menu into being and picks its "Track info" item: the progress shows. */
    private ProgressDialog select(int position) {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row view fills the menu the way a long press would.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem info = null;
        // Matches by title; if no item matches, info stays null and the assertion below fails.
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle())) {
                info = menu.getItem(i);
            }
        }
        // onContextItemSelected must report the item as handled.
        assertTrue(screen.onContextItemSelected(info));
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return (ProgressDialog) progress;
    }

    /** The texts dialog 2 shows, null for a hidden field. */
    private List<String> info(int position) {
        final ProgressDialog progress = select(position);
        // The info dialog is recognised as a showing dialog that is not the progress dialog.
        assertTrue(ServiceHost.runUntil(() -> ShadowDialog.getLatestDialog() != progress
                && ShadowDialog.getLatestDialog().isShowing(), 20_000));
        final List<String> texts = new ArrayList<>();
        for (int id : FIELDS) {
            final TextView view = ShadowDialog.getLatestDialog().findViewById(id);
            // Hidden fields become null, which is why the expected lists hold null for fields a
            // track type does not show.
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return texts;
    }

    @Test
    public void bundledTrackShowsTagsOfItsAsset() throws Exception {
        // Robolectric keys a descriptor source by the descriptor's text and offset; the offset alone
        // names the asset's stretch of the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final String key;
        try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/track2.mp3")) {
            // The app opens the same asset, so its descriptor starts at the same offset and maps
            // to this key.
            key = "asset@" + fd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertEquals(Arrays.asList("Tone", "Artist", "Album", "2001", null, "d0"), info(ASSET));
    }

    @Test
    public void liveStreamShowsServerInfo() {
        final String nl = System.lineSeparator();
        // The stream title and the song are joined with a blank line. The status lines come from
        // the numbers on the live page.
        assertEquals(Arrays.asList("Radio" + nl + nl + "Band - Song, live", null, null, null,
                String.join(nl, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                        "Maximum listeners: 100", "Bitrate: 128 kbps"), "d2"), info(LIVE));
    }

    @Test
    public void remoteFileShowsTagsByUriWithAlbumArtistForAMissingArtist() {
        final String uri = web.url("/song.mp3");
        // Only the album artist is set, under the URI string as key; the artist field is expected
        // to show "Group" anyway.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Group");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals(Arrays.asList("Song", "Group", "Record", "1999", null, "d1"), info(REMOTE));
    }

    @Test
    public void garbledOrMissingStatusPageShowsTitleAndDescriptionOnly() {
        assertEquals(Arrays.asList("Bad", null, null, null, null, "d3"), info(BAD));
        // The same info dialog, shown again in this screen, holds the second track's values.
        assertEquals(Arrays.asList("Gone", null, null, null, null, "d4"), info(MISSING));
    }

    @Test
    public void cancellingProgressCancelsTaskAndShowsNoInfo() throws Exception {
        final ProgressDialog progress = select(SILENT);
        // Read right after the pick, so this is the task the progress dialog belongs to.
        final AsyncTask<?, ?, ?> task = screen.metadataTask;
        // Cancelling the dialog, as the back key would, must cancel the task.
        progress.cancel();
        assertTrue(ServiceHost.runUntil(task::isCancelled, 20_000));
        // The fetch now fails (no server), which would open the info dialog were it not cancelled.
        silent.close();
        // The task must reach FINISHED before the check, or a late dialog could still appear after
        // it.
        assertTrue(ServiceHost.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 20_000));
        ServiceHost.settle(10_000);
        // No dialog opened after the progress, so the cancelled task showed no info.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }
}
