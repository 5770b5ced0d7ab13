/*
 * Keeps an in-memory map of cached audio items for one active cache file and coordinates
 * downloading, deleting, loading and saving through helper services and local broadcasts. Callers
 * send start intents to onStartCommand or call the public methods through the binder. Work goes to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDeleteTask, and
 * their result broadcasts come back to four inner receivers registered in onCreate. Those
 * receivers update the active map, re-broadcast results under this class's own actions, and
 * maintain shared bookkeeping: the queued URI set, the active download count, the saving and
 * loading file names, and the change and save timestamps that decide whether a save is due.
 */
package com.daltalix.bestcoverjfla;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * To send commands to the service, start it using startService() with an intent carrying one of the
 * com.daltalix.bestcoverjfla.AudioCache.action actions.
 *
 * Commands:
 * LOAD_CACHE: Either pass a filename, or none to reload the cache for the active file.
 * SAVE_CACHE: Either pass a filename, or none to save the cache for the active file.
 *  With ONLY_IF_CHANGED, the cache is only saved if it has changed since the last save.
 * DOWNLOAD: Downloads FROM_URI into the cache.
 * DELETE: Deletes the cached file of FROM_URI.
 *
 * Downloads:
 * use download or queueDownload with a url to begin downloading a file.
 * use cancelDownload to stop a download that is queued or in progress.
 * the result of the download will be broadcast as an intent that can be received with a BroadcastReceiver.
 * The actions defined for this class all start with com.daltalix.bestcoverjfla.AudioCache.broadcast.
 */
public class AudioCacheService extends Service implements BackgroundWork {
    /**
     * Set in onCreate and used to post download progress under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily once and reused, so every progress update and each new download edits the same
     * notification instead of creating another.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The four receivers are non-null only while registered. onCreate registers each one, and
     * onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate, and every send method below uses it, so no broadcast can be sent before
     * onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Relative path of the active cache file, empty until changeFile picks one. It is attached to
     * download and cancel intents so result broadcasts can be matched to the active file.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver starts a loader for this file once the running save ends,
     * whatever its outcome. startLoader also clears it when it starts that file.
     */
    private String pendingFileName = "";
    /**
     * File whose save is in progress, or empty. startSaver refuses a second save of the same name,
     * and the saver receiver drops results for any other name.
     */
    private String savingFileName;
    /**
     * File whose load is in progress, or empty. startLoader refuses to start the same name twice,
     * and loader results for other names are ignored or only clear it.
     */
    private String loadingFileName;
    /**
     * Wall-clock milliseconds of the last confirmed save and of the last item change; needsSave
     * compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * URIs with a download in flight. Set back to null whenever it empties, and isQueued treats
     * null as empty.
     */
    private Set<String> queuedDownloads;
    /**
     * Number of downloads that hold the foreground notification. It is raised in download and
     * lowered by receivers, clamped at zero, and at zero the service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Static, so all service instances share it. Created lazily as a ConcurrentHashMap keyed by
     * relative path.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /** Registers the cache for the given file, or unregisters it if cache is null.
     * If the file name is null or empty, nothing will be done. */
    public static void registerCache(String relativePath, AudioCacheMap cache) {
        // Null and empty paths are rejected, so the registry never holds an entry under the empty
        // string.
        if (relativePath == null || relativePath.length() <= 0) {
            return;
        }
        // Created on first registration; until then getCache returns null for every path.
        if (audioCaches == null) {
            audioCaches = new ConcurrentHashMap<>();
        }
        if (audioCaches == null) {
            return;
        }
        // Registering a second map under the same path replaces the first.
        if (cache != null) {
            audioCaches.put(relativePath, cache);
        } else {
            audioCaches.remove(relativePath);
        }
    }
    /** Returns the registered cache for the given file if it exists.
     */
    public static AudioCacheMap getCache(String relativePath) {
        if (relativePath == null || relativePath.length() <= 0 || audioCaches == null) {
            return null;
        }
        return audioCaches.get(relativePath);
    }
    /**
     * Receives deletions performed by the map itself: success becomes a DELETED broadcast, failure
     * an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean result) {
            if (result) {
                sendDeleted(uri, path);
            } else {
                sendErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The active map. onCreate replaces it if it is null or AudioCacheMap.DEFAULT, switchCache
     * swaps it, and onDestroy sets it to null, which is why most methods check it first.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    /**
     * Optional extra listener; when set, it gets each status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private BackgroundWork.StatusListener statusListener;
    /**
     * Every item state change goes through here. Updating lastChangeTime marks the cache as changed,
     * because needsSave compares it with lastSaveTime. Any status change after the last save
     * therefore triggers the next saveCacheIfChanged.
     */
    private BackgroundWork.StatusListener cacheStatusListener = new BackgroundWork.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            // The broadcast carries the enum constant's name under EXTRA_STATUS and the item URI
            // under EXTRA_FILE.
            Intent i = new Intent();
            i.setAction(BROADCAST_STATUS_CHANGE);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(i);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };
    /**
     * Writes the boolean "notfound_" + path into the private "AudioCacheService" preferences.
     * preloadCache reads that key and skips files marked this way. apply() writes the flag
     * asynchronously.
     */
    private static void markNotFound(Context context, String relativePath) {
        if (relativePath == null || relativePath.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) {
            return;
        }
        String key = "notfound_"+relativePath;
        ed.putBoolean(key, true);
        ed.apply();
    }
    /**
     * Saves under currentFileName only; when no file is active, startSaver returns without doing
     * anything.
     */
    private void saveCacheIfChanged() {
        if (!needsSave()) {
            return;
        }
        startSaver(currentFileName, cache);
    }
    /**
     * Hands the map to AudioCacheSaver. A second request for a name that is already saving is
     * dropped, not queued, so any change made meanwhile stays pending until a later save.
     */
    private void startSaver(String relativePath, AudioCacheMap cache) {
        if (relativePath == null || relativePath.length() <= 0 || cache == null || relativePath.equals(savingFileName)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheSaver.class);
        i.putExtra(EXTRA_FILENAME, relativePath);
        // The map is registered under the path before the saver starts, so the registry holds
        // exactly the map being saved under that name.
        registerCache(relativePath, cache);
        savingFileName = relativePath;
        // ContextCompat starts a foreground service on API 26 and higher and a plain service below
        // that.
        ContextCompat.startForegroundService(AudioCacheService.this, i);
    }
    /**
     * Makes the cache registered for relativePath the active one. If none is registered, a fresh
     * map becomes active and a load is started; the loader's LOADED broadcast later calls this
     * again with load set to true. With load set, the items of the previously active map are
     * merged into the fresh or registered one, so state gathered before loading finished is kept.
     */
    private void switchCache(String relativePath, boolean load) {
        // A map for this path may already exist in the registry, either from an earlier switch or
        // from a preload.
        AudioCacheMap cache = getCache(relativePath);
        if (cache == null) {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = cacheStatusListener;
            // With load set, items gathered in the outgoing map survive. For example, if a
            // download finished while the file was still loading, its item is carried into the new
            // map.
            if (load && this.cache != null) {
                cache.mergeFrom(this.cache);
            }
            registerCache(relativePath, cache);
            // The fresh map is registered before the loader starts, so the LOADED broadcast's
            // switchCache call finds it rather than creating yet another map.
            startLoader(relativePath);
        } else {
            // Listeners are attached again so a map taken from the registry reports through this
            // service, even if it was registered without them or they were cleared in onDestroy.
            cache.mapListener = mapListener;
            cache.statusListener = cacheStatusListener;
            // The identity check keeps a map from merging into itself when the registered map is
            // already the active one.
            if (load && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
        }
        this.cache = cache;
        currentFileName = relativePath;
    }
    /**
     * Example: a change at 1000 and a save at 900 give true; once SAVED arrives at 1200 it gives
     * false until the next change. A change stamped in the same millisecond as the save counts as
     * saved.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * The channel id "audio_cache" matches the channel created in onCreate on API 26 and higher.
     * setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name, which may differ from currentFileName when
     * SAVE_CACHE names another file.
     */
    private void saveCache(String relativePath) {
        startSaver(relativePath, cache);
    }
    /**
     * The set is created lazily, and adding a URI that is already present leaves it unchanged.
     */
    private void addQueuedDownload(String uri) {
        if (queuedDownloads == null) {
            queuedDownloads = new ArraySet<>();
        }
        queuedDownloads.add(uri);
    }
    /**
     * Generic failure: an ERROR broadcast with an empty EXTRA_FILE and no message text.
     */
    final void sendError() {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILE, "");
    broadcastManager.sendBroadcast(i);
    }
    /**
     * loadingFileName is set before the service starts so that the loader's broadcasts for this
     * name can be matched. A pending load of the same file is cleared because it is now running.
     */
    final void startLoader(String relativePath) {
        if (relativePath == null || relativePath.length() <= 0 || relativePath.equals(loadingFileName)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra(EXTRA_FILENAME, relativePath);
        loadingFileName = relativePath;
        startService(i);
        if (relativePath.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }
    /** Set the progress of an item in the current cache. */
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }
    /** Sets the status of an item in the current cache. */
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setState(uri, status);
        }
    }
    final void sendDownloaded(String uri, String path) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(i);
    }
    /** Set whether an item in the current cache is completed. A completed item is already fully cached. */
    public final void setCompleted(String uri, boolean completed) {
        if (cache != null) {
            cache.setCompleted(uri, completed);
        }
    }
    /** Start downloading a url. */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeat request for a URI in flight starts nothing new; this holds
        // even when no map is active.
        if (isQueued(uri)) {
            return true;
        }
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // A cached entry whose file has vanished falls through and is downloaded again, as is any
        // request with overwrite set.
        if (!overwrite && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            File file = new File(path);
            if (file.exists()) {
                cache.setState(uri, CacheItem.CacheState.READY);
                Intent i = new Intent();
                i.setAction(BROADCAST_ALREADY_IN_CACHE);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FROM_URI, uri);
                i.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(i);
                return true;
            }
        }
        // When the policy refuses, the item's state is left untouched and nothing is queued.
        if (NetworkPolicy.isNetworkAllowed()) {
            cache.setState(uri, CacheItem.CacheState.QUEUED);
            // The directory is created and the path is chosen by the map and stored on the item
            // before the intent reads it back with getPath.
            String directory = cache.getDirectory();
            new File(directory).mkdirs();
            String path = cache.makePath(uri);
            cache.setPath(uri, path);

            Intent i = new Intent(this, FileDownloader.class);
            i.putExtra(EXTRA_FROM_URI, uri);
            i.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
            i.putExtra("com.daltalix.bestcoverjfla.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The active file name and a start time travel with the download. The receiver
            // compares the name with currentFileName to decide whether the result belongs to the
            // active map.
            i.putExtra("com.daltalix.bestcoverjfla.extra.AUDIO_CACHE_FILENAME", currentFileName);
            i.putExtra("com.daltalix.bestcoverjfla.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            // The downloader is always told not to overwrite. The overwrite argument only decides
            // whether the existing-file shortcut above is skipped.
            i.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            i.putStringArrayListExtra("com.daltalix.bestcoverjfla.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            Notification notification = getDownloadNotificationBuilder()
                    .setContentText("")
                    .build();
            // The count is raised before entering the foreground. Each download's DOWNLOADED,
            // CANCELLED or ERROR result lowers it again, and the notification stays until the
            // count reaches zero.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            startService(i);
            // The URI is recorded after the downloader starts; from here on, further download
            // calls for it return true at once.
            addQueuedDownload(uri);
            return true;
        }
        return false;
    }
    /**
     * Sent both for deletions done by the map and for deletions done by deleteCached's background
     * task.
     */
    final void sendDeleted(String uri, String path) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(i);
    }
    /* load a cache file without making it active */
    public final void preloadCache(String relativePath) {
        if (relativePath.length() <= 0) {
            return;
        }
        // A file flagged by markNotFound, because it was missing or was already merged, is not
        // loaded again.
        boolean notFound = false;
        if (relativePath.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_"+relativePath;
                notFound = prefs.getBoolean(key, false);
            }
        }
        // The active file is never preloaded, since its map is loaded through switchCache.
        if (!notFound && !relativePath.equals(currentFileName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra(EXTRA_FILENAME, relativePath);
            // The loader receiver takes this flag from the result broadcast to choose the merge
            // path instead of the normal load path.
            i.putExtra("com.daltalix.bestcoverjfla.extra.MERGE_AND_DELETE", true);
            startService(i);
        }
    }
    /**
     * Unlike sendError, this broadcast names the item under EXTRA_FILE and carries readable text
     * under EXTRA_ERROR_MESSAGE.
     */
    final void sendErrorFor(String uri, String text) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, text);
        i.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(i);
    }
    /* Change the active file. If the file is the same, nothing happens. Otherwise the current cache is saved first;
     * if no file was active yet, the current cache is merged into the new one. */
    public final void changeFile(String relativePath) {
        if (relativePath.length() <= 0) {
            return;
        }
        // With no active map, for example after onDestroy, nothing is saved and the new file is
        // simply switched to.
        if (cache != null) {
            if (relativePath.equals(currentFileName)) {
                return;
            }
            // When no file was active yet, items gathered so far are merged into the new file's
            // map rather than lost.
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(relativePath, true);
                return;
            }
            // Example: with "a" active, changeFile("b") registers and saves "a", then switches
            // without merging. If "b" is registered it becomes active as is; otherwise a fresh map
            // is made active and "b" is loaded into it.
            registerCache(currentFileName, cache);
            saveCache(currentFileName);
        }
        switchCache(relativePath, false);
    }
    /**
     * Only reflects URIs this instance queued or saw start downloading, not the state stored in
     * the map.
     */
    final boolean isQueued(String uri) {
        return queuedDownloads!=null && uri != null && queuedDownloads.contains(uri);
    }
    /**
     * Plain download request: no overwrite, no autoplay, no pending intent to fire.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }
    /**
     * Only asks the downloader to cancel. The item's state changes later, when the CANCELLED
     * broadcast reaches FileDownloaderReceiver and the active download count is lowered.
     */
    public final void cancelDownload(String uri) {
        if (cache == null) {
            return;
        }
        if (uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cache.getState(uri);
        // Items in any other state have nothing in flight, so the call does nothing for them.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent i = new Intent("com.daltalix.bestcoverjfla.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            i.putExtra(EXTRA_FROM_URI, uri);
            i.putExtra("com.daltalix.bestcoverjfla.extra.TIMESTAMP", System.currentTimeMillis());
            i.putExtra("com.daltalix.bestcoverjfla.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(i);
        }
    }
    /**
     * Returns false when no map is active, the URI is empty, the network policy refuses, or the
     * item is not cached; otherwise it returns true, even when the stored path is empty. The file
     * itself is removed asynchronously, and its outcome arrives later as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteCached(final String uri) {
        if (cache == null) { return false; }
        if (uri == null || uri.length() <= 0) { return false; }
        if (!NetworkPolicy.isNetworkAllowed()) { return false; }
        if (!cache.isCached(uri)) {return false;}
        final String path = cache.getPath(uri);
        if (path!=null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The map is held here: onDestroy nulls the field before the task may finish.
                    final AudioCacheMap deletingFrom = cache;
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                // On success the item is reset to not completed with state READY,
                                // the same reset as when the file was already gone.
                                deletingFrom.setCompleted(uri, false);
                                deletingFrom.setState(uri, CacheItem.CacheState.READY);
                                sendDeleted(uri, path);
                            } else {
                                sendErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);
                    return true;
                } else {
                // The file is already gone, so the item is reset at once and no broadcast is sent.
                cache.setCompleted(uri, false);
                    cache.setState(uri, CacheItem.CacheState.READY);
                }
        }
        return true;
    }
    /** Returns the item for the key, or an empty item if there is no current cache. */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else return CacheItem.empty();
    }
    /** Tells whether an item with the URI exists in the current cache map. */
    public final boolean containsItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        } else return false;
    }
    /**
     * False when no map is active, whatever the URI.
     */
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        } else return false;
    }
    /** Return the path for a cached URI, or an empty string if there is no current cache. */
    public final String getCachePath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        } else return "";
    }
    @Override
    public IBinder onBind(Intent intent) {
       // Bound clients get a binder wrapping this instance, so they call the public methods
       // directly on the service's thread.
       return new ServiceBinder<>(this);
    }
    /**
     * Sent after a normal load of the active file and after a preloaded file has been merged.
     */
    final void sendLoaded(String relativePath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, relativePath);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Used for cancelled saves and loads; the name of the affected file goes under EXTRA_FILENAME.
     */
    final void sendCancelled(String relativePath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, relativePath);
        broadcastManager.sendBroadcast(i);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared DEFAULT map is replaced by a fresh one before the status
        // listener is attached.
        if (cache == null || cache == AudioCacheMap.DEFAULT) { cache = new AudioCacheMap(mapListener); }
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered only if its field is still null, so it is never
        // registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltalix.bestcoverjfla.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.daltalix.bestcoverjfla.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.daltalix.bestcoverjfla.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.daltalix.bestcoverjfla.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.daltalix.bestcoverjfla.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltalix.bestcoverjfla.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.daltalix.bestcoverjfla.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.daltalix.bestcoverjfla.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the name here means no stale name can block the first save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltalix.bestcoverjfla.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.daltalix.bestcoverjfla.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.daltalix.bestcoverjfla.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.daltalix.bestcoverjfla.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no stale name can block the first load.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.daltalix.bestcoverjfla.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.daltalix.bestcoverjfla.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.daltalix.bestcoverjfla.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Receivers go first, so results of work still running are no longer handled by this
        // instance.
        if(downloaderReceiver!=null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save starts after the saver receiver is gone, so its SAVED result does not
        // update lastSaveTime here. The map stays registered under its name after the field below
        // is cleared.
        saveCacheIfChanged();
        if (cache != null) {
            // Listeners are detached so the map stops calling back into a destroyed service.
            // switchCache attaches them again if the map is reused.
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only creates or keeps the service running.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String relativePath = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing filename falls back to the active file; if that is empty too,
            // startSaver ignores the request.
            if ((relativePath==null || relativePath.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                relativePath = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when needsSave reports a change since
            // the last confirmed save.
            boolean autoSave = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!autoSave || needsSave()) {
                saveCache(relativePath);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String relativePath = intent.getStringExtra(EXTRA_FILENAME);
            if ((relativePath==null || relativePath.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                relativePath = currentFileName;
            }
            startLoader(relativePath);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The download call's boolean result is not used here; outcomes reach clients only as
            // broadcasts.
            download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        } else {
            // unknown
        }
        // The system does not restart the service after killing it, so queued intents are not
        // redelivered.
        return Service.START_NOT_STICKY;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * ACTION values name commands for start intents; the BROADCAST values below name the local
     * broadcasts this service sends.
     */
    public final static String ACTION_DOWNLOAD = "com.daltalix.bestcoverjfla.AudioCache.action.DOWNLOAD";
    public final static String ACTION_START = "com.daltalix.bestcoverjfla.AudioCache.action.START";
    public final static String ACTION_DELETE = "com.daltalix.bestcoverjfla.AudioCache.action.DELETE";
    public final static String ACTION_SAVE_CACHE = "com.daltalix.bestcoverjfla.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.daltalix.bestcoverjfla.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM = "com.daltalix.bestcoverjfla.AudioCache.action.SET_ITEM";
    public final static String BROADCAST_SAVED = "com.daltalix.bestcoverjfla.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.daltalix.bestcoverjfla.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_DOWNLOADED = "com.daltalix.bestcoverjfla.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_DOWNLOADING = "com.daltalix.bestcoverjfla.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DELETED = "com.daltalix.bestcoverjfla.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_CANCELLED = "com.daltalix.bestcoverjfla.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.daltalix.bestcoverjfla.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_LOADED = "com.daltalix.bestcoverjfla.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_STATUS_CHANGE = "com.daltalix.bestcoverjfla.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys shared with the helper services and with receivers of this service's broadcasts.
     */
    public final static String EXTRA_FILENAME = "com.daltalix.bestcoverjfla.extra.FILENAME";
    public final static String EXTRA_FROM_URI = "com.daltalix.bestcoverjfla.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.daltalix.bestcoverjfla.extra.TO_PATH";
    public final static String EXTRA_PROGRESS_BYTES = "com.daltalix.bestcoverjfla.extra.PROGRESS_BYTES";
    public final static String EXTRA_ONLY_IF_CHANGED = "com.daltalix.bestcoverjfla.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_STATUS = "com.daltalix.bestcoverjfla.extra.STATUS";
    public final static String EXTRA_AUTOPLAY = "com.daltalix.bestcoverjfla.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.daltalix.bestcoverjfla.extra.AUTOPLAY_INTENT";
    public final static String EXTRA_OVERWRITE = "com.daltalix.bestcoverjfla.extra.OVERWRITE";
    public final static String EXTRA_ERROR_MESSAGE = "com.daltalix.bestcoverjfla.extra.ERROR_MESSAGE";
    public final static String EXTRA_FILE = "com.daltalix.bestcoverjfla.extra.FILE";
    /**
     * Handles AudioCacheSaver results for the file in savingFileName only. SAVED stamps the save
     * time and re-broadcasts it. CANCELLED and ERROR leave the cache marked changed. All three
     * outcomes clear savingFileName and start any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.daltalix.bestcoverjfla.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String relativePath = intent.getStringExtra(EXTRA_FILENAME);
                if (relativePath==null || !relativePath.equals(savingFileName)) {
                    return;
                }
                // Stamped at arrival, so any change stamped earlier now counts as saved in
                // needsSave.
                lastSaveTime = System.currentTimeMillis();
                Intent saved = new Intent();
                saved.setAction(BROADCAST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, relativePath);
                broadcastManager.sendBroadcast(saved);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // startLoader already clears pendingFileName when the name matches; clearing
                    // it here also covers the case where startLoader returned early.
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.daltalix.bestcoverjfla.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String relativePath = intent.getStringExtra(EXTRA_FILENAME);
                if (relativePath==null || !relativePath.equals(savingFileName)) {
                    return;
                }
                sendCancelled(relativePath);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.daltalix.bestcoverjfla.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String relativePath = intent.getStringExtra(EXTRA_FILENAME);
                if (relativePath==null || !relativePath.equals(savingFileName)) {
                    return;
                }
                sendError();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results, either for a preload (merge and delete) or for a normal
     * load of the active file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.daltalix.bestcoverjfla.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String relativePath = intent.getStringExtra(EXTRA_FILENAME);
                if (relativePath==null || relativePath.length() <= 0) {
                    return;
                }
                boolean handled = false;
                // Set only for preloads started by preloadCache.
                boolean mergeAndDelete = intent.getBooleanExtra("com.daltalix.bestcoverjfla.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Preloading a cache file without making it active.
                    // Merge already existing cache items, then delete the cache file.
                    if (relativePath.length() > 0 && !relativePath.equals(currentFileName)) {
                        // The preloaded map is taken from the registry. If it is absent, nothing
                        // is merged and no LOADED broadcast is sent.
                        AudioCacheMap cache = getCache(relativePath);
                        if (cache != null) {
                            cache.mapListener = mapListener;
                            cache.statusListener = cacheStatusListener;
                            // Example: with "b" active and "a" preloaded, a's map absorbs b's
                            // items, becomes active, and is registered under "b". Then file "a" is
                            // deleted, flagged not found, and dropped from the registry.
                            if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                cache.mergeFrom(AudioCacheService.this.cache);
                            }
                            AudioCacheService.this.cache = cache;
                            registerCache(currentFileName, AudioCacheService.this.cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs in the background, and its result is
                            // ignored.
                            File file = getFileStreamPath(relativePath);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean result) {
                                    }
                                })).execute(path);
                            }
                            markNotFound(AudioCacheService.this, relativePath);
                            if (relativePath.length() > 0 && audioCaches != null) {
                                audioCaches.remove(relativePath);
                            }
                            handled = true;
                        }
                    }
                    if (handled) {
                        // Marks the merged map as changed so the next save writes it to the active
                        // file.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(relativePath);
                    }
                } else {
                    // A normal load only applies when its file is still active. switchCache with
                    // load set merges items gathered during the load into the loaded map. A load
                    // for a file that is no longer active is discarded, apart from clearing
                    // loadingFileName.
                    if (relativePath.equals(currentFileName)) {
                        switchCache(relativePath, true);
                        if (relativePath.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(relativePath);
                        loadingFileName = "";
                    } else if (relativePath.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.daltalix.bestcoverjfla.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancellation for the file being loaded is reported.
                String relativePath = intent.getStringExtra(EXTRA_FILENAME);
                if (relativePath==null || !relativePath.equals(loadingFileName)) {
                    return;
                }
                sendCancelled(relativePath);
                loadingFileName = "";
            } else if ("com.daltalix.bestcoverjfla.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String relativePath = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.daltalix.bestcoverjfla.extra.MERGE_AND_DELETE", false);
                // A preload whose file does not exist is flagged so preloadCache skips it next
                // time; no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, relativePath);
                } else {
                    if (relativePath == null || !relativePath.equals(loadingFileName)) {
                        return;
                    }
                    sendError();
                    loadingFileName = "";
                }
            } else if ("com.daltalix.bestcoverjfla.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String relativePath = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.daltalix.bestcoverjfla.extra.MERGE_AND_DELETE", false);
                // A failed preload is ignored and sends no broadcast.
                if (mergeAndDelete) {
                } else {
                    if (relativePath == null || !relativePath.equals(loadingFileName)) {
                        return;
                    }
                    sendError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Mirrors FileDownloader results into the active map. A result counts as current when its
     * cache file name matches currentFileName. Results for other files are still applied when the
     * active map contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            String relativePath = intent.getStringExtra("com.daltalix.bestcoverjfla.extra.AUDIO_CACHE_FILENAME");
            if (relativePath != null && relativePath.equals(currentFileName)) {
                isCurrent = true;
            }
            if ("com.daltalix.bestcoverjfla.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri==null || uri.length() <= 0) { return; }
                // Ignored unless the download belongs to the active file or its URI is already in
                // the active map.
                if (!isCurrent && !cache.contains(uri)) { return; }
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                // Recording the URI here makes later download calls for it return early, even when
                // this instance did not start it.
                addQueuedDownload(uri);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FROM_URI, uri);
                broadcast.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(broadcast);
            }
            if ("com.daltalix.bestcoverjfla.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri==null || uri.length() <= 0) { return; }
                if (isCurrent || cache.contains(uri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setCompleted(uri, true);
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // Computed before the URI leaves the queued set, because isQueued would be
                    // false afterwards.
                    boolean updateState = isCurrent || isQueued(uri);
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(uri);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }
                    sendDownloaded(uri, path);
                    if (updateState) {
                        // Example: with two downloads running, the first result lowers the count
                        // to 1 and changes nothing else; the second lowers it to 0, saves if
                        // needed and removes the foreground notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // The download was recorded for another cache file, so AudioCacheUpdater updates
                // that file. All original extras are copied, then the file name, key and path are
                // set explicitly.
                if (!isCurrent) {
                    // The download belongs to another cache file, so that file is updated in the background.
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (relativePath != null && relativePath.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                        Intent update = new Intent("com.daltalix.bestcoverjfla.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            update.putExtras(intent.getExtras());
                        }
                        update.putExtra("com.daltalix.bestcoverjfla.extra.AUDIO_CACHE_FILENAME", relativePath);
                        update.putExtra("com.daltalix.bestcoverjfla.extra.KEY", uri);
                        update.putExtra("com.daltalix.bestcoverjfla.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, update);
                    }
                }
            }
            else if ("com.daltalix.bestcoverjfla.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri==null || uri.length() <= 0) { return; }
                if (!isCurrent && !cache.contains(uri)) { return; }
                // Example: for the path "/music/song.mp3" the notification text becomes
                // "song.mp3". A backslash is used as the separator only when no slash is found.
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra("com.daltalix.bestcoverjfla.extra.TOTAL_BYTES", 0);
                String filename = "";
                String p = intent.getStringExtra(EXTRA_TO_PATH);
                if (p != null) {
                    filename = p;
                    int index = filename.lastIndexOf('/');
                    if (index < 0) {
                        index = filename.lastIndexOf('\\');
                    }
                    if (index >= 0) {
                        filename = filename.substring(index+1);
                    }
                }
                Notification note = getDownloadNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                // Posted under the foreground notification's id, so it replaces that notification
                // instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, note);
            }
            else if ("com.daltalix.bestcoverjfla.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri==null || uri.length() <= 0) { return; }
                if (!isCurrent && !cache.contains(uri)) { return; }
                // Unlike DOWNLOADED, cancelling sends no broadcast of its own; clients see the
                // state change through STATUS_CHANGE.
                cache.setState(uri, CacheItem.CacheState.CANCELLED);
                boolean updateState = isCurrent || isQueued(uri);
                if (queuedDownloads != null) {
                    queuedDownloads.remove(uri);
                    if (queuedDownloads.isEmpty()) {
                        queuedDownloads = null;
                    }
                }
                if (updateState) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.daltalix.bestcoverjfla.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri==null || uri.length() <= 0) { return; }
                if (!isCurrent && !cache.contains(uri)) { return; }
                cache.setState(uri, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // With a message, the outgoing ERROR carries the text under EXTRA_FILE; without
                // one, the generic sendError is used.
                if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILE, errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                } else sendError();
                boolean updateState = isCurrent || isQueued(uri);
                if (queuedDownloads != null) {
                    queuedDownloads.remove(uri);
                    if (queuedDownloads.isEmpty()) {
                        queuedDownloads = null;
                    }
                }
                if (updateState) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in a cache file other
     * than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Completes a download that was recorded in another cache file. Autoplay and the
            // downloaded broadcast run here unless the active cache holds the uri, in which case
            // the downloader's DOWNLOADED already ran them. The count is only decremented if this
            // instance queued the uri.
            if ("com.daltalix.bestcoverjfla.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.daltalix.bestcoverjfla.extra.KEY");
                if (uri==null || uri.length() <= 0) { return; }
                String path = intent.getStringExtra("com.daltalix.bestcoverjfla.extra.PATH");
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay && !cache.contains(uri)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                }
                // Example: if this instance queued the URI while another file was active, SAVED
                // lowers the count and broadcasts DOWNLOADED. If it did not queue the URI,
                // DOWNLOADED is sent only when the active map lacks it.
                if (isQueued(uri)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(uri);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }
                    sendDownloaded(uri, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                } else if (!cache.contains(uri)) {
                    sendDownloaded(uri, path);
                }
            } else if ("com.daltalix.bestcoverjfla.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.daltalix.bestcoverjfla.extra.KEY");
                if (uri==null || uri.length() <= 0) { return; }
                // Cancelled or failed updates send nothing; they only release the queued URI and
                // the download count if this instance queued the URI.
                if (isQueued(uri)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(uri);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.daltalix.bestcoverjfla.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.daltalix.bestcoverjfla.extra.KEY");
                if (uri==null || uri.length() <= 0) { return; }
                if (isQueued(uri)) {
                    if (queuedDownloads != null) {
                        queuedDownloads.remove(uri);
                        if (queuedDownloads.isEmpty()) {
                            queuedDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
