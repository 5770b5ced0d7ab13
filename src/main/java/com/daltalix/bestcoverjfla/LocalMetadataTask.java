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
    Metadata read(AssetFileDescriptor fd) {
        if (fd == null) {
            return null;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset lies inside the APK: only its own stretch of the file is the track.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return ExtAudioMetadata.from(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever knows: the dialog then shows the item's own text alone.
            Log.w(TAG, "Unreadable tags in " + fd, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Retriever not released", e);
            }
            try {
                fd.close();
            } catch (IOException e) {
                Log.w(TAG, "Descriptor not closed", e);
            }
        }
    }
}
