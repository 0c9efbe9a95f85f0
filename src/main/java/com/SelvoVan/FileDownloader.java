/*
 * Handles download and cancel intents one at a time on the IntentService worker thread, while
 * onStartCommand records cancels on arrival in the shared cancels map. A download runs through
 * checks on the request, any matching cancel and an existing target, then the HTTP request and its
 * MIME type. It streams into a ".part" file and renames that file onto the target. Between reads
 * the worker looks at the map, so a cancel sent during a download stops it. Every outcome is
 * reported by a local broadcast.
 */
package com.SelvoVan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another. Each broadcast carries the request's
 * extras back (AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME ...): DOWNLOADING when it starts,
 * PROGRESS with PROGRESS_BYTES and TOTAL_BYTES, then DOWNLOADED, CANCELLED or ERROR with
 * ERROR_MESSAGE. A CANCEL request for a URI stops the running download of it and every queued
 * one that was requested before the cancel.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.SelvoVan.FileDownloader.action.CANCEL";
    /**
     * Each reply's action is this prefix plus the event word, for example the prefix followed by
     * "PROGRESS".
     */
    private static final String BROADCAST = "com.SelvoVan.FileDownloader.broadcast.";

    // URI -> time of its latest cancel request
    private final ConcurrentHashMap<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, on arrival, because the worker is busy with the download it
     * stops. It is still queued as well, and drops its record once the requests before it are
     * done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.SelvoVan.extra.FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP takes its arrival time. Keeping the larger of the old
                // and new times means a later cancel never lowers the cutoff.
                long time = intent.getLongExtra("com.SelvoVan.extra.TIMESTAMP", System.currentTimeMillis());
                Long old = cancels.get(uri);
                cancels.put(uri, old != null ? Math.max(old, time) : time);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.SelvoVan.extra.FROM_URI");
            if (uri != null) {
                Long time = cancels.get(uri);
                // The record goes only if no newer cancel has raised it; remove(uri, time) also
                // leaves it if it changed after the read. A queued cancel without TIMESTAMP
                // compares against Long.MAX_VALUE, so it always qualifies.
                if (time != null && time <= intent.getLongExtra("com.SelvoVan.extra.TIMESTAMP", Long.MAX_VALUE)) {
                    cancels.remove(uri, time);
                }
            }
            return;
        }

        download(intent);
    }

    /**
     * A request made at or before the latest cancel for its URI is cancelled: a request at 1000
     * with a cancel at 1200 gives true, a request at 1300 gives false.
     */
    private boolean isCancelled(String uri, long requestTime) {
        Long time = cancels.get(uri);
        return time != null && requestTime <= time;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.SelvoVan.extra.FROM_URI");
        String toPath = request.getStringExtra("com.SelvoVan.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI stops it.
        long requestTime = request.getLongExtra("com.SelvoVan.extra.TIMESTAMP", 0);

        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(request, getString(R.string.download_error_request));
            return;
        }

        if (isCancelled(fromUri, requestTime)) {
            send(request, "CANCELLED");
            return;
        }

        // Without OVERWRITE a complete file already at the target is kept.
        File target = new File(toPath);
        if (!request.getBooleanExtra("com.SelvoVan.extra.OVERWRITE", false) && target.exists()) {
            send(request, "DOWNLOADED");
            return;
        }

        send(request, "DOWNLOADING");

        // The data goes to a side file that replaces the target only when complete.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            String accept = request.getStringExtra("com.SelvoVan.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Only 2xx statuses go on; the status code goes into the error message.
            if (code < 200 || code >= 300) {
                sendError(request, getString(R.string.download_error_http, code));
                return;
            }

            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters are cut off and the type is lowercased, so "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg".
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.SelvoVan.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    sendError(request, getString(R.string.download_error_type, mimeType));
                    return;
                }
            }

            // getContentLengthLong is -1 when the length is unknown; clamping makes PROGRESS
            // report a total of 0 in that case.
            long total = Math.max(connection.getContentLengthLong(), 0);
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }

            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);

            try {
                byte[] buffer = new byte[16384];
                int n;
                // Cancels are checked before each write, so a cancel stops the download within one
                // 16 KiB buffer.
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled(fromUri, requestTime)) {
                        out.close();
                        part.delete();
                        send(request, "CANCELLED");
                        return;
                    }

                    out.write(buffer, 0, n);
                    done += n;

                    // Progress goes out after each 64 KiB or more; with full 16 KiB reads that is
                    // every fourth buffer.
                    if (done - reported >= 65536) {
                        sendProgress(request, done, total);
                        reported = done;
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // This catches a cancel that came during the last read, before the target is touched.
            if (isCancelled(fromUri, requestTime)) {
                part.delete();
                send(request, "CANCELLED");
                return;
            }

            // With an unknown length, the written byte count stands in as the total, so the last
            // PROGRESS shows done equal to total.
            sendProgress(request, done, total > 0 ? total : done);

            // The old file is removed before the rename, so if the rename fails nothing remains at
            // toPath.
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                part.delete();
                sendError(request, getString(R.string.unable_to_write_file, toPath));
                return;
            }

            send(request, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // The part file is removed on any failure, and the message falls back to toString when
            // the exception has none.
            part.delete();
            sendError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The reply carries every extra of the request back, so receivers can tell which request it
     * answers.
     */
    private Intent reply(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    private void send(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, what));
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = reply(request, "PROGRESS");
        intent.putExtra("com.SelvoVan.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.SelvoVan.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply(request, "ERROR");
        intent.putExtra("com.SelvoVan.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
