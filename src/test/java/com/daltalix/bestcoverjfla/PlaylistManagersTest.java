/*
 * Tests three playlist manager services through one routine, jobs(), which sends each manager
 * SAVE, LOAD, EXPAND and CANCEL intents and waits for the local broadcasts it answers with.
 * ServiceHost hands each started intent to the service and keeps the main looper running until
 * job() finds the awaited broadcast in heard, which the receiver fills and job() clears before
 * each new start. A LocalHttpServer serves an M3U and a PLS playlist, so expanding fetches over
 * real HTTP. A bare ServerSocket accepts a connection but sends nothing back, which holds a fetch
 * open so that CANCEL arrives in the middle of an expand. Each test passes its manager's class,
 * action prefix and static accessors, because the managers name them differently.
 */
package com.daltalix.bestcoverjfla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each playlist manager's jobs through its own intents, hosted by ServiceHost. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Every extra key the test reads or writes is this prefix plus a name such as FILENAME or
     * STATUS, for all three managers alike.
     */
    private static final String X = "com.daltalix.bestcoverjfla.PlaylistManager.extra.";
    /**
     * The folder the source playlist is built with; the checks after LOAD and after EXPAND require
     * it to survive both.
     */
    private static final String FOLDER = "Audio513099/playlist_952098_612866_513099";

    /**
     * Broadcasts in arrival order. find() returns the first match, so job() clears the list before
     * each start; otherwise a broadcast left from an earlier job with the same name would end the
     * wait at once.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private Application app;
    private LocalHttpServer server;
    /**
     * Set by jobs() before anything else runs; source(), intent() and find() all read these two
     * fields.
     */
    private Class<? extends Service> manager;
    private String prefix;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a.m3u yields one.mp3 titled One by its EXTINF line, then, past the blank line, two.mp3
        // with no title. b.pls yields live titled Radio and other with no title. The expected URIs
        // show relative entries resolved against this server.
        server = new LocalHttpServer()
                .serve("/a.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:12,One\none.mp3\n\ntwo.mp3\n")
                .serve("/b.pls", 200, "audio/x-scpls", "[playlist]\nFile1=live\nTitle1=Radio\nFile2=other\nNumberOfEntries=2\n");
    }

    @After
    public void tearDown() {
        // Unregistering keeps this receiver from hearing a later test's broadcasts; closing the
        // server stops it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    @Test
    public void audio513099Manager() throws Exception {
        jobs(Audio513099_PlaylistManager.class, Audio513099_PlaylistManager.getActionPrefix(),
                Audio513099_PlaylistManager::setCurrentPlaylist, Audio513099_PlaylistManager::getCurrentPlaylist,
                Audio513099_PlaylistManager::getStatus);
    }

    @Test
    public void audio513078Manager() throws Exception {
        jobs(Audio513078_PlaylistManager.class, Audio513078_PlaylistManager.getActionPrefix(),
                Audio513078_PlaylistManager::setCurrentPlaylist, Audio513078_PlaylistManager::getCurrentPlaylist,
                Audio513078_PlaylistManager::getStatus);
    }

    @Test
    public void audio513085Manager() throws Exception {
        // This manager offers the same jobs under other accessor names, which is why jobs() takes
        // them as functions.
        jobs(Audio513085_PlaylistManager.class, Audio513085_PlaylistManager.getActionPrefix(),
                Audio513085_PlaylistManager::setLastPlaylist, Audio513085_PlaylistManager::getLastPlaylist,
                Audio513085_PlaylistManager::readStatus);
    }

    private void jobs(Class<? extends Service> cls, String actionPrefix, Consumer<Playlist> setter,
                      Supplier<Playlist> current, Function<ContextWrapper, PlaylistManagerStatus> status) throws Exception {
        manager = cls;
        prefix = actionPrefix;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The five broadcasts a manager may answer with; each action is prefix + "broadcast." +
        // name.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Built only after manager is set, because source() uses the manager's class name as the
        // playlist id.
        Playlist source = source(server.url("/a.m3u"), server.url("/b.pls"));

        // SAVE, then LOAD of the saved file.
        setter.accept(source);
        // SAVE writes the current playlist to s.json. LOAD reads it back and reports the id that
        // source() set, the class name.
        job(intent("SAVE", "s.json"), "PLAYLIST_SAVED");
        assertEquals(cls.getName(), job(intent("LOAD", "s.json"), "PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistManagerStatus.FRESH, status.apply(app));
        // The loaded playlist is a new object, yet sameAs() finds it equal in content to the one
        // saved.
        assertNotSame(source, current.get());
        assertTrue(current.get().sameAs(source));
        assertEquals(FOLDER, current.get().folder);

        // LOAD of a stale file, a missing one and one that cannot be read.
        long saved = System.currentTimeMillis();
        // Waits until at least 3 ms have passed, with the app still running, so s.json is older
        // than the 1 ms MAX_AGE below and loads as STALE.
        ServiceHost.runUntil(() -> System.currentTimeMillis() > saved + 2, 1000);
        assertEquals("STALE", notLoaded(intent("LOAD", "s.json").putExtra(X + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("NOT_FOUND", notLoaded(intent("LOAD", "none.json")));
        // Truncated JSON in a file that exists, so this LOAD fails as ERROR_LOADING rather than
        // NOT_FOUND.
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\":".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", notLoaded(intent("LOAD", "bad.json")));

        // EXPAND: the M3U and PLS entries become tracks, the app's own entries follow as they are.
        setter.accept(source);
        // With SAVE_AFTER_EXPANDING the job ends in PLAYLIST_SAVED. Since heard was cleared at the
        // start, PLAYLIST_EXPANDED found there belongs to this same job.
        job(expand(), "PLAYLIST_SAVED");
        assertNotNull(find("PLAYLIST_EXPANDED"));
        Playlist expanded = current.get();
        assertEquals(FOLDER, expanded.folder);
        List<String> uris = new ArrayList<>(Arrays.asList(server.url("/one.mp3"), server.url("/two.mp3"),
                server.url("/live"), server.url("/other")));
        // The app's track entries named by the RES_ID extras follow the four fetched tracks, in
        // resource order.
        uris.addAll(Arrays.asList(app.getResources().getStringArray(R.array.Audio513099_track_files)));
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < expanded.size(); i++) {
            assertEquals(uris.get(i), expanded.getItem(i).uri);
            // Titles and sources are collected only for the four fetched entries; the resource
            // entries are checked by URI alone.
            seen.append(i < 4 ? expanded.getItem(i).title + " " + expanded.getItem(i).source + ", " : "");
        }
        assertEquals(uris.size(), expanded.size());
        // one.mp3 keeps its EXTINF title One, while untitled two.mp3 takes its source entry's
        // title Mix. Likewise live keeps Radio and other takes Stream. M3U entries come out as
        // REMOTE_FILE and PLS entries as LIVE_STREAM.
        assertEquals("One REMOTE_FILE, Mix REMOTE_FILE, Radio LIVE_STREAM, Stream LIVE_STREAM, ", seen.toString());

        // CANCEL while an entry is being fetched: nothing is published, the list handed over stays.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A bounded accept makes the test fail instead of hanging if the manager never
            // connects.
            slow.setSoTimeout(10_000);
            // The first entry points at the silent socket, so expanding stalls on it before it
            // reaches a.m3u.
            expanded = source("http://" + slow.getInetAddress().getHostAddress() + ":" + slow.getLocalPort() + "/x.m3u",
                    server.url("/a.m3u"));
            setter.accept(expanded);
            // Cleared by hand because this start does not go through job().
            heard.clear();
            app.startService(expand());
            ServiceHost.drain();
            // accept() returns once the manager's fetch has connected. CANCEL is handed over while
            // that connection is still open, before try-with-resources closes it.
            try (Socket fetching = slow.accept()) {
                app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
                ServiceHost.drain();
            }
        }
        // A null intent waits without starting anything. The cancelled expand answers with ERROR
        // carrying CANCELLED_EXPANDING.
        assertEquals("CANCELLED_EXPANDING", job(null, "ERROR").getStringExtra(X + "STATUS"));
        // The very object handed over is still current: no partial result replaced it.
        assertSame(expanded, current.get());
    }

    // A playlist of two remote playlist entries in the app's folder, as the screen hands it over.
    private Playlist source(String m3u, String pls) {
        // The four arrays are parallel, so entry i takes files[i], titles[i], descriptions[i] and
        // trackTypes[i].
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = FOLDER;
        builder.playlistId = manager.getName();
        builder.files = new String[]{m3u, pls};
        builder.titles = new String[]{"Mix", "Stream"};
        builder.descriptions = new String[]{"m", "s"};
        builder.trackTypes = new String[]{"FILE_PLAYLIST", "STREAM_PLAYLIST"};
        return builder.build();
    }

    private Intent intent(String action, String file) {
        // An explicit intent naming the manager class, which ServiceHost needs in order to find
        // the service.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(X + "FILENAME", file);
    }

    private Intent expand() {
        // Each of the four RES_ID extras names one of the app's Audio513099 track arrays, whose
        // entries expanding appends.
        return intent("EXPAND", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio513099_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio513099_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio513099_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio513099_track_types);
    }

    private String notLoaded(Intent load) {
        return job(load, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS");
    }

    // Starts a job (none: one already started) and runs the app until the manager broadcasts awaited.
    private Intent job(Intent intent, String awaited) {
        if (intent != null) {
            heard.clear();
            app.startService(intent);
        }
        // The awaited name doubles as the failure message if 20 s pass without that broadcast.
        assertTrue(awaited, ServiceHost.runUntil(() -> find(awaited) != null, 20_000));
        return find(awaited);
    }

    private Intent find(String broadcast) {
        for (Intent intent : heard) {
            // Matches the full action, so the same name under another manager's prefix does not
            // count.
            if (intent.getAction().equals(prefix + "broadcast." + broadcast)) {
                return intent;
            }
        }
        return null;
    }
}
