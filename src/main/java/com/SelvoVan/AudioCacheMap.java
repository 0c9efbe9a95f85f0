package com.SelvoVan;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: remote URI -> CacheItem, at most capacity entries. When a new entry would pass
 * the capacity, the least recently used one is dropped and its file deleted (deleteListener is
 * told). Every status change is passed to statusListener. All cached files live in one directory
 * in the app's storage, which init sets from a Context. The methods may be called from any thread.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared placeholder that holds nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static String cacheDirectory;

    AudioCacheApi.StatusListener statusListener;
    CacheDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;
    // entries dropped by the capacity rule during the current change, handled once the lock is
    // released
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // access order, so the eldest entry is the least recently used one
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    evicted.add(eldest);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Sets the cache directory: "audio_cache" in the app's external files directory (the cache
     * is kept where a mounted external storage is checked for), or in its files directory when
     * there is no external storage.
     */
    static void init(Context context) {
        if (context != null) {
            File base = context.getExternalFilesDir(null);
            if (base == null) {
                base = context.getFilesDir();
            }
            cacheDirectory = new File(base, "audio_cache").getAbsolutePath();
        }
    }

    String getDirectory() {
        return cacheDirectory != null ? cacheDirectory : "";
    }

    /**
     * A path in the cache directory for the file of uri: the last segment of its path, made safe
     * for a file name, after a hash of the whole uri so that equal names from different places
     * do not meet.
     */
    String createFilePath(String uri) {
        String name = null;
        try {
            name = Uri.parse(uri).getLastPathSegment();
        } catch (RuntimeException e) {
            // keep the default name
        }
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * True when the entry is marked as downloaded and names its file.
     */
    synchronized boolean hasFile(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached && item.fileName != null && item.fileName.length() > 0;
    }

    synchronized String getFileName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * The full path of the entry's file in the cache directory, or "" when it names none.
     */
    synchronized String getFilePath(String key) {
        String name = getFileName(key);
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * Only the name is kept; the file is looked for in the cache directory.
     */
    void setFilePath(String key, String path) {
        synchronized (this) {
            obtain(key).fileName = path != null ? new File(path).getName() : "";
        }
        deleteEvicted();
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        deleteEvicted();
        notifyStatus(key, status);
    }

    void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            obtain(key).cached = downloaded;
        }
        deleteEvicted();
    }

    void setProgress(String key, int progress) {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        deleteEvicted();
    }

    void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        deleteEvicted();
        notifyStatus(key, status);
    }

    void setPosition(String key, int position) {
        synchronized (this) {
            obtain(key).position = position;
        }
        deleteEvicted();
    }

    /**
     * Takes in the entries of other. Where both hold a key, other's entry wins, unless this one
     * has a downloaded file and other's has not.
     */
    void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }

        LinkedHashMap<String, CacheItem> theirs = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                theirs.put(e.getKey(), new CacheItem(e.getValue()));
            }
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null || !mine.cached || e.getValue().cached) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
        deleteEvicted();
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Deletes the files of entries the capacity rule dropped.
     */
    private void deleteEvicted() {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            if (evicted.isEmpty()) {
                return;
            }
            dropped = new ArrayList<>(evicted);
            evicted.clear();
        }

        for (Map.Entry<String, CacheItem> e : dropped) {
            String name = e.getValue().fileName;
            if (name != null && name.length() > 0) {
                File file = new File(getDirectory(), name);
                if (file.exists()) {
                    boolean success = file.delete();
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(e.getKey(), file.getPath(), success);
                    }
                }
            }
        }
    }

    /**
     * Writes the entries, least recently used first, as JSON. The file is replaced only once the
     * whole text is written.
     */
    void writeTo(File file) throws IOException {
        String text;
        synchronized (this) {
            try {
                JSONArray array = new JSONArray();
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    JSONObject o = new JSONObject();
                    o.put("key", e.getKey());
                    o.put("fileName", item.fileName != null ? item.fileName : "");
                    o.put("cached", item.cached);
                    o.put("status", item.status.name());
                    o.put("progress", item.progress);
                    o.put("position", item.position);
                    array.put(o);
                }
                text = new JSONObject().put("items", array).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        // one side file per thread, as a saver and an updater may write the same cache at once
        File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot write " + file);
        }
    }

    /**
     * Adds the entries written by writeTo. Nothing is told to the listeners.
     */
    void readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }

        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.fileName = o.optString("fileName", "");
                    item.cached = o.optBoolean("cached", false);
                    item.status = CacheItem.Status.valueOf(o.optString("status", "NONE"));
                    item.progress = o.optInt("progress", 0);
                    item.position = o.optInt("position", 0);
                    items.put(o.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        deleteEvicted();
    }
}
