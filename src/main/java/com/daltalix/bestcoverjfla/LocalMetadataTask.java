package com.daltalix.bestcoverjfla;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset's file descriptor, giving
 * {@link ExtAudioMetadata}, or null when they can't be read. The task owns the descriptor and
 * closes it.
 */
final class LocalMetadataTask extends MetadataTask<AssetFileDescriptor> {

    LocalMetadataTask(MetadataHandler handler) {
        super(handler);
    }

    @Override
    Metadata read(AssetFileDescriptor source) {
        // The descriptor is closed on every path, also when setDataSource throws.
        try (AssetFileDescriptor fd = source) {
            // Released by hand: the retriever is AutoCloseable only from API 29.
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The asset lies inside the APK: only its own stretch of the file is the track.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                return ExtAudioMetadata.from(retriever);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // Not a file the retriever knows: the dialog then shows the item's own text alone.
            e.printStackTrace();
            return null;
        }
    }
}
