package com.daltalix.bestcoverjfla;

/**
 * How tracks reach the player. The ordinal is what the PLAYER_TYPE extra carries (STREAM is 0).
 */
enum PlayerType {
    /** Plays from the track's own location. */
    STREAM
}
