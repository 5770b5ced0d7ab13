package com.daltalix.bestcoverjfla;

/**
 * Receives the tags looked up for one track; null when none could be read.
 */
interface TrackInfoListener {
    /**
     * Implementations must accept null, which means the tags could not be read.
     */
    void onTrackInfo(ExtAudioMetadata info);
}
