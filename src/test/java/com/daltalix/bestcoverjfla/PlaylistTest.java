/*
 * Tests Playlist on its own: how advance and previous behave at both ends under each repeat mode,
 * that a shuffled order plays every track once, and that expanding keeps entries it cannot fetch
 * or parse. tracks() builds an in-memory list of ASSET entries, so the first two tests need no
 * network or files. The last test fetches over a LocalHttpServer.
 */
package com.daltalix.bestcoverjfla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Playlist that playback and expanding rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Track i is "track" + i + ".ogg" of type ASSET, so a list of count tracks has indexes 0 to
     * count - 1.
     */
    private static Playlist tracks(int count, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.files = new String[count];
        builder.trackTypes = new String[count];
        for (int i = 0; i < count; i++) {
            builder.files[i] = "track" + i + ".ogg";
            builder.trackTypes[i] = "ASSET";
        }
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.build();
    }

    @Test
    public void advanceAndPreviousAtTheEnds() {
        // Every repeat mode goes through the same steps, and its name is the message of each
        // assertion that depends on it.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist list = tracks(3, mode, Playlist.ShuffleMode.SEQUENTIAL);
            list.setCurrentIndex(0);
            // From index 0 every mode reports success; ONE_TRACK stays on 0, while OFF and
            // ALL_TRACKS move to 1.
            assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ONE_TRACK ? 0 : 1, list.getCurrentIndex());
            list.setCurrentIndex(2);
            // At the last index OFF returns false and stays on 2, ALL_TRACKS wraps to 0, and
            // ONE_TRACK returns true but stays on 2.
            assertEquals(mode.name(), mode != Playlist.RepeatMode.OFF, list.advance(Playlist.AdvanceReason.COMPLETED));
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 2, list.getCurrentIndex());
            list.setCurrentIndex(2);
            // A MANUAL advance from the last track wraps to 0 in every mode, and previous() from 0
            // wraps back to 2.
            assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(mode.name(), 0, list.getCurrentIndex());
            assertTrue(list.previous());
            assertEquals(mode.name(), 2, list.getCurrentIndex());
        }
    }

    @Test
    public void shuffledOrderVisitsEveryTrackOnce() {
        // With repeat OFF, advance returns false after the last track of the shuffled order, which
        // ends the loop below.
        Playlist list = tracks(8, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        for (int round = 0; round < 10; round++) {
            // Each round shuffles from a different start (0 to 7, then 0 and 1 again). A repeated
            // index makes add() return false, and 8 distinct indexes, the start included, means
            // every track was played.
            list.setCurrentIndex(round % 8);
            list.shuffle();
            Set<Integer> played = new HashSet<>();
            played.add(list.getCurrentIndex());
            while (list.advance(Playlist.AdvanceReason.COMPLETED)) {
                assertTrue(played.add(list.getCurrentIndex()));
            }
            assertEquals(8, played.size());
        }
    }

    @Test
    public void unreachableOrUnparsableEntryKeptAsItIs() throws Exception {
        // Only /empty.m3u exists, and it holds just its header. No context is created for
        // /missing.pls, so the server answers that path with 404.
        try (LocalHttpServer server = new LocalHttpServer().serve("/empty.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n")) {
            String[] files = {server.url("/missing.pls"), server.url("/empty.m3u")};
            String[] types = {"STREAM_PLAYLIST", "FILE_PLAYLIST"};
            Playlist.Builder builder = new Playlist.Builder("id", "name")
                    .addTracks(files, new String[]{"A", "B"}, new String[]{"a", "b"}, types);
            Playlist list = builder.build();
            // build() returns only after the fetching started by addTracks has finished, and
            // nothing was cancelled.
            assertFalse(builder.isRunning() || builder.isCancelled());
            assertEquals(2, list.size());
            for (int i = 0; i < 2; i++) {
                // Both entries stay as single items with their original URI, type and, as checked
                // below, title.
                assertEquals(files[i], list.getItem(i).uri);
                assertEquals(types[i], list.getItem(i).source.name());
            }
            assertEquals("B", list.getItem(1).title);
        }
    }
}
