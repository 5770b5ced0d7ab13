package com.daltalix.bestcoverjfla;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a bundled or remote audio file. A tag the file does not have is "", never null, so
 * the track-info dialog can treat missing and empty alike.
 */
class ExtAudioMetadata extends Metadata {

    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is set. Many files carry only the album
     * artist, so that stands in for a missing artist.
     */
    static ExtAudioMetadata from(MediaMetadataRetriever retriever) {
        final ExtAudioMetadata metadata = new ExtAudioMetadata();
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // An artist tag of only spaces is empty after trimming, so it falls back too.
        if (metadata.artist.isEmpty()) {
            metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        // Trimmed, so a tag of only spaces counts as missing and lets the album artist stand in
        // for the artist.
        return value != null ? value.trim() : "";
    }
}
