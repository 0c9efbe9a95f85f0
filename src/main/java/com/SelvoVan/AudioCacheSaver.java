package com.SelvoVan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the file of that name in the app's files
 * directory, then broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification for services started with startForegroundService, on the audio cache's
     * channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.status_saving_cache)).setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).setShowWhen(false).build();
    }

    // Started with startForegroundService, so it must enter the foreground itself.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.SelvoVan.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        String result = "ERROR";

        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent("com.SelvoVan.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelvoVan.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
