package com.daltalix.bestcoverjfla;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cached tracks of one cache file, keyed by uri. The service, the cache services' worker
 * threads and CacheSyncTask all use a map, so every access locks it; listeners are called after
 * the lock is released.
 */
public class AudioCacheMap {

    /** Told when the map itself deletes a cached file. */
    public interface MapListener {
        void onFileDeleted(String uri, String path, boolean result);
    }

    /** One shared empty map; the service never attaches listeners to it. */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    // App-specific folder on external storage: it needs no storage permission from API 19 on.
    private static final String FOLDER = "Android/data/com.daltalix.bestcoverjfla/cache/audio";

    /**
     * Volatile rather than locked: each use reads it once into a local, so another thread can swap
     * it without taking the map's lock.
     */
    public volatile MapListener mapListener;
    public volatile BackgroundWork.StatusListener statusListener;
    /**
     * Guarded by this map's lock. read() fills a new map before any other thread can see it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** Sets the state and always tells statusListener, even when it was the same. */
    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(uri).state = state;
        }
        // Called outside the lock, so a listener that blocks or calls back into the map holds no
        // one up.
        notifyStatus(uri, state);
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri reads as NONE and is not added.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Marks the item's file complete or not. This is told to statusListener with the unchanged
     * state, because that is how the service learns the map needs saving.
     */
    public void setCompleted(String uri, boolean completed) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.cached = completed;
            state = item.state;
        }
        notifyStatus(uri, state);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /** Sets the saved position; rewinding (0) a track the cache does not hold adds no item for it. */
    public synchronized void setProgress(String uri, int progress) {
        if (progress != 0 || items.containsKey(uri)) {
            obtain(uri).progress = progress;
        }
    }

    /**
     * Points the item at a new file, which is not complete yet. The file it pointed at before is
     * deleted: nothing would refer to it any more, and it would stay in the cache folder for good.
     */
    public void setPath(String uri, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = obtain(uri);
            oldPath = item.fileName;
            // With the same path, the item keeps its cached flag and no file is deleted.
            if (path.equals(oldPath)) {
                return;
            }
            item.fileName = path;
            item.cached = false;
        }
        // The file is deleted outside the lock, so file I/O blocks no other caller. The listener
        // is told whether the delete succeeded.
        File old = new File(oldPath);
        if (oldPath.length() > 0 && old.exists()) {
            boolean result = old.delete();
            MapListener listener = mapListener;
            if (listener != null) {
                listener.onFileDeleted(uri, oldPath, result);
            }
        }
    }

    /**
     * The file path of a known uri ("" when it has none). CacheSyncTask passes an item's fileName,
     * which already is a path, so an absolute path the map does not hold as a key is returned as
     * it is; any other unknown key gives "".
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        return key.startsWith(File.separator) ? key : "";
    }

    /**
     * A new path in the cache folder named after the uri's last segment: "song.mp3", else
     * "song-1.mp3" and so on. A name is taken when its file exists or another item already points
     * at it (a queued download has no file yet); the uri's own unused name is handed out again.
     */
    public synchronized String makePath(String uri) {
        // For example, a last segment of "my song!.mp3" becomes "my_song_.mp3".
        String name = Uri.parse(uri).getLastPathSegment();
        // Only characters safe on every file system; a uri ending in "/" has no last segment.
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 treats a leading dot as part of the base. So ".mp3" gets its suffix at the end:
        // ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = getDirectory() + name;
        // n climbs from 1 until a name is free, for example song.mp3, then song-1.mp3, then
        // song-2.mp3. The file checks run under the map's lock.
        for (int n = 1; new File(path).exists() || isPathUsed(path, uri); n++) {
            path = getDirectory() + base + "-" + n + extension;
        }
        return path;
    }

    /** The cache folder on external storage, ending in a separator. */
    public String getDirectory() {
        // Rebuilt on each call from the current external storage directory.
        return new File(Environment.getExternalStorageDirectory(), FOLDER).getAbsolutePath() + File.separator;
    }

    /** A copy of the item, or CacheItem.empty() for an unknown uri. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Adds copies of the other map's items this one lacks; items both hold keep this map's. Merges
     * run on the service's main thread only and nothing else locks two maps, so this cannot deadlock.
     */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (this) {
            synchronized (other) {
                // Only items are copied; the other map's listeners are not touched.
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    if (!items.containsKey(entry.getKey())) {
                        items.put(entry.getKey(), entry.getValue().copy());
                    }
                }
            }
        }
    }

    /**
     * Reads a cache file from the app's private files: a JSON object of uri to cached, fileName,
     * state and progress. Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, which the loader reports
        // as FILE_NOT_FOUND.
        try (InputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // Decoded as UTF-8, the charset write uses, only after the whole file has been read.
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> uris = json.keys();
            while (uris.hasNext()) {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = CacheItem.empty();
                // Missing fields take the opt* defaults: cached false, an empty fileName, progress
                // 0 and state NONE.
                item.cached = entry.optBoolean("cached");
                item.fileName = entry.optString("fileName");
                item.progress = entry.optInt("progress");
                // A state name that is no CacheState constant throws IllegalArgumentException,
                // which is caught below.
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
                map.items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // The whole file is rejected; a partly read map is never returned.
            throw new IOException("Unreadable cache file " + name, e);
        }
        return map;
    }

    /**
     * Writes the map to the named private file. The saver and the updater may write the same file
     * at once, so the whole write, from taking the items on, is serialised: else an older copy of
     * the items could be written last.
     */
    void write(Context context, String name) throws IOException {
        synchronized (AudioCacheMap.class) {
            JSONObject json = new JSONObject();
            try {
                // Lock order is class lock, then the map's own. The map's lock is released before
                // the file I/O, so the map stays usable meanwhile.
                synchronized (this) {
                    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                        CacheItem item = entry.getValue();
                        json.put(entry.getKey(), new JSONObject()
                                .put("cached", item.cached)
                                .put("fileName", item.fileName)
                                .put("state", item.state.name())
                                .put("progress", item.progress));
                    }
                }
            } catch (JSONException e) {
                throw new IOException("Unable to write cache file " + name, e);
            }
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The item for uri, made when missing. Callers hold the lock. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Callers hold the lock. It scans every item, so its cost grows with the map.
     */
    private boolean isPathUsed(String path, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().fileName) && !entry.getKey().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        // Read once, so a listener cleared by another thread between the check and the call cannot
        // cause a NullPointerException.
        BackgroundWork.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }
}
