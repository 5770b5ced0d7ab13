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

    public volatile MapListener mapListener;
    public volatile BackgroundWork.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** Sets the state and always tells statusListener, even when it was the same. */
    public void setState(String uri, CacheItem.CacheState state) {
        if (uri == null || state == null) {
            return;
        }
        synchronized (this) {
            obtain(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    public CacheItem.CacheState getState(String uri) {
        synchronized (this) {
            CacheItem item = find(uri);
            return item != null ? item.state : CacheItem.CacheState.NONE;
        }
    }

    /**
     * Marks the item's file complete or not. A change is told to statusListener with the unchanged
     * state, because that is how the service learns the map needs saving.
     */
    public void setCompleted(String uri, boolean completed) {
        if (uri == null) {
            return;
        }
        CacheItem.CacheState state;
        synchronized (this) {
            // Marking an unknown uri incomplete changes nothing, so no item is made for it.
            CacheItem item = completed ? obtain(uri) : find(uri);
            if (item == null || item.cached == completed) {
                return;
            }
            item.cached = completed;
            state = item.state;
        }
        notifyStatus(uri, state);
    }

    public boolean isCached(String uri) {
        synchronized (this) {
            CacheItem item = find(uri);
            return item != null && item.cached;
        }
    }

    /** Sets the saved position; a change is told to statusListener like setCompleted's. */
    public void setProgress(String uri, int progress) {
        if (uri == null) {
            return;
        }
        CacheItem.CacheState state;
        synchronized (this) {
            // Rewinding (0) a track the cache does not hold adds no item for it.
            CacheItem item = progress != 0 ? obtain(uri) : find(uri);
            if (item == null || item.progress == progress) {
                return;
            }
            item.progress = progress;
            state = item.state;
        }
        notifyStatus(uri, state);
    }

    /**
     * Points the item at a new file, which is not complete yet. The file it pointed at before is
     * deleted: nothing would refer to it any more, and it would stay in the cache folder for good.
     */
    public void setPath(String uri, String path) {
        if (uri == null) {
            return;
        }
        String newPath = path != null ? path : "";
        String oldPath;
        synchronized (this) {
            CacheItem item = obtain(uri);
            oldPath = item.fileName;
            if (newPath.equals(oldPath)) {
                return;
            }
            item.fileName = newPath;
            item.cached = false;
        }
        if (oldPath != null && oldPath.length() > 0) {
            File old = new File(oldPath);
            if (old.exists()) {
                boolean result = old.delete();
                MapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(uri, oldPath, result);
                }
            }
        }
    }

    /**
     * The file path of a known uri ("" when it has none). CacheSyncTask passes an item's fileName,
     * which already is a path, so an absolute path the map does not hold as a key is returned as
     * it is; any other unknown key gives "".
     */
    public String getPath(String key) {
        if (key == null) {
            return "";
        }
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item != null) {
                return item.fileName != null ? item.fileName : "";
            }
        }
        return key.startsWith(File.separator) ? key : "";
    }

    /**
     * A new path in the cache folder named after the uri's last segment: "song.mp3", else
     * "song-1.mp3" and so on. A name is taken when its file exists or another item already points
     * at it (a queued download has no file yet); the uri's own unused name is handed out again.
     */
    public String makePath(String uri) {
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        // Only characters safe on every file system; "." and ".." must not name a file.
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.replace(".", "").isEmpty()) {
            name = "audio";
        }
        if (name.length() > 100) {
            // Keeps the end, where the extension is.
            name = name.substring(name.length() - 100);
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        synchronized (this) {
            String path = directory + name;
            for (int n = 1; new File(path).exists() || isPathUsed(path, uri); n++) {
                path = directory + base + "-" + n + extension;
            }
            return path;
        }
    }

    /** The cache folder on external storage, ending in a separator. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), FOLDER).getAbsolutePath() + File.separator;
    }

    /** A copy of the item, or CacheItem.empty() for an unknown uri. */
    public CacheItem getItem(String uri) {
        synchronized (this) {
            CacheItem item = find(uri);
            return item != null ? item.copy() : CacheItem.empty();
        }
    }

    public boolean contains(String uri) {
        synchronized (this) {
            return find(uri) != null;
        }
    }

    /** Adds copies of the other map's items this one lacks; items both hold keep this map's. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map is copied under its own lock first, so the two locks are never held at once.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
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
        try (InputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Iterator<String> uris = json.keys();
            while (uris.hasNext()) {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = CacheItem.empty();
                item.cached = entry.optBoolean("cached");
                item.fileName = entry.optString("fileName");
                item.progress = entry.optInt("progress");
                try {
                    item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
                } catch (IllegalArgumentException e) {
                    // A state this version does not know: the item is kept, its state is not.
                    item.state = CacheItem.CacheState.NONE;
                }
                map.items.put(uri, item);
            }
        } catch (JSONException e) {
            throw new IOException("Unreadable cache file " + name, e);
        }
        return map;
    }

    /**
     * Writes the map to the named private file. It goes to a temporary file first and is renamed
     * over the old one, so a reader never sees half a file. All writes are serialised, because
     * the saver and the updater may write at the same time.
     */
    void write(Context context, String name) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("cached", item.cached)
                            .put("fileName", item.fileName != null ? item.fileName : "")
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write cache file " + name, e);
        }
        String temporary = name + ".tmp";
        synchronized (AudioCacheMap.class) {
            try (OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(name))) {
                context.deleteFile(temporary);
                throw new IOException("Unable to replace cache file " + name);
            }
        }
    }

    private CacheItem find(String uri) {
        return uri != null ? items.get(uri) : null;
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

    private boolean isPathUsed(String path, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().fileName) && !entry.getKey().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        BackgroundWork.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }
}
