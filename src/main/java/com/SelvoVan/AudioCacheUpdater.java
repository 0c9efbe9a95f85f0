package com.SelvoVan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one (SET_DOWNLOADED): the
 * cache AUDIO_CACHE_FILENAME, as registered or else as read from its file, gets KEY marked
 * downloaded at PATH and is written back. SAVED, or ERROR, carries the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService, so it must enter the foreground itself.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.SelvoVan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra("com.SelvoVan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.SelvoVan.extra.KEY");
        String path = intent.getStringExtra("com.SelvoVan.extra.PATH");
        String result = "ERROR";

        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);

                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    if (file.exists()) {
                        cache.readFrom(file);
                    }
                }

                cache.setFilePath(key, path);
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent("com.SelvoVan.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
