package com.daltalix.bestcoverjfla;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts "com.daltalix.bestcoverjfla.FileDownloader.broadcast." DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR. Each carries FROM_URI, TO_PATH and the request's
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT and TIMESTAMP, which AudioCacheService needs
 * to finish its bookkeeping. ACTION_CANCEL with FROM_URI stops that download, waiting or running.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.daltalix.bestcoverjfla.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.daltalix.bestcoverjfla.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.daltalix.bestcoverjfla.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.daltalix.bestcoverjfla.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.daltalix.bestcoverjfla.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.daltalix.bestcoverjfla.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TOTAL_BYTES = "com.daltalix.bestcoverjfla.extra.TOTAL_BYTES";
    private static final String EXTRA_ARRIVAL = "com.daltalix.bestcoverjfla.FileDownloader.extra.ARRIVAL";
    private static final String TAG = "FileDownloader";
    private static final long PROGRESS_INTERVAL_NS = 500_000_000L;

    /**
     * Every intent is numbered on arrival (main thread, in order). A cancel stops the requests
     * for its uri that arrived before it, and not a later request for the same uri.
     */
    private final AtomicLong arrivals = new AtomicLong();
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /** Requests not yet started, by arrival; whoever removes one (worker or cancel) owns it. */
    private final Map<Long, Intent> waiting = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A cancel is recorded here, on arrival: through the queue it would only be seen
            // after the download it should stop.
            long arrival = arrivals.incrementAndGet();
            if (ACTION_CANCEL.equals(intent.getAction())) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null) {
                    cancels.put(uri, arrival);
                    // A waiting request is reported now rather than when the ones before it are done.
                    for (Map.Entry<Long, Intent> entry : waiting.entrySet()) {
                        if (uri.equals(entry.getValue().getStringExtra(AudioCacheService.EXTRA_FROM_URI))
                                && waiting.remove(entry.getKey()) != null) {
                            broadcastManager.sendBroadcast(result("CANCELLED", entry.getValue()));
                        }
                    }
                }
            } else {
                intent.putExtra(EXTRA_ARRIVAL, arrival);
                waiting.put(arrival, intent);
            }
        }
        // The cancel still goes through the queue, so the service stops when the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        long arrival = request.getLongExtra(EXTRA_ARRIVAL, 0);
        if (waiting.remove(arrival) == null) {
            // Cancelled while waiting, and already reported.
            return;
        }
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (uri == null || uri.length() <= 0 || path == null || path.length() <= 0) {
            sendError(request, getString(R.string.download_error, String.valueOf(uri)));
            return;
        }
        File target = new File(path);
        if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            // Without OVERWRITE a file already at TO_PATH is the download.
            broadcastManager.sendBroadcast(result("DOWNLOADED", request));
            return;
        }
        broadcastManager.sendBroadcast(result("DOWNLOADING", request));
        // Written beside the target and renamed at the end, so TO_PATH only ever holds a whole file.
        File partial = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            URLConnection opened = new URL(uri).openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                sendError(request, getString(R.string.download_error, uri));
                return;
            }
            connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                sendError(request, getString(R.string.download_error_http, code, uri));
                return;
            }
            // An error page served as text/html must not be stored as audio.
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                String lowerType = type.toLowerCase(Locale.US);
                for (String mime : refused) {
                    if (mime != null && mime.length() > 0 && lowerType.startsWith(mime.toLowerCase(Locale.US))) {
                        sendError(request, getString(R.string.download_error_content_type, uri, type));
                        return;
                    }
                }
            }
            // 0 when the server gives no length: the notification then shows no bar.
            long total = Math.max(connection.getContentLength(), 0);
            File folder = partial.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            long done = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                // The first chunk is reported at once, so the total shows early.
                long lastReport = System.nanoTime() - PROGRESS_INTERVAL_NS;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled(uri, arrival)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.nanoTime();
                    if (now - lastReport >= PROGRESS_INTERVAL_NS) {
                        lastReport = now;
                        sendProgress(request, done, total);
                    }
                }
            }
            if (cancelled) {
                partial.delete();
                broadcastManager.sendBroadcast(result("CANCELLED", request));
                return;
            }
            sendProgress(request, done, total);
            if ((target.exists() && !target.delete()) || !partial.renameTo(target)) {
                partial.delete();
                sendError(request, getString(R.string.download_error, uri));
                return;
            }
            broadcastManager.sendBroadcast(result("DOWNLOADED", request));
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a malformed address, which URL does not always catch.
            Log.w(TAG, "Download of " + uri + " failed", e);
            partial.delete();
            sendError(request, getString(R.string.download_error, uri));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long arrival) {
        Long cancelledAt = cancels.get(uri);
        return cancelledAt != null && cancelledAt > arrival;
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = result("PROGRESS", request);
        intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = result("ERROR", request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /** A broadcast with the request's values handed back, so the receiver knows its download. */
    private Intent result(String what, Intent request) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        intent.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
        return intent;
    }
}
