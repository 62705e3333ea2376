package com.fensaDex;

import android.content.Context;

/**
 * Player settings of the screens.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
