package com.daltalix.bestcoverjfla;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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

    /**
     * Uris cancelled and not yet seen by the worker. The cancel's own turn in the queue clears its
     * uri, so it stops only the requests that arrived before it.
     */
    private final Set<String> cancels = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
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
        // A cancel is recorded here, on arrival: through the queue it would only be seen after
        // the download it should stop.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancels.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // Its own turn means every earlier request for this uri has been handled, so the mark is
        // dropped here and a later request for the same uri runs.
        if (ACTION_CANCEL.equals(request.getAction())) {
            cancels.remove(uri);
            return;
        }
        // Cancelled while waiting: reported as CANCELLED without opening any connection.
        if (cancels.remove(uri)) {
            broadcastManager.sendBroadcast(result("CANCELLED", request));
            return;
        }
        broadcastManager.sendBroadcast(result("DOWNLOADING", request));
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            // Only a 2xx reply is saved; a redirect the connection does not follow, such as from
            // http to https, ends here as an error.
            if (code < 200 || code >= 300) {
                sendError(request, getString(R.string.download_error_http, code, uri));
                return;
            }
            // An error page served as text/html must not be stored as audio.
            String type = connection.getContentType();
            if (type != null) {
                for (String mime : request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)) {
                    // Prefix match on the lower-cased type, so "text/html; charset=utf-8" matches
                    // "text/html". The listed types must be lower case to match at all.
                    if (type.toLowerCase(Locale.US).startsWith(mime)) {
                        sendError(request, getString(R.string.download_error_content_type, uri, type));
                        return;
                    }
                }
            }
            // 0 when the server gives no length: the notification then shows no bar.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per read, so a cancel takes effect within one chunk of up to
                    // 16384 bytes.
                    if (cancels.remove(uri)) {
                        // Closed before the delete so the file is not held open;
                        // try-with-resources closes it a second time, which a FileOutputStream
                        // allows.
                        out.close();
                        target.delete();
                        broadcastManager.sendBroadcast(result("CANCELLED", request));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS per read; a read may return less than the buffer, so a 1 MiB
                    // file sends at least 64.
                    sendProgress(request, done, total);
                }
            }
            // Sent after the stream is closed, so the file at TO_PATH is complete when receivers
            // see this.
            broadcastManager.sendBroadcast(result("DOWNLOADED", request));
        } catch (IOException e) {
            e.printStackTrace();
            // The partial file is removed, so no half download stays at TO_PATH.
            target.delete();
            sendError(request, getString(R.string.download_error, uri));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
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
        // A receiver's filter must list CATEGORY_DEFAULT too, or this broadcast does not match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // The cast picks the Parcelable overload of putExtra; the generic getter alone would be
        // ambiguous.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        // 0 when the request carried no timestamp.
        intent.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
        return intent;
    }
}
