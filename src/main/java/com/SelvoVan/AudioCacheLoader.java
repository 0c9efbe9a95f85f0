package com.SelvoVan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory into a new AudioCacheMap and
 * registers it under that name, then broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. FILENAME and MERGE_AND_DELETE go back with the answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.SelvoVan.extra.FILENAME");
        String result;

        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        }
        else {
            File file = getFileStreamPath(filename);

            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            }
            else {
                try {
                    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    cache.readFrom(file);
                    AudioCacheService.registerCache(filename, cache);
                    result = "LOADED";
                } catch (IOException e) {
                    result = "ERROR";
                }
            }
        }

        Intent broadcast = new Intent("com.SelvoVan.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelvoVan.extra.FILENAME", filename);
        broadcast.putExtra("com.SelvoVan.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.SelvoVan.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
