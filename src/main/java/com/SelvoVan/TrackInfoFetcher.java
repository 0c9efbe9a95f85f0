package com.SelvoVan;

/**
 * Holds the callback through which a track info fetch reports its result.
 */
interface TrackInfoFetcher {

    interface Callback {
        void onTrackInfoLoaded(TrackInfo trackInfo);

        /**
         * The text that came back (or a message) and an error code.
         */
        void onError(String text, int errorCode);
    }
}
