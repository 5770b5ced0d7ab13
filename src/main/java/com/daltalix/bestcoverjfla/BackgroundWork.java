package com.daltalix.bestcoverjfla;

/**
 * A service doing cache work in the background (AudioCacheService). Screens hold it by this type,
 * so they depend on the work, not on the service class.
 */
public interface BackgroundWork {

    /** Told every state change of a cached item, keyed by the item's uri. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
