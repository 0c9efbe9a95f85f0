package com.SelvoVan;

/**
 * One entry of an AudioCacheMap: the state of a remote file in the audio cache. fileName is the
 * bare name of the cached file inside the cache directory; cached tells that the file was
 * downloaded completely.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    boolean cached;
    String fileName = "";
    Status status = Status.NONE;
    // bytes downloaded so far, as the downloader reports them
    int progress;
    // the stored playback position in milliseconds
    int position;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        this.cached = other.cached;
        this.fileName = other.fileName;
        this.status = other.status;
        this.progress = other.progress;
        this.position = other.position;
    }

    /**
     * A new item with no file and status NONE.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
