package com.daltalix.bestcoverjfla;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, or STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant. Stored values must therefore be exact constant names.
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
