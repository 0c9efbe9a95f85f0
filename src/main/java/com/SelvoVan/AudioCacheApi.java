package com.SelvoVan;

import android.app.PendingIntent;

/**
 * What the audio cache offers: downloads into the cache, deletion of cached copies and the state
 * of each entry, keyed by the remote URI.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String fileKey, CacheItem.Status status);
    }

    boolean queueDownload(String fromUri);

    boolean downloadItem(String fromUri, boolean replaceExisting, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isItemCached(String fromUri);

    boolean hasItemFile(String fromUri);

    String getItemFilePath(String fromUri);

    String getItemFileName(String fromUri);

    String getCacheDirectory();

    void setItemStatus(String key, CacheItem.Status status);

    void setItemSaved(String key, boolean saved);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);
}
