package com.bellarix.dangdutevie;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's stored player settings.
 */
public class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * The stored player type; STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
