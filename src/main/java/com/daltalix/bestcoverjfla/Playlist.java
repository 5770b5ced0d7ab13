package com.daltalix.bestcoverjfla;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its play position and modes. The source arrays (files, titles,
 * descriptions, trackTypes) are kept beside the items, so a later expand can start from them.
 */
public class Playlist {

    public enum LoadMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; COMPLETED: the track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    // Shared by every playlist's shuffle(); made by prepare() when first needed.
    private static Random random;

    public String id, name, folder;
    public String[] files, titles, descriptions, trackTypes;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    // A permutation of the indexes, the play order in SHUFFLE mode; null until first needed.
    private int[] shuffled;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * @return true when an entry is a remote playlist (by type, or by a .m3u / .pls file), so the
     * list must go through the playlist manager
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Types and files are paired by index; the first playlist entry found ends the scan.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistEntry(typeOf(at(types, i)), files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Readies what shuffling shares, so comparing and reordering lists never races its creation.
     */
    static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    // -1 clears the position; other invalid indexes are ignored.
    void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentTrack(int index) {
        // -1 never counts as current, even while nothing is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves one track back in play order, wrapping to the last.
     *
     * @return true when there was a track to move to
     */
    boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // With no current track, stepping back from position 0 wraps to the last position in play
        // order.
        int position = (currentIndex < 0) ? 0 : positionOf(currentIndex);
        // Example with 5 tracks in index order: current 0 moves to index 4, current 3 to index 2.
        currentIndex = indexAt(position > 0 ? position - 1 : count - 1);
        return true;
    }

    /**
     * Moves on in play order. A manual move always wraps; a track that ended repeats with
     * ONE_TRACK, wraps with ALL_TRACKS and stops at the end with OFF.
     *
     * @return false when playback should stop (the index is left as it was)
     */
    boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // With nothing current, the first track in play order starts, whatever the reason or
        // repeat mode.
        if (currentIndex < 0) {
            currentIndex = indexAt(0);
            return true;
        }
        // ONE_TRACK keeps the index only for a track that ended; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example with 3 tracks at position 2: a COMPLETED track with OFF stops; with ALL_TRACKS,
        // or a MANUAL move, playback goes to position 0.
        int next = positionOf(currentIndex) + 1;
        if (next >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /**
     * Draws a new shuffled order. The current track goes first, so one pass from it reaches every
     * other track once before the end.
     */
    void shuffle() {
        prepare();
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher–Yates: each position i swaps with a random one from 0 to i, so every order is
        // equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The current track is swapped into first place rather than shifted, so the rest of the
        // draw is kept. This is skipped when no track is current.
        for (int i = 0; currentIndex >= 0 && i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
        // currentIndex is unchanged; only its position in play order moves.
        shuffled = order;
    }

    // The play order: the shuffled one in SHUFFLE mode, else the index order (null).
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A list whose size changed gets a new draw, so every index appears exactly once.
        if (shuffled == null || shuffled.length != items.size()) {
            shuffle();
        }
        return shuffled;
    }

    private int indexAt(int position) {
        int[] order = playOrder();
        // Example: with shuffled order {2,0,1}, position 0 is index 2; in index order a position
        // is the index itself.
        return (order == null) ? position : order[position];
    }

    private int positionOf(int index) {
        // Example: with order {2,0,1}, index 0 is at position 1.
        int[] order = playOrder();
        if (order != null) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compared without regard to case; a null uri matches nothing.
     */
    int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equalsIgnoreCase(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    // The item's uri is the key the cache uses.
    String getFileName(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    boolean matches(Playlist playlist) {
        // A null id matches nothing, not even another null id.
        return playlist != null && id != null && id.equals(playlist.id);
    }

    boolean hasSameItems(Playlist playlist) {
        // Compared position by position, so the same tracks in another order are different items.
        if (playlist == null || playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    // A copy on another track is not the same list: the screen then hands over the playing index.
    boolean sameAs(Playlist playlist) {
        return matches(playlist) && hasSameItems(playlist) && currentIndex == playlist.currentIndex;
    }

    // Reads and closes the stream.
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String at(String[] values, int index) {
        // A null or short array gives null instead of an index error.
        return (values != null && index < values.length) ? values[index] : null;
    }

    // The types array holds SourceType names, index by index with the files.
    private static AudioItem.SourceType typeOf(String typeName) {
        // Trimmed, as resource strings may carry spaces. An unknown name throws
        // IllegalArgumentException, which load turns into an IOException.
        return AudioItem.SourceType.valueOf(typeName.trim());
    }

    private static boolean hasPlaylistExtension(String file) {
        // Case and surrounding spaces are ignored, so " Stream.M3U " counts as a playlist.
        String lower = (file != null) ? file.trim().toLowerCase(Locale.US) : "";
        return lower.endsWith(".m3u") || lower.endsWith(".pls");
    }

    private static boolean isPlaylistEntry(AudioItem.SourceType type, String file) {
        return type.isPlaylist() || hasPlaylistExtension(file);
    }

    /**
     * Makes a playlist: straight from the four resource arrays (Builder(Context), withResources),
     * or by expanding entries (Builder(id, name), addTracks): each remote playlist entry is fetched
     * and replaced by the tracks it lists.
     */
    static class Builder {
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String[] files, titles, descriptions, trackTypes;

        private final String name;
        private final boolean expanding;
        private PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        Builder(Context context) {
            // The screen's class name is the id, unless the screen sets another.
            playlistId = context.getClass().getName();
            name = null;
            expanding = false;
        }

        Builder(String id, String name) {
            playlistId = id;
            this.name = name;
            expanding = true;
        }

        Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            trackTypes = resources.getStringArray(typesRes);
            return this;
        }

        /**
         * Appends entries to the ones the builder already holds (the manager sets the original
         * playlist's source arrays first).
         */
        Builder addTracks(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTypes) {
            files = append(files, newFiles);
            titles = append(titles, newTitles);
            descriptions = append(descriptions, newDescriptions);
            trackTypes = append(trackTypes, newTypes);
            return this;
        }

        /**
         * A null side yields the other array itself, not a copy, and both null gives null.
         * Example: 2 held and 3 added give 5, with the held ones first.
         */
        private static String[] append(String[] held, String[] added) {
            if (held == null || added == null) {
                return (held == null) ? added : held;
            }
            String[] all = Arrays.copyOf(held, held.length + added.length);
            System.arraycopy(added, 0, all, held.length, added.length);
            return all;
        }

        /**
         * @return the playlist, or null when cancelled (checked between entries)
         */
        Playlist build() {
            // Fails only when cancelled before starting; a later cancel is caught between entries
            // or at the move to DONE.
            if (!moveTo(PlaylistLoader.LoadState.RUNNING)) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            // No files give an empty playlist, not null.
            int count = (files != null) ? files.length : 0;
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    return null;
                }
                String file = files[i];
                // Missing titles and descriptions become "", so items built here never hold null
                // text.
                String title = (at(titles, i) != null) ? at(titles, i) : "";
                String description = (at(descriptions, i) != null) ? at(descriptions, i) : "";
                AudioItem.SourceType type = typeOf(at(trackTypes, i));
                List<AudioItem> listed = null;
                // Only an expanding builder fetches, and only for remote playlist entries; local
                // entries stay single items.
                if (expanding && AudioItem.isRemote(file) && isPlaylistEntry(type, file)) {
                    try {
                        listed = fetchTracks(file.trim(), title, description, type.isLive());
                    } catch (IOException e) {
                        // The entry stays as it is; the rest of the list still expands.
                        e.printStackTrace();
                    }
                }
                // An entry whose playlist failed or listed nothing is kept as one item, so the
                // list never loses it.
                if (listed != null && !listed.isEmpty()) {
                    items.addAll(listed);
                } else {
                    items.add(new AudioItem(file, title, description, type));
                }
            }
            Playlist playlist = new Playlist(items);
            playlist.id = playlistId;
            playlist.name = name;
            playlist.folder = (path != null) ? path : "";
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The unexpanded source arrays are kept, so a later expand starts from the entries,
            // not from the fetched tracks.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // A cancel that comes during the last entry still drops the result.
            return moveTo(PlaylistLoader.LoadState.DONE) ? playlist : null;
        }

        // A cancel is final: the worker never moves the state on from CANCELLED.
        private synchronized boolean moveTo(PlaylistLoader.LoadState next) {
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        synchronized boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        synchronized boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        synchronized boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        /**
         * Fetches an M3U or PLS playlist and lists its tracks; they keep the entry's liveness and
         * description, and take its title where the playlist gives none.
         */
        private List<AudioItem> fetchTracks(String address, String title, String description, boolean live)
                throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            String text;
            URL base;
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                // readText closes the stream, so the connection can be disconnected straight
                // after.
                text = readText(connection.getInputStream());
                // Relative entries are resolved against where the playlist really came from.
                base = connection.getURL();
            } finally {
                connection.disconnect();
            }
            // The BOM is removed so the first line can still equal "[playlist]"; CRLF, CR and LF
            // endings all split lines.
            String[] lines = text.replace("\uFEFF", "").split("\r\n|\r|\n");
            boolean pls = false;
            // Only the first non-blank line decides the format: PLS when it is [playlist], M3U
            // otherwise.
            for (String line : lines) {
                if (line.trim().length() > 0) {
                    pls = line.trim().equalsIgnoreCase("[playlist]");
                    break;
                }
            }
            // Every listed track takes the entry's liveness; a non-live entry's tracks become
            // REMOTE_FILE.
            AudioItem.SourceType source = live ? AudioItem.SourceType.LIVE_STREAM : AudioItem.SourceType.REMOTE_FILE;
            List<AudioItem> tracks = new ArrayList<>();
            if (pls) {
                // Keyed by entry number, so tracks come out in numeric order (File2 before File10)
                // whatever the line order. A repeated number keeps its last line.
                TreeMap<Integer, String> plsFiles = new TreeMap<>();
                TreeMap<Integer, String> plsTitles = new TreeMap<>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // Keys are lower-cased, so File1 and FILE1 are alike; a line without '=', or
                    // one starting with it, gets no key and is skipped.
                    String key = (equals > 0) ? line.substring(0, equals).trim().toLowerCase(Locale.US) : "";
                    try {
                        if (key.startsWith("file")) {
                            // The rest of the key is the number: "file12" gives 12. A bare "file"
                            // fails to parse and is skipped.
                            plsFiles.put(Integer.parseInt(key.substring(4)), line.substring(equals + 1).trim());
                        } else if (key.startsWith("title")) {
                            plsTitles.put(Integer.parseInt(key.substring(5)), line.substring(equals + 1).trim());
                        }
                    } catch (NumberFormatException e) {
                        // not a numbered entry (NumberOfEntries, Version)
                    }
                }
                for (Integer number : plsFiles.keySet()) {
                    // A title with no matching file is dropped; a file with no title takes the
                    // entry's title.
                    addTrack(tracks, base, plsFiles.get(number), plsTitles.get(number), title, description, source);
                }
            } else {
                String extinfTitle = null;
                for (String line : lines) {
                    line = line.trim();
                    // A #EXTINF line titles only the next track: "#EXTINF:-1,Morning Show" gives
                    // "Morning Show". The title is cleared after that track.
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        int comma = line.indexOf(',');
                        extinfTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        addTrack(tracks, base, line, extinfTitle, title, description, source);
                        extinfTitle = null;
                    }
                }
            }
            return tracks;
        }

        private static void addTrack(List<AudioItem> tracks, URL base, String entry, String entryTitle,
                                     String title, String description, AudioItem.SourceType source)
                throws MalformedURLException {
            if (entry.length() == 0) {
                return;
            }
            String uri = new URL(base, entry).toString();
            tracks.add(new AudioItem(uri, TextUtils.isEmpty(entryTitle) ? title : entryTitle, description, source));
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files and reads it back, with the time it was
     * saved so the managers can tell a stale file.
     */
    static class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // Volatile: the managers cancel by writing it from the main thread while the worker loads.
        public volatile LoadState state = LoadState.PENDING;
        public long savedTimeMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist
         */
        void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts reads nothing.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                String content = readText(context.openFileInput(fileName));
                // Checked again after the read, so a cancel during it skips parsing and the
                // playlist keeps its earlier value.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(content);
                // items, loadMode and savedTimeMillis are required; the other keys have defaults,
                // so a file without them still loads.
                JSONArray jsonItems = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    String uri = jsonItem.getString("uri");
                    AudioItem item = new AudioItem(uri, text(jsonItem, "title"), text(jsonItem, "description"),
                            typeOf(jsonItem.getString("source")));
                    item.artist = text(jsonItem, "artist");
                    item.album = text(jsonItem, "album");
                    item.year = text(jsonItem, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = text(json, "id");
                loaded.name = text(json, "name");
                loaded.folder = json.optString("folder", "");
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                // An index out of range for the loaded items is ignored and leaves -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                loaded.files = strings(json, "files");
                loaded.titles = strings(json, "titles");
                loaded.descriptions = strings(json, "descriptions");
                loaded.trackTypes = strings(json, "trackTypes");
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel that came in meanwhile is kept, so the manager still reports it.
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                // The time is taken before writing but stored on the loader only after the write
                // succeeded.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedTimeMillis", now);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                putStrings(json, "files", playlist.files);
                putStrings(json, "titles", playlist.titles);
                putStrings(json, "descriptions", playlist.descriptions);
                putStrings(json, "trackTypes", playlist.trackTypes);
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItem.put("source", item.source.name());
                    jsonItems.put(jsonItem);
                }
                json.put("items", jsonItems);
                // MODE_PRIVATE replaces any earlier file of this name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                savedTimeMillis = now;
                // A cancel that came in during the save is kept, as in load.
                if (state != LoadState.CANCELLED) {
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        // JSON drops null values, so an absent key reads back as null.
        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String[] strings(JSONObject json, String key) throws JSONException {
            JSONArray array = json.optJSONArray(key);
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                // Nulls saved as JSONObject.NULL come back as null, keeping indexes aligned with
                // the other arrays.
                values[i] = array.isNull(i) ? null : array.getString(i);
            }
            return values;
        }

        private static void putStrings(JSONObject json, String key, String[] values) throws JSONException {
            // A null array writes no key, and strings then reads it back as null.
            if (values != null) {
                JSONArray array = new JSONArray();
                for (String value : values) {
                    array.put((value != null) ? value : JSONObject.NULL);
                }
                json.put(key, array);
            }
        }
    }
}
