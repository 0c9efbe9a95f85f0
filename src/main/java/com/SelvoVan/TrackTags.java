package com.SelvoVan;

/**
 * Artist, album and year tags of a track.
 */
final class TrackTags {
    String artist;
    String album;
    String year;
}
