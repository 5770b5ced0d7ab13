package com.daltalix.bestcoverjfla;

/**
 * One track's entry in an AudioCacheMap. The map guards the fields; callers get copies, so a
 * reader on another thread sees one consistent item.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /** True when the file at fileName holds the whole download. */
    public boolean cached;
    /** Path of the item's file in the cache folder, "" before one is assigned. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Saved playback position. */
    public int progress;

    /** A fresh item for a uri the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        // Every field must be copied here, or readers of copies lose a newly added one.
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
