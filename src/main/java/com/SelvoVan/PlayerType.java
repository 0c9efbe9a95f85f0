package com.SelvoVan;

/**
 * How tracks are played; the app has the one MediaPlayer-based player.
 */
public enum PlayerType {
    STREAM
}
