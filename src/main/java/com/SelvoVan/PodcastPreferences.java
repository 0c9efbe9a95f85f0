package com.SelvoVan;

import android.content.Context;

public class PodcastPreferences {

    /**
     * There is no setting to choose another player, so this is always STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
