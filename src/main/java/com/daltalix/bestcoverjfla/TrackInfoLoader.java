package com.daltalix.bestcoverjfla;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its address, giving {@link ExtAudioMetadata}, or null when
 * they can't be read.
 */
final class TrackInfoLoader extends MetadataTask<String> {

    TrackInfoLoader(MetadataHandler handler) {
        super(handler);
    }

    @Override
    Metadata read(String uri) {
        try {
            // Released by hand: the retriever is AutoCloseable only from API 29.
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The form with headers is the one that opens http(s) addresses; the plain one takes
                // only file paths.
                retriever.setDataSource(uri, new HashMap<String, String>());
                return ExtAudioMetadata.from(retriever);
            } finally {
                // Releasing in finally frees the retriever even when reading the tags throws.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // Unreachable or not audio: the dialog then shows the item's own text alone.
            e.printStackTrace();
            return null;
        }
    }
}
