package com.SelvoVan;

/**
 * What a live stream's server reports about it. The shared empty() instance stands for "no info".
 */
final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("", 0, 0, 0, 0, 0, 0);

    final String songTitle;
    /** Non-zero when the stream is online. */
    final int streamStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;

    TrackInfo(String songTitle, int streamStatus, int currentListeners, int uniqueListeners,
              int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle != null ? songTitle : "";
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }
}
