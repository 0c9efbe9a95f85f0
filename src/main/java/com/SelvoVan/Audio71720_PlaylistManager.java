/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND adds items from string-array resources to the current
 * playlist and may save it, and SAVE writes the current playlist to a file. Each step records a
 * status both in a field and in private SharedPreferences, so static helpers such as isLoading can
 * read it from other components. Results go out as local broadcasts carrying a file name, playlist
 * id or status. The loaded or expanded playlist lives in a static field shared by later intents,
 * and CANCEL is acted on in onStartCommand before it is queued.
 */
package com.SelvoVan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71720_PlaylistManager extends IntentService {
    /**
     * Mirrors the persisted status; the error and NOT_LOADED broadcasts copy it into their STATUS
     * extra, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced by every load or save; onStartCommand and onDestroy change its state from the main
     * thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand; checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance and is shared by LOAD, EXPAND and SAVE intents
     * and the static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio71720_PlaylistManager() {
		super("Audio71720_PlaylistManager");
	}

    // Generate an Intent to load a playlist file regardless of its age.
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent("com.SelvoVan.Audio71720.PlaylistManager.action.LOAD", null, context, Audio71720_PlaylistManager.class);
        intent.putExtra("com.SelvoVan.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 makes loadPlaylist skip the age check.
        intent.putExtra("com.SelvoVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(final String playlistFileName, final long maxPlaylistFileAgeInMillisecs) {
        Playlist newPlaylist = null;
        final boolean ignoreAge = maxPlaylistFileAgeInMillisecs <= 0L;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when loading
                // began.
                final long currentTimeInMillisecs = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                // Ignore the loaded playlist if loading was interrupted
                // or if it has expired 
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    final long playlistAgeInMillis = currentTimeInMillisecs - loader.timestamp;
                    // A timestamp in the future gives a negative age and counts as stale. Example:
                    // with the default limit of 86,400,000 ms, a file saved 25 hours ago is
                    // 90,000,000 ms old, so the status becomes STALE and null is returned.
                    if (ignoreAge || (playlistAgeInMillis >= 0L && playlistAgeInMillis <= maxPlaylistFileAgeInMillisecs)) {
                        // Only a fresh playlist is built, marked FRESH and handed to AudioService.
                        newPlaylist = new Playlist(loader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fe) {
                // FileNotFoundException extends IOException, so this catch must come first for a
                // missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null means nothing usable; after a cancelled or FAILED load no status is set here, so it
        // stays LOADING.
        return newPlaylist;
    }

    /**
     * Reads the status persisted by putStatus and returns UNKNOWN if none was stored; a stored
     * name matching no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.SelvoVan.Audio71720.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    public static String getPreferencesName() {
        // The same preferences file that readStatus and putStatus use, so callers can open it or
        // listen for status changes.
        return "com.SelvoVan.Audio71720.PlaylistManager";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlistToSave, final String fileName) {
        // A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING with
        // an error broadcast.
        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Only a successful save returns here; an IOException also falls through to the
                // ERROR_SAVING lines.
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field used by broadcasts and onDestroy, and the persisted copy read by the
     * static helpers.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.SelvoVan.Audio71720.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelvoVan.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(final String field, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences("com.SelvoVan.Audio71720.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(field, value.name());
                // commit writes synchronously on the worker thread, so a readStatus right after
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the status before calling;
     * file name and id are added only when not null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.SelvoVan.Audio71720.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.SelvoVan.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) broadcast.putExtra("com.SelvoVan.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) broadcast.putExtra("com.SelvoVan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it as saving as well.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Busy loading, expanding or saving.
    static boolean isProcessing(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING);
    }

    @Override // IntentService
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so broadcastManager exists
        // for every broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override // IntentService
    public void onDestroy() {
        // A loader is left alone during SAVING so a save in progress is not marked cancelled; only
        // READY or RUNNING loaders and expanders are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.state == Playlist.PlaylistLoader.LoaderState.READY || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.READY || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.SelvoVan.Audio71720.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first, so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra("com.SelvoVan.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 24 hours, 86,400,000 ms.
                final long maxPlaylistFileAgeInMillisecs = intent.getLongExtra("com.SelvoVan.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                } else {
                    final Playlist newPlaylist = loadPlaylist(playlistFileName, maxPlaylistFileAgeInMillisecs);
                    // Cancellation wins over success: even a loaded playlist is reported as
                    // CANCELLED_LOADING and not published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                        return;
                    } else if (newPlaylist != null) {
                        // The playlist is usable
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.SelvoVan.Audio71720.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers and later EXPAND or SAVE
                            // intents see the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.SelvoVan.PlaylistManager.extra.FILENAME", playlistFileName);
                            broadcast.putExtra("com.SelvoVan.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        // Loading failed
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.SelvoVan.Audio71720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING
                        // when the loader ended in FAILED.
                        broadcast.putExtra("com.SelvoVan.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.SelvoVan.PlaylistManager.extra.FILENAME", playlistFileName); 
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                }
            } else if ("com.SelvoVan.Audio71720.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the current playlist with the items from string array resources.
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the static playlist from an earlier load or expansion.
                final Playlist oldPlaylist = currentPlaylist;
                // Don't try to expand if there is no playlist
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = oldPlaylist.id;
                Playlist newPlaylist = null;
                
                // Get the IDs of the string array resources used to expand the playlist.
                final int filesResID             = intent.getIntExtra("com.SelvoVan.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResID            = intent.getIntExtra("com.SelvoVan.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResID      = intent.getIntExtra("com.SelvoVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResID        = intent.getIntExtra("com.SelvoVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                // File the expanded playlist is saved to, if saving was requested.
                final String playlistFileName = intent.getStringExtra("com.SelvoVan.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpansion = false;
                // A null file name passes this test too; savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(playlistFileName)) {
                    saveAfterExpansion = intent.getBooleanExtra("com.SelvoVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);                    
                }

                if (cancelled) {
                    // Expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    if (oldPlaylist != null) {
                        // Read the data from the string array resources and
                        // build the expanded playlist from it.
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the old playlist's id and items, so the
                            // result keeps the same id.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.items);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Position and repeat, shuffle and play modes carry over to the
                                // expanded playlist.
                                expander.currentIndex = oldPlaylist.currentIndex;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                expander.playMode = oldPlaylist.playMode;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel arriving through onStartCommand during expand is reported as
                // CANCELLED_EXPANDING and the result is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (newPlaylist != null) {
                        // EXPANDED is set before AudioService and receivers are told; a following
                        // save then moves the status to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // The expanded playlist was created successfully.
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.SelvoVan.Audio71720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.SelvoVan.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (!saveAfterExpansion)
                            return;
                        savePlaylist(newPlaylist, playlistFileName);
                        return;
                    } else {
                        // There was an error expanding the playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                return;
            } else if ("com.SelvoVan.Audio71720.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null one ends in ERROR_SAVING inside
                // savePlaylist.
                final Playlist playlistToSave = currentPlaylist;
                final String playlistFileName = intent.getStringExtra("com.SelvoVan.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, playlistFileName);
                return;
            } else if ("com.SelvoVan.Audio71720.PlaylistManager.action.CANCEL".equals(action)) {
                // The real cancel work was already done in onStartCommand, so the queued CANCEL
                // does nothing.
                return;
            }
        }
    }

    // A CANCEL intent is handled here, before it is queued, so that
    // loading or expanding that is in progress is stopped at once.
    @Override // IntentService
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can stop a loader or expander
        // the worker is using at once instead of waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.SelvoVan.Audio71720.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
