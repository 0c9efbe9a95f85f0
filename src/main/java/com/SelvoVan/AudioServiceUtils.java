package com.SelvoVan;

import android.app.Activity;

/**
 * Settings of the audio screens that come from the build.
 */
public final class AudioServiceUtils {

    private AudioServiceUtils() {
    }

    /**
     * The ad configuration for the activity. This build has no ad network, so there is none and
     * the result is always null.
     */
    public static Object getConfig(Activity activity) {
        return null;
    }
}
