/*
 * Handles each request on the IntentService's single worker thread. onHandleIntent reads the item,
 * folder and type from the extras and opens the source with open. It then stores the sound with
 * saveThroughMediaStore or saveToFile, depending on the Android version, and makes the resulting
 * content URI the default. Both save paths share describe for the MediaStore columns, copy for the
 * byte transfer and folderFor for the folder name. Any IOException or RuntimeException is logged
 * and turns the result broadcast into ERROR, so no exception leaves the service.
 */
package com.SelvoVan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track (a bundled
 * file from assets/&lt;folder&gt;/&lt;file&gt;, or a remote file) is copied to the matching public
 * folder of external storage (Ringtones, Notifications or Alarms), registered in the MediaStore
 * with the matching flag and made the default of its type. RINGTONE_SET or ERROR is broadcast
 * locally when done.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    /**
     * Extra keys of a request: the parcelable AudioItem, the asset folder for bundled files and a
     * RingtoneManager type constant.
     */
    static final String AUDIO_ITEM = "com.SelvoVan.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.SelvoVan.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.SelvoVan.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the local result broadcast; exactly one of the two is sent per request.
     */
    static final String RINGTONE_SET = "com.SelvoVan.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.SelvoVan.SetRingtoneService.ERROR";

    /**
     * Used for both the connect and the read timeout of the download, 30 s each.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type given, the phone ringtone is set.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR and becomes RINGTONE_SET only after the default is set, so a throw at
        // any earlier step leaves the failure action.
        String action = ERROR;
        try {
            if (audioItem == null || audioItem.url == null) {
                throw new IOException("No track given");
            }
            // The stored file is named after the last URL segment, e.g. ".../tones/bell.mp3" gives
            // "bell.mp3"; when no segment is found, the name falls back to "sound".
            String name = Uri.parse(audioItem.url).getLastPathSegment();
            if (name == null || name.length() == 0) {
                name = "sound";
            }
            Uri uri;
            InputStream in = open(audioItem, audioFolder);
            try {
                // From Android 10 on, apps reach the public folders through the MediaStore only.
                uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? saveThroughMediaStore(in, name, audioItem, type)
                        : saveToFile(in, name, audioItem, type);
            }
            finally {
                // Closes the source even when saving fails; the output side is closed inside copy.
                in.close();
            }
            // A RuntimeException from this call is caught below like the earlier failures and ends
            // in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = RINGTONE_SET;
        }
        catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }

        Intent result = new Intent(action);
        // With this category on the intent, only receivers whose filter also lists
        // CATEGORY_DEFAULT match the broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns an open stream that the caller must close. For a remote file, any HTTP status other
     * than 200 throws before any bytes are read.
     */
    private InputStream open(AudioItem audioItem, String audioFolder) throws IOException {
        if (audioItem.isAsset()) {
            // Asset paths are relative to the playlist's audio folder, as on the screen.
            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioItem.url : audioItem.url;
            // E.g. folder "tones" and url "bell.mp3" open "tones/bell.mp3"; a null or empty folder
            // opens the url as it is.
            return getAssets().open(path);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // Released here because the caller never gets this connection when the status is
            // rejected.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + audioItem.url);
        }
        return connection.getInputStream();
    }

    /**
     * The entry is inserted first to get a URI to write to, then filled with the bytes;
     * RELATIVE_PATH puts it in the type's public folder.
     */
    private Uri saveThroughMediaStore(InputStream in, String name, AudioItem audioItem, int type) throws IOException {
        ContentValues values = describe(name, audioItem, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderFor(type));
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Not registered in the media store: " + name);
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Cannot write " + uri);
            }
            copy(in, out);
        }
        catch (IOException | RuntimeException e) {
            // Removes the entry that was just inserted, so a failed write leaves no empty or
            // partial sound registered, and then passes the failure on.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /**
     * Before Android 10: the file is written to the public folder and then registered under its
     * path, replacing a former entry for the same path.
     */
    private Uri saveToFile(InputStream in, String name, AudioItem audioItem, int type) throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(folderFor(type));
        // mkdirs is tried only when the folder is missing; if it returns false, the folder could
        // not be made.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File file = new File(folder, name);
        // Overwrites any file of the same name in the folder; copy closes the FileOutputStream.
        copy(in, new FileOutputStream(file));

        String path = file.getAbsolutePath();
        ContentValues values = describe(name, audioItem, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("Not registered in the media store: " + path);
        }
        return uri;
    }

    /**
     * Columns shared by both save paths: the item's title, or the file name when the title is
     * empty; a MIME type guessed from the extension; the flag that matches the type; and IS_MUSIC
     * as false.
     */
    private static ContentValues describe(String name, AudioItem audioItem, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : name);
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        if (extension != null && extension.length() > 0) {
            // Lowercased before the lookup, e.g. "BELL.MP3" gives "MP3", which is looked up as
            // "mp3"; when no MIME type is known, the column is left out.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Copies in 8 KiB chunks until the end of the stream. It closes only the output, so the caller
     * stays in charge of the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * Any type other than notification or alarm, including unknown values, gets the ringtone
     * folder.
     */
    private static String folderFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return Environment.DIRECTORY_NOTIFICATIONS;
            }
            case RingtoneManager.TYPE_ALARM: {
                return Environment.DIRECTORY_ALARMS;
            }
            case RingtoneManager.TYPE_RINGTONE:
            default: {
                return Environment.DIRECTORY_RINGTONES;
            }
        }
    }
}
