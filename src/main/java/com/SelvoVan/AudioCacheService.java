/*
 * Keeps a map of audio cache entries keyed by URL and turns API calls and start intents into work
 * for other services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write named cache files, and AudioCacheUpdater records downloads for a cache that is not
 * current. Their results arrive as local broadcasts, which four inner receivers turn into map
 * updates and this service's AudioCache broadcasts. The static registry holds maps by cache name,
 * currentKey names the map in use, and pendingKeys with activeCount decide when foreground ends.
 * onCreate must run first, since all output goes through the broadcaster it creates.
 */
package com.SelvoVan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the AudioCacheApi methods on this instance through the binder from onBind,
 * and start intents reach the same methods through onStartCommand. Both paths therefore share one
 * map and one set of pending downloads.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so maps outlive a service instance and can be looked up by cache name from anywhere
     * in the process. The registry is created on the first registration with a non-empty key.
     * After that, entries are only replaced or removed one at a time, and the registry itself is
     * never reset.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Given to every map this service creates or adopts: in the constructor, onCreate,
     * setCurrentKey and the merge branch of the loader receiver. A deletion reported by whichever
     * map is current therefore becomes a DELETED broadcast, or an ERROR broadcast carrying the
     * unable_to_delete_file message.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback;

    /**
     * The map every AudioCacheApi call reads and writes. setCurrentKey and the merge branch of the
     * loader receiver swap it for a registered map. onDestroy sets it to null, which is why the
     * API methods check it before use.
     */
    AudioCacheMap cache;

    /**
     * Name of the cache file the current map is loaded from and saved under; empty means none.
     * SAVE_CACHE and LOAD_CACHE intents without a filename fall back to it. Downloads are stamped
     * with it so their results can be matched to the map that asked for them.
     */
    String currentKey = "";
    /**
     * URLs of downloads started, or seen starting, by this instance. It is null rather than empty
     * when nothing is pending: every removal sets it to null once the set empties, and isPending
     * treats null as no pending URL.
     */
    private Set<String> pendingKeys;
    /**
     * lastChangeTime is stamped on every map status change and after a load or merge; lastSaveTime
     * is stamped only when a SAVED result matches savingFile. Both start at 0, so a fresh service
     * counts as unchanged until its first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * savingFile and loadingFile name the save and the load in flight, and become empty once the
     * matching result broadcast arrives. A request for the same name is ignored until then. Both
     * start as null, and onCreate sets them to empty.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A load waiting for the current save to end. Each SAVED, CANCELLED or ERROR result of a
     * matching save starts it and then clears it. loadFile and a plain LOADED result also clear it
     * when they cover the same name.
     */
    private String queuedFile = "";
    /**
     * Local broadcast manager, set in onCreate. Every broadcast this service sends and every
     * result it listens for goes through it, so neither side reaches other apps.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * The four result receivers are registered in onCreate only while null, and are unregistered
     * and set back to null in onDestroy. A service instance therefore holds at most one
     * registration of each.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra status listener, called after the STATUS_CHANGE broadcast when it is set.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Downloads begun under the foreground notification and not yet ended. downloadItem adds one
     * for each download it starts, and a terminal result counted as pending subtracts one. At zero
     * the service saves if changed and leaves the foreground. Example: two downloads make it 2;
     * the first DOWNLOADED drops it to 1 and the notification stays; the second drops it to 0.
     */
    private int activeCount;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates and each new download only change the content of
     * the notification posted under the audio_download_notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Installed as statusListener of the current map in onCreate, in setCurrentKey and in the
     * merge branch of the loader receiver.
     */
    private AudioCacheApi.StatusListener cacheItemListener;

    /**
     * deleteCallback must exist before the first map is built, because that map takes it in its
     * constructor. The status listener is attached to the map only in onCreate, after broadcaster
     * is set, because the listener sends through it.
     */
    public AudioCacheService() {
        deleteCallback = new AudioCacheMap.CacheDeleteListener() {
            // Turns a map's deletion report into a DELETED broadcast carrying both the URL and the
            // path, or into an ERROR broadcast keyed by the URL whose message names the path.
            @Override
            public final void onFileDeleted(final String fromUri, final String toPath, boolean success) {
                if (success) {
                    AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };

        // This first map is not registered under any name. It serves until setCurrentKey or a
        // merge replaces it.
        this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteCallback);

        cacheItemListener = new AudioCacheApi.StatusListener() {
            @Override
            public final void onStatusChanged(final String fileKey, final CacheItem.Status status) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.SelvoVan.AudioCache.broadcast.STATUS_CHANGE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status travels as its enum constant name rather than as the enum, and the
                // key travels under the FILE extra.
                broadcastIntent.putExtra("com.SelvoVan.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.SelvoVan.extra.FILE", fileKey);
                AudioCacheService.this.broadcaster.sendBroadcast(broadcastIntent);

                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fileKey, status);
                }
            }
        };

    }

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Stores, replaces or removes the map registered under a cache name. A null or empty key is
     * ignored, and a null map removes the key. The registry is a ConcurrentHashMap, which allows
     * lookups and updates from several threads.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(key, cache);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getRegisteredCache(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }

        return null;
    }

    /**
     * Reads the notfound_ flag for a cache name from the private AudioCacheService preferences.
     * Returns false when the name is empty or the flag was never written.
     */
    static boolean isMarkedNotFound(Context appCtx, String cacheKey) {
        if (cacheKey.length() > 0) {
            boolean result = false;
            SharedPreferences prefs = appCtx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + cacheKey, false);
            }

            return result;
        }

        return false;
    }

    /**
     * Sets the notfound_ flag for a cache name. apply() writes it in the background and reports no
     * result. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context appCtx, String cacheKey) {
        if (cacheKey != null && cacheKey.length() > 0) {
            SharedPreferences prefs = appCtx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Creates the set on first use. Because it is a set, it keeps one entry however often the same
     * URL is added, so one removal releases it.
     */
    private void addPendingKey(String key) {
        if (this.pendingKeys == null) {
            this.pendingKeys = new android.support.v4.util.ArraySet<>();
        }

        this.pendingKeys.add(key);
    }

    /**
     * Raises activeCount and posts the notification as the foreground one. Repeated calls reuse
     * the same id, so several downloads share one notification while the count records each of
     * them.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Starts a save of the current map under currentKey. startSaverService does nothing when
     * currentKey is empty or a save of that name is already running.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            System.currentTimeMillis();
            this.startSaverService(this.currentKey, this.cache);
        }
    }

    /**
     * Channel audio_cache is created in onCreate on Android O and later. The notification is
     * ongoing and alerts only once, so repeated progress updates stay silent. The title is fixed;
     * only the text and progress change.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Ignores a null or empty name, a null map, or a name equal to savingFile. The map is put in
     * the registry under the same name the intent carries. savingFile is set before the service
     * starts, so an immediate repeat is rejected. The saver is started with
     * startForegroundService, which on Android O and later requires it to call startForeground
     * soon after it starts.
     */
    private void startSaverService(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cache);
            intent.putExtra("com.SelvoVan.extra.FILENAME", filename);
            this.savingFile = filename;
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Sent when downloadItem finds the file already present, in place of starting a download.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.SelvoVan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelvoVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.SelvoVan.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by the downloader and updater receivers to report a finished download.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.SelvoVan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelvoVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.SelvoVan.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    boolean isPending(String fromUri) {
        return this.pendingKeys != null && fromUri != null && this.pendingKeys.contains(fromUri);
    }

    /**
     * An error with an empty FILE and no message, so receivers cannot tell which item or cache
     * failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.SelvoVan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelvoVan.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * An error that names the item or cache in FILE and carries a readable message.
     */
    void broadcastErrorMessage(String cacheKey, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.SelvoVan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelvoVan.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.SelvoVan.extra.FILE", cacheKey);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Tells clients that a cache file has been loaded, or merged in the merge-and-delete case.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.SelvoVan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelvoVan.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled load and a cancelled save; the action and the extra are the same
     * in both cases.
     */
    void broadcastCancelled(String filename) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.SelvoVan.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.SelvoVan.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(cancelIntent);
    }

    /**
     * Sent after a file deletion succeeds, whether the map's callback or deleteItem's FileDeleter
     * reported it.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.SelvoVan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.SelvoVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.SelvoVan.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes the cache named cacheKey current. If no map is registered under that name, a new empty
     * map is registered and a load is started; load is not consulted in this case. If a map is
     * registered, it is adopted and rewired to this service's listeners. When load is true and it
     * differs from the map in use, the map in use is handed to its merge first. Example: after a
     * LOADED result for current cache a, a registered map that differs from the one in use
     * receives it through merge and replaces it.
     */
    final void setCurrentKey(String cacheKey, boolean load) {
        AudioCacheMap registeredCache = AudioCacheService.getRegisteredCache(cacheKey);

        if (registeredCache == null) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteCallback);
            this.cache.statusListener = this.cacheItemListener;
            AudioCacheService.registerCache(cacheKey, this.cache);
            this.loadFile(cacheKey);
        } else {
            registeredCache.deleteListener = this.deleteCallback;
            registeredCache.statusListener = this.cacheItemListener;

            if (load && this.cache != null && registeredCache != this.cache) {
                registeredCache.merge(this.cache);
            }

            this.cache = registeredCache;
        }

        this.currentKey = cacheKey;
    }

    @Override // com.SelvoVan.AudioCacheApi
    public final boolean queueDownload(String fromUri) {
        return this.downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true at once for a URL that is already pending, without starting a second download.
     * Returns false with no map or an empty URL. Unless replaceExisting is set, an entry whose
     * file still exists is marked READY and reported as already cached. An entry whose file is
     * gone falls through and is downloaded again. With no network it returns false before any
     * status change.
     */
    @Override // com.SelvoVan.AudioCacheApi
    public final boolean downloadItem(String fromUri, boolean replaceExisting, final boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPending(fromUri)) {
            return true;
        }

        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!replaceExisting && this.cache.hasFile(fromUri)) {
            String filePath = this.cache.getFilePath(fromUri);
            File file = new File(filePath);
            if (file.exists()) {
                this.cache.setStatus(fromUri, CacheItem.Status.READY);
                this.broadcastAlreadyCached(fromUri, filePath);
                return true;
            }
        }

        if (!NetworkUtil.isAvailable()) {
            return false;
        }

        // The entry is marked QUEUED and given a new file path inside the cache directory; mkdirs
        // creates that directory if it is missing.
        this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        File dir = new File(this.cache.getDirectory());
        dir.mkdirs();
        String targetPath = this.cache.createFilePath(fromUri);
        this.cache.setFilePath(fromUri, targetPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.SelvoVan.extra.FROM_URI", fromUri);
        // TO_PATH is read back from the entry just written, so the downloader writes exactly where
        // the map will look.
        intent.putExtra("com.SelvoVan.extra.TO_PATH", this.cache.getFilePath(fromUri));
        intent.putExtra("com.SelvoVan.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.SelvoVan.extra.AUTOPLAY", autoplay);
        // Stamps the download with the cache it was started for. FileDownloaderReceiver compares
        // this to currentKey to choose between updating the current map and forwarding the result
        // to AudioCacheUpdater.
        intent.putExtra("com.SelvoVan.extra.AUDIO_CACHE_FILENAME", this.currentKey);
        intent.putExtra("com.SelvoVan.extra.TIMESTAMP", java.lang.System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.SelvoVan.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // OVERWRITE is always false here. replaceExisting only decides whether the existing-file
        // check above runs.
        intent.putExtra("com.SelvoVan.extra.OVERWRITE", false);
        // text/html is listed as a type the downloader is told not to accept, while the Accept
        // header asks for audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.SelvoVan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Only a download that is really started enters the foreground and raises activeCount by
        // one; its terminal broadcast lowers it again.
        startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
        this.startService(intent);
        // The URL becomes pending only once the download has started. The pending check at the top
        // then stops a second request for it until a terminal result removes it.
        this.addPendingKey(fromUri);

        return true;
    }

    @Override // com.SelvoVan.AudioCacheApi
    public final boolean deleteItem(final String fromUri) {
        // A delete needs a non-empty key and an entry with a file; otherwise it returns false.
        // Once accepted it returns true before the deletion finishes, and the outcome arrives as a
        // DELETED or ERROR broadcast.
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && this.cache.hasFile(fromUri)) {
            // The entry is reset in the map it was deleted from, which outlives this service.
            final AudioCacheMap cache = this.cache;
            // Captured as final for the callback, which also reports it in the DELETED or ERROR
            // broadcast.
            final String filePath = this.cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);

                if (file.exists()) {
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, filePath);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });

                    fileDeleter.execute(new String[]{filePath});
                } else {
                    // A file that is already gone is treated as deleted: the entry is reset at
                    // once and no broadcast is sent.
                    this.cache.setDownloaded(fromUri, false);
                    this.cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            // True is also returned when the entry's path is empty, although nothing changes then.
            return true;
        }

        return false;
    }

    @Override // com.SelvoVan.AudioCacheApi
    public final CacheItem getItem(String fromUri) {
        // Falls back to CacheItem.empty() when the service has no map, for instance after
        // onDestroy.
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override // com.SelvoVan.AudioCacheApi
    public final boolean isItemCached(String fromUri) {
        return this.cache != null && this.cache.contains(fromUri);
    }

    @Override // com.SelvoVan.AudioCacheApi
    public final boolean hasItemFile(String fromUri) {
        return this.cache != null && this.cache.hasFile(fromUri);
    }

    @Override // com.SelvoVan.AudioCacheApi
    public final String getItemFilePath(String fromUri) {
        // The path, name and directory getters return an empty string when there is no map.
        return this.cache != null ? this.cache.getFilePath(fromUri) : "";
    }

    @Override // com.SelvoVan.AudioCacheApi
    public final String getItemFileName(String fromUri) {
        return this.cache != null ? this.cache.getFileName(fromUri) : "";
    }

    @Override // com.SelvoVan.AudioCacheApi
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    /**
     * These setters do nothing without a map; otherwise they pass straight through to it.
     */
    @Override // com.SelvoVan.AudioCacheApi
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    @Override // com.SelvoVan.AudioCacheApi
    public final void setItemSaved(String key, boolean saved) {
        if (this.cache != null) {
            this.cache.setDownloaded(key, saved);
        }
    }

    @Override // com.SelvoVan.AudioCacheApi
    public final void setItemProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    @Override // com.SelvoVan.AudioCacheApi
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentKey.
     */
    void saveFile(String filename) {
        startSaverService(filename, this.cache);
    }

    /**
     * The named cache stops being current. Its map stays registered, so a save started for it can
     * still find it.
     */
    void closeCache(String cacheKey) {
        if (cacheKey != null && cacheKey.equals(this.currentKey)) {
            this.currentKey = "";
        }
    }

    /**
     * The path of a cached file's bare name in the cache directory.
     */
    String getCachePath(String fileName) {
        return new File(this.getCacheDirectory(), fileName).getPath();
    }

    /**
     * Stores the playback position of a track that has a cache entry.
     */
    void setPosition(String key, int position) {
        if (this.cache != null && this.cache.contains(key)) {
            this.cache.setPosition(key, position);
        }
    }

    /**
     * Starts AudioCacheLoader for a cache name unless the name is empty or already loading.
     * loadingFile is set before the start, so a repeat is rejected. A matching queuedFile is
     * cleared, so the saver receiver does not load it again.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.SelvoVan.extra.FILENAME", filename);
            this.loadingFile = filename;
            this.startService(intent);

            if (filename.equals(this.queuedFile)) {
                this.queuedFile = "";
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder around this instance.
     */
    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcaster is created before the map's status listener is attached and before the
     * receivers are registered, because both send or receive through it.
     */
    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();

        // NetworkUtil and the cache directory of the maps need the application context.
        NetworkUtil.init(this);
        AudioCacheMap.init(this);

        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the builder's "audio_cache". It uses low importance,
            // secret lockscreen visibility, and no badge, lights or vibration.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Keeps the map already set, and replaces it only when it is missing or is
        // AudioCacheMap.EMPTY.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
        }

        this.cache.statusListener = this.cacheItemListener;

        if (this.downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.SelvoVan.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.SelvoVan.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.SelvoVan.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.SelvoVan.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.SelvoVan.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.SelvoVan.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.SelvoVan.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.SelvoVan.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, saverIntentFilter);
                // A new receiver means no save result is awaited yet, so savingFile starts empty;
                // loadingFile is handled the same way below.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.SelvoVan.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.SelvoVan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.SelvoVan.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.SelvoVan.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, loaderIntentFilter);
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.SelvoVan.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.SelvoVan.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.SelvoVan.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no result arrives during teardown. saveIfChanged
     * then runs with savingFile already empty, so an earlier save does not block it, and it
     * registers the map before the saver starts. The listeners are detached because that
     * registered map outlives this instance and would otherwise keep calling into it.
     */
    @Override // android.app.Service
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();

        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override // android.app.Service
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall
     * back to currentKey when FILENAME is missing or empty. SAVE_CACHE with ONLY_IF_CHANGED skips
     * the save unless hasChangedSinceSave is true. DOWNLOAD and DELETE forward to the API methods
     * and drop their results. START_NOT_STICKY means the system does not restart the service after
     * killing it unless new intents are waiting.
     */
    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.SelvoVan.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.SelvoVan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.SelvoVan.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                filename = this.currentKey;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.SelvoVan.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || this.hasChangedSinceSave()) {
                this.saveFile(filename);
            }
        } else if (action.equals("com.SelvoVan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.SelvoVan.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                filename = this.currentKey;
            }

            this.loadFile(filename);
        } else if (action.equals("com.SelvoVan.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.SelvoVan.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.SelvoVan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.SelvoVan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.SelvoVan.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.SelvoVan.extra.AUTOPLAY_INTENT");
            this.downloadItem(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.SelvoVan.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.SelvoVan.extra.FROM_URI");
            this.deleteItem(key);
        }

        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheLoader results: LOADED, FILE_NOT_FOUND, CANCELLED and ERROR. Results
     * flagged MERGE_AND_DELETE concern a cache file being folded into the current one; the others
     * concern loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SelvoVan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.SelvoVan.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.SelvoVan.extra.MERGE_AND_DELETE", false);

                    // In the merge case, the map registered for another name receives the current
                    // map through merge, becomes the current map and is registered under
                    // currentKey. Its own file in the app's files directory is deleted in the
                    // background with the result ignored. The name is then flagged not found and
                    // dropped from the registry. If the name is currentKey, or no map is
                    // registered under it, nothing happens and no LOADED broadcast is sent.
                    if (mergeAndDelete) {
                        boolean merged = false;

                        // merge the loaded cache into the current one, then delete its file
                        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentKey)) {
                            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);

                            if (cache != null) {
                                cache.deleteListener = AudioCacheService.this.deleteCallback;
                                cache.statusListener = AudioCacheService.this.cacheItemListener;

                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.merge(AudioCacheService.this.cache);
                                }

                                AudioCacheService.this.cache = cache;
                                AudioCacheService.registerCache(AudioCacheService.this.currentKey, AudioCacheService.this.cache);
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });

                                    deleter.execute(new String[]{filePath});
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        // The merged map differs from the last saved file, so lastChangeTime is
                        // stamped for the next save to write it.
                        if (merged) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while its name is still current, so a
                        // result for a cache closed since then is dropped. setCurrentKey with load
                        // true adopts the loaded map and merges the one in use.
                        if (filename.equals(AudioCacheService.this.currentKey)) {
                            AudioCacheService.this.setCurrentKey(filename, true);

                            if (filename.equals(AudioCacheService.this.queuedFile)) {
                                AudioCacheService.this.queuedFile = "";
                            }

                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            } else if ("com.SelvoVan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.SelvoVan.extra.FILENAME");

                // Only the load in flight is reported, so a late cancel for an older load is
                // ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.SelvoVan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.SelvoVan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.SelvoVan.extra.MERGE_AND_DELETE", false);

                // In the merge case a missing file is only flagged not found, and no client is
                // told.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.SelvoVan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.SelvoVan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.SelvoVan.extra.MERGE_AND_DELETE", false);

                // Errors in the merge case are dropped. Other errors are reported only for the
                // load in flight, without the name or a message.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight and ignores results for any other
     * name. Each outcome clears savingFile and then starts a waiting queuedFile load, so the load
     * waits for the save to end, not for it to succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SelvoVan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.SelvoVan.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // lastSaveTime takes the time the result arrived, which is the value
                    // hasChangedSinceSave compares against.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.SelvoVan.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.SelvoVan.extra.FILENAME", filename);
                    AudioCacheService.this.broadcaster.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.SelvoVan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.SelvoVan.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.SelvoVan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.SelvoVan.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. AUDIO_CACHE_FILENAME carries the cache a download was
     * started for, and isCurrent is true when that is still currentKey. A result touches the
     * current map when isCurrent is true or the map holds the URL. A finished download for another
     * cache is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.SelvoVan.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(AudioCacheService.this.currentKey);

            if ("com.SelvoVan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.SelvoVan.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {
                    // DOWNLOADING also makes the URL pending, including a URL that downloadItem
                    // never added, but activeCount is not raised here.
                    if (isCurrent || AudioCacheService.this.cache.contains(fromUrl)) {
                        String toPath = intent.getStringExtra("com.SelvoVan.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.addPendingKey(fromUrl);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.SelvoVan.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.SelvoVan.extra.FROM_URI", fromUrl);
                        broadcastIntent.putExtra("com.SelvoVan.extra.TO_PATH", toPath);
                        AudioCacheService.this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.SelvoVan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.SelvoVan.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.contains(fromUrl)) {
                        String toPath = intent.getStringExtra("com.SelvoVan.extra.TO_PATH");

                        AudioCacheService.this.cache.setDownloaded(fromUrl, true);
                        AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.SelvoVan.extra.AUTOPLAY", false);

                        // Autoplay fires the PendingIntent carried through from downloadItem; a
                        // PendingIntent that has since been cancelled is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.SelvoVan.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // isCurrent counts as pending even when the URL is not in pendingKeys, so
                        // a current-cache download in this block lowers activeCount once.
                        boolean isPending = isCurrent || AudioCacheService.this.isPending(fromUrl);

                        if (AudioCacheService.this.pendingKeys != null) {
                            AudioCacheService.this.pendingKeys.remove(fromUrl);

                            if (AudioCacheService.this.pendingKeys.isEmpty()) {
                                AudioCacheService.this.pendingKeys = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUrl, toPath);

                        if (isPending) {
                            --AudioCacheService.this.activeCount;

                            // Clamping at zero stops extra terminal results, such as those for
                            // URLs that only DOWNLOADING made pending, from driving the count
                            // negative. The save is started before the service leaves the
                            // foreground.
                            if (AudioCacheService.this.activeCount <= 0) {
                                AudioCacheService.this.activeCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // the file belongs to another cache: let the updater record it there
                    if (!isCurrent) {
                        // Example: cache a is current and a download for cache b finishes while
                        // a's map lacks the URL. The block above is skipped, the URL stays pending
                        // and the result goes to the updater, whose SAVED result then sends
                        // DOWNLOADED and lowers activeCount. If a's map does hold the URL, both
                        // steps happen above, and the updater's SAVED only repeats the broadcast.
                        String toPath = intent.getStringExtra("com.SelvoVan.extra.TO_PATH");

                        if (filename != null && filename.length() > 0 && fromUrl != null && fromUrl.length() > 0 && toPath != null && toPath.length() > 0) {
                            // The updater gets every extra of the original result plus the cache
                            // name, key and path under its own extra names, and is started as a
                            // foreground service.
                            Intent updaterIntent = new Intent("com.SelvoVan.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.SelvoVan.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.SelvoVan.extra.KEY", fromUrl);
                            updaterIntent.putExtra("com.SelvoVan.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.SelvoVan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.SelvoVan.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.contains(fromUrl)) {
                        long progress = intent.getLongExtra("com.SelvoVan.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.SelvoVan.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.SelvoVan.extra.TO_PATH");
                        String name = "";

                        // Uses the text after the last slash, or after the last backslash if there
                        // is no slash, as the notification text. Example: /cache/abc.mp3 gives
                        // abc.mp3. A path with no separator is used whole, and a null path gives
                        // empty text.
                        if (path != null) {
                            int separator = path.lastIndexOf('/');

                            if (separator < 0) {
                                separator = path.lastIndexOf('\\');
                            }

                            if (separator >= 0) {
                                name = path.substring(separator + 1);
                            } else {
                                name = path;
                            }
                        }

                        // Progress is shown but not stored in the map. Posting under the
                        // foreground id replaces that notification's content. The byte counts are
                        // cast to int for setProgress.
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int) max, (int) progress, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.SelvoVan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.SelvoVan.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.contains(fromUrl)) {
                        // The CANCELLED status is set only when the download belongs to the
                        // current cache or its entry is in the current map.
                        AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                    }

                    // As in the downloaded branch, the pending state is captured before the
                    // key leaves pendingKeys. A download started under another cache is released
                    // here too, even when the current map does not hold its URL.
                    boolean isPending = isCurrent || AudioCacheService.this.isPending(fromUrl);

                    if (AudioCacheService.this.pendingKeys != null) {
                        AudioCacheService.this.pendingKeys.remove(fromUrl);

                        if (AudioCacheService.this.pendingKeys.isEmpty()) {
                            AudioCacheService.this.pendingKeys = null;
                        }
                    }

                    if (isPending) {
                        --AudioCacheService.this.activeCount;

                        if (AudioCacheService.this.activeCount <= 0) {
                            AudioCacheService.this.activeCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.SelvoVan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.SelvoVan.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {
                    // Forwards the downloader's message together with the URL when there is one;
                    // otherwise sends the generic error without a name.
                    if (isCurrent || AudioCacheService.this.cache.contains(fromUrl)) {
                        AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.SelvoVan.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.SelvoVan.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.SelvoVan.extra.FILE", fromUrl);
                            broadcastIntent.putExtra("com.SelvoVan.extra.ERROR_MESSAGE", message);
                            AudioCacheService.this.broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }

                    boolean isPending = isCurrent || AudioCacheService.this.isPending(fromUrl);

                    if (AudioCacheService.this.pendingKeys != null) {
                        AudioCacheService.this.pendingKeys.remove(fromUrl);

                        if (AudioCacheService.this.pendingKeys.isEmpty()) {
                            AudioCacheService.this.pendingKeys = null;
                        }
                    }

                    if (isPending) {
                        --AudioCacheService.this.activeCount;

                        if (AudioCacheService.this.activeCount <= 0) {
                            AudioCacheService.this.activeCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache other than the current
     * one. Only SAVED reaches clients, as a DOWNLOADED broadcast. For a pending key, any outcome
     * also releases the key and lowers activeCount, saving and leaving the foreground at zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SelvoVan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.SelvoVan.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.SelvoVan.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.SelvoVan.extra.AUTOPLAY", false);

                    // Autoplay is honoured here too, so a download for another cache can still
                    // start playback once the updater reports SAVED.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.SelvoVan.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingKeys != null) {
                            AudioCacheService.this.pendingKeys.remove(key);

                            if (AudioCacheService.this.pendingKeys.isEmpty()) {
                                AudioCacheService.this.pendingKeys = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeCount;

                        if (AudioCacheService.this.activeCount <= 0) {
                            AudioCacheService.this.activeCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // A key that is no longer pending still gets the broadcast, without
                        // touching activeCount.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.SelvoVan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.SelvoVan.extra.KEY");

                // CANCELLED sends nothing to clients; it only releases a pending key.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingKeys != null) {
                        AudioCacheService.this.pendingKeys.remove(key);

                        if (AudioCacheService.this.pendingKeys.isEmpty()) {
                            AudioCacheService.this.pendingKeys = null;
                        }
                    }

                    --AudioCacheService.this.activeCount;

                    if (AudioCacheService.this.activeCount <= 0) {
                        AudioCacheService.this.activeCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.SelvoVan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.SelvoVan.extra.KEY");

                // An updater error is treated like a cancel: the pending key is released and the
                // error is not passed on.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingKeys != null) {
                        AudioCacheService.this.pendingKeys.remove(key);

                        if (AudioCacheService.this.pendingKeys.isEmpty()) {
                            AudioCacheService.this.pendingKeys = null;
                        }
                    }

                    --AudioCacheService.this.activeCount;

                    if (AudioCacheService.this.activeCount <= 0) {
                        AudioCacheService.this.activeCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
