package com.daltalix.bestcoverjfla;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its address, giving {@link ExtAudioMetadata}, or null when
 * they can't be read.
 */
final class TrackInfoLoader extends MetadataTask<String> {

    private static final String TAG = "TrackInfoLoader";

    TrackInfoLoader(MetadataHandler handler) {
        super(handler);
    }

    @Override
    Metadata read(String uri) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The form with headers is the one that opens http(s) addresses; the plain one takes
            // only file paths.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return ExtAudioMetadata.from(retriever);
        } catch (IOException | RuntimeException e) {
            // Unreachable or not audio: the dialog then shows the item's own text alone.
            Log.w(TAG, "Unreadable tags at " + uri, e);
            return null;
        }
    }
}
