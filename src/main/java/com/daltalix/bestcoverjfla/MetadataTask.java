package com.daltalix.bestcoverjfla;

import android.os.AsyncTask;

/**
 * Reads the track info of one source off the main thread and reports it to its handler.
 * <p/>
 * Generic in its parameter because a track's source is an address (String) for a stream or a
 * remote file, but an {@link android.content.res.AssetFileDescriptor} for a bundled track.
 * The handler is told in {@link #onPostExecute}, on the main thread, and only when the task was
 * not cancelled: a cancelled fetch must not open the info dialog.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Metadata> {

    /** Receives a task's outcome. */
    interface MetadataHandler {
        void result(String fileName, Metadata metadata);

        /**
         * The outcome: {@code metadata} is null when a file's tags could not be read, and
         * {@link ShoutcastInfo#empty()} when a stream's server gave no info.
         */
        void metadata(String uri, Metadata metadata);
    }

    private final MetadataHandler handler;
    // Written on the worker thread, read in onPostExecute on the main thread.
    private volatile String uri;

    MetadataTask(MetadataHandler handler) {
        this.handler = handler;
    }

    /** Reads the info of {@code source}. */
    abstract Metadata read(P source);

    @SafeVarargs
    @Override
    protected final Metadata doInBackground(P... sources) {
        // A descriptor has no uri; its string only names it for the handler.
        this.uri = sources[0].toString();
        return this.read(sources[0]);
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        this.handler.metadata(this.uri, metadata);
    }
}
