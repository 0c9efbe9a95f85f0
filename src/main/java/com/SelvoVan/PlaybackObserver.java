package com.SelvoVan;

/**
 * The type of Audio71720.playbackObserver, a field that is never given a value.
 */
public class PlaybackObserver {
}
