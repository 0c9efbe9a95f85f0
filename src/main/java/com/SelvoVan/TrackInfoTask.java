package com.SelvoVan;

import android.os.AsyncTask;

/**
 * Fetches the track info of one item in the background and hands it to the listener on the main
 * thread. A cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Listener {
        void onTrackInfo(TrackInfo info);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null && !isCancelled()) {
            listener.onTrackInfo(info != null ? info : TrackInfo.empty());
        }
    }
}
