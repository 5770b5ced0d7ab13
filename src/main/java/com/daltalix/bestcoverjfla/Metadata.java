package com.daltalix.bestcoverjfla;

/**
 * What a {@link MetadataTask} hands on: the common type of the tag info of a file
 * ({@link ExtAudioMetadata}) and the server info of a live stream ({@link ShoutcastInfo}), so one
 * handler interface serves every kind of track.
 */
class Metadata {
}
