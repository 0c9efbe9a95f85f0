package com.SelvoVan;

/**
 * Receives the tags read from a track; null when the track has none.
 */
interface TrackTagsListener {
    void onLoaded(TrackTags trackTags);
}
