package com.daltalix.bestcoverjfla;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset's file descriptor, giving
 * {@link ExtAudioMetadata}, or null when they can't be read. The task owns the descriptor and
 * closes it.
 */
final class LocalMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private static final String TAG = "LocalMetadataTask";

    LocalMetadataTask(MetadataHandler handler) {
        super(handler);
    }

    @Override
    Metadata read(AssetFileDescriptor source) {
        try (AssetFileDescriptor fd = source; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The asset lies inside the APK: only its own stretch of the file is the track.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return ExtAudioMetadata.from(retriever);
        } catch (IOException | RuntimeException e) {
            // Not a file the retriever knows: the dialog then shows the item's own text alone.
            Log.w(TAG, "Unreadable tags in " + source, e);
            return null;
        }
    }
}
