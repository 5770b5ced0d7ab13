package com.daltalix.bestcoverjfla;

import static com.daltalix.bestcoverjfla.AudioCacheService.EXTRA_FILENAME;
import static com.daltalix.bestcoverjfla.AudioCacheService.EXTRA_TO_PATH;
import static com.daltalix.bestcoverjfla.CacheItem.CacheState.CANCELLED;
import static com.daltalix.bestcoverjfla.CacheItem.CacheState.DOWNLOADED;
import static com.daltalix.bestcoverjfla.CacheItem.CacheState.DOWNLOADING;
import static com.daltalix.bestcoverjfla.CacheItem.CacheState.ERROR;
import static com.daltalix.bestcoverjfla.CacheItem.CacheState.PAUSED;
import static com.daltalix.bestcoverjfla.CacheItem.CacheState.QUEUED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioCacheService's jobs through its intents and bound calls, with downloads from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every result broadcast is this prefix plus a name, and got() compares the whole action, so a
     * name listed below without this prefix never matches.
     */
    private static final String SENT = "com.daltalix.bestcoverjfla.AudioCache.broadcast.";
    /**
     * 21 characters repeated 2,500 times make 52,500 bytes; the slow server in the cancel test
     * declares twice this, 105,000.
     */
    private static final byte[] AUDIO = "ID3 not really audio ".repeat(2_500).getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every result broadcast in arrival order; download() and some tests clear it so a later await
     * cannot find an earlier answer.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private LocalHttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // A real audio body, a page served under a .mp3 path, and a 404 with an empty body; the
        // error test expects the last two never to be cached.
        server = new LocalHttpServer().serve("/a.mp3", 200, "audio/mpeg", AUDIO)
                .serve("/page.mp3", 200, "text/html; charset=utf-8", "<html>sorry</html>")
                .serve("/gone.mp3", 404, "audio/mpeg", "");
        final IntentFilter filter = new IntentFilter();
        // An action left out here never reaches the list, and an await on it fails only after its
        // full 20 seconds.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(SENT + action);
        }
        // An intent that carries CATEGORY_DEFAULT only matches a filter that lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The tests call this instance directly and also reach it through started intents.
        service = ServiceHost.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The broadcast manager outlives the test: the service leaves it as Android would stop it.
        service.onDestroy();
        server.close();
    }

    /**
     * First matching broadcast, or null when none has come.
     */
    private Intent got(String action) {
        for (Intent intent : sent) {
            if ((SENT + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The action is the assertion message, so a timeout names the broadcast that never came.
     */
    private Intent await(String action) {
        assertTrue(action, ServiceHost.runUntil(() -> got(action) != null, 20_000));
        return got(action);
    }

    /**
     * Explicit intent, so it starts AudioCacheService whatever the action.
     */
    private Intent command(String action) {
        return new Intent("com.daltalix.bestcoverjfla.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /**
     * The same request code and intent each time give equal PendingIntents; plays() counts how
     * often the service sent it.
     */
    private PendingIntent play() {
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private long plays() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count();
    }

    /**
     * Clears the list, so the DOWNLOADED returned here cannot satisfy a later await.
     */
    private String download(String uri) {
        assertTrue(service.queueDownload(uri));
        final String path = await("DOWNLOADED").getStringExtra(EXTRA_TO_PATH);
        sent.clear();
        return path;
    }

    @Test
    public void screensDownloadAndPlayStoresTrackInCacheFolderThenPlaysItsRow() throws Exception {
        final String uri = server.url("/a.mp3");
        final Playlist.Builder b = new Playlist.Builder(app);
        b.playlistId = Audio513099.class.getName();
        b.files = new String[] {uri};
        b.titles = new String[] {"Song"};
        b.descriptions = new String[] {"d"};
        b.trackTypes = new String[] {"REMOTE_FILE"};
        // The screen loads its list from this file; a single row keeps the RecyclerView wait below
        // exact.
        new Playlist.PlaylistLoader(b.build()).save(app, "Audio513099_playlist.json");
        // Every source reports 5000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        final ActivityController<Audio513099> controller = Robolectric.buildActivity(Audio513099.class).setup();
        try {
            final Audio513099 screen = controller.get();
            final RecyclerView list = screen.findViewById(R.id.recycler);
            assertTrue(ServiceHost.runUntil(() -> list.getChildCount() == 1, 20_000));
            // Item 11 is handed to the screen directly, without opening the menu; true means the
            // screen handled it.
            assertTrue(screen.onContextItemSelected(new ContextMenuBuilder(screen).add(11, 0, 0, "")));
            // Queued at once by the service the screen binds, not by a started intent.
            assertEquals(QUEUED, service.getCacheItem(uri).state);
            final String path = await("DOWNLOADED").getStringExtra(EXTRA_TO_PATH);
            assertEquals(path, service.getCachePath(uri));
            // The cached file holds exactly the served bytes.
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
            assertEquals(DOWNLOADED, service.getCacheItem(uri).state);
            final AudioService player = ServiceHost.get(AudioService.class);
            assertTrue(ServiceHost.runUntil(player::isPlaying, 20_000));
            assertEquals("Song", player.getTitle());
        } finally {
            // Runs even when an assertion fails, so the activity does not outlive the test.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cachedTrackIsNotDownloadedAgain() {
        final String uri = server.url("/a.mp3");
        final String path = download(uri);
        assertTrue(service.download(uri, false, false, null));
        // A cache hit leaves ServiceHost nothing to drain.
        assertEquals(0, ServiceHost.drain());
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningAndWaitingDownloads() throws Exception {
        // Holds back the second half of the body, so the running download is still mid-transfer
        // when it is cancelled.
        final CountDownLatch release = new CountDownLatch(1);
        final HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 105,000 bytes are declared but only half are sent before the wait, so the client
            // cannot finish early.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                // Capped at 20 seconds, so the handler thread still ends if the test fails before
                // counting down.
                release.await(20, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        slow.start();
        try {
            final String running = "http://127.0.0.1:" + slow.getAddress().getPort() + "/running.mp3";
            // Both URLs reach the same "/" handler.
            final String waiting = running.replace("running", "waiting");
            service.queueDownload(running);
            service.queueDownload(waiting);
            // Downloads run one after another: the second stays QUEUED while the first transfers.
            assertTrue(ServiceHost.runUntil(() -> service.getCacheItem(running).state == DOWNLOADING, 20_000));
            assertEquals(QUEUED, service.getCacheItem(waiting).state);
            service.cancelDownload(running);
            service.cancelDownload(waiting);
            // Both cancels are handled before the rest of the body is released.
            ServiceHost.drain();
            release.countDown();
            assertTrue(ServiceHost.runUntil(() -> service.getCacheItem(running).state == CANCELLED
                    && service.getCacheItem(waiting).state == CANCELLED, 20_000));
            // Gives a late completion time to broadcast DOWNLOADED or leave a file behind.
            ServiceHost.settle(10_000);
            assertNull(got("DOWNLOADED"));
            assertFalse(new File(service.getCachePath(running)).exists());
            assertFalse(new File(service.getCachePath(waiting)).exists());
        } finally {
            // Counting down twice is harmless and frees the handler if an assertion failed first.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void deleteIntentRemovesCachedFile() {
        final String uri = server.url("/a.mp3");
        final String path = download(uri);
        app.startService(command("DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        assertEquals(path, await("DELETED").getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // A delete still running when the service ends reports as well.
        download(uri);
        assertTrue(service.deleteCached(uri));
        // Ends the service straight after the delete is accepted.
        service.onDestroy();
        assertEquals(path, await("DELETED").getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
    }

    @Test
    public void loadCacheReadsWhatSaveCacheWroteAndKeepsNewerItems() {
        service.setStatus("u0", PAUSED);
        service.changeFile("saved.dat");
        // The items already held survive the switch of file.
        ServiceHost.settle(10_000);
        assertEquals(PAUSED, service.getCacheItem("u0").state);
        service.setStatus("u1", QUEUED);
        app.startService(command("SAVE_CACHE"));
        assertEquals("saved.dat", await("SAVED").getStringExtra(EXTRA_FILENAME));
        service.setStatus("u1", ERROR);
        service.setStatus("u2", PAUSED);
        app.startService(command("LOAD_CACHE"));
        assertEquals("saved.dat", await("LOADED").getStringExtra(EXTRA_FILENAME));
        // A loaded entry replaces the one in memory under the same key, while u2, absent from the
        // file, is kept.
        assertEquals(QUEUED, service.getCacheItem("u1").state);
        assertEquals(PAUSED, service.getCacheItem("u2").state);
    }

    @Test
    public void preloadMergesOtherCacheFileAndDeletesIt() throws Exception {
        // A separate map written straight to pre.dat, never the service's active file.
        final AudioCacheMap other = new AudioCacheMap(null);
        other.setState("old", DOWNLOADED);
        other.write(app, "pre.dat");
        service.changeFile("active.dat");
        service.setStatus("mine", PAUSED);
        service.preloadCache("pre.dat");
        // LOADED names the preloaded file, not the active one.
        assertEquals("pre.dat", await("LOADED").getStringExtra(EXTRA_FILENAME));
        assertEquals(DOWNLOADED, service.getCacheItem("old").state);
        assertEquals(PAUSED, service.getCacheItem("mine").state);
        // The merged file is removed afterwards, and not necessarily before LOADED.
        assertTrue(ServiceHost.runUntil(() -> !app.getFileStreamPath("pre.dat").exists(), 20_000));
        service.preloadCache("pre.dat");
        // Preloading a file that is gone starts no work.
        assertEquals(0, ServiceHost.drain());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        final String uri = server.url("/a.mp3");
        service.changeFile("first.dat");
        service.download(uri, false, true, play());
        // The switch lands while the download for first.dat is still running.
        service.changeFile("second.dat");
        final String path = await("DOWNLOADED").getStringExtra(EXTRA_TO_PATH);
        assertEquals(1, plays());
        // The result goes to the file that was active when the download started, not to the
        // current one.
        assertFalse(service.containsItem(uri));
        // Lets the write of first.dat finish before it is read back.
        ServiceHost.settle(10_000);
        final AudioCacheMap first = AudioCacheMap.read(app, "first.dat");
        assertTrue(first.isCached(uri));
        assertEquals(DOWNLOADED, first.getState(uri));
        assertEquals(path, first.getPath(uri));
        assertTrue(new File(path).exists());
    }

    @Test
    public void downloadForAnotherCacheFileThatTheActiveOneHoldsPlaysOnce() throws Exception {
        final String uri = server.url("/a.mp3");
        final AudioCacheMap holds = new AudioCacheMap(null);
        holds.setState(uri, CANCELLED);
        holds.write(app, "holds.dat");
        service.changeFile("holds.dat");
        // The holds map must be active before the switch away, or the later switch back is a first
        // load.
        await("LOADED");
        service.changeFile("started.dat");
        service.download(uri, false, true, play());
        service.changeFile("holds.dat");
        ServiceHost.settle(10_000);
        assertEquals(DOWNLOADED, AudioCacheMap.read(app, "started.dat").getState(uri));
        assertEquals(DOWNLOADED, service.getCacheItem(uri).state);
        // Recorded in both maps, yet the play intent goes out once and DOWNLOADED is broadcast
        // once.
        assertEquals(1, plays());
        assertEquals(1, sent.stream().filter(i -> (SENT + "DOWNLOADED").equals(i.getAction())).count());
    }

    @Test
    public void htmlAnswerOrHttpErrorIsNotCached() {
        // Each case is a path and the text the ERROR message must contain.
        final String[][] cases = {{"/page.mp3", "text/html"}, {"/gone.mp3", "404"}};
        for (String[] c : cases) {
            final String uri = server.url(c[0]);
            // Clears the previous case's ERROR, which would otherwise satisfy this await.
            sent.clear();
            service.queueDownload(uri);
            assertTrue(await("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE).contains(c[1]));
            assertEquals(ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
    }

    @Test
    public void missingCacheFileIsAnError() {
        // A file that cannot be read gives ERROR and never LOADED.
        service.changeFile("missing.dat");
        await("ERROR");
        assertNull(got("LOADED"));
    }
}
