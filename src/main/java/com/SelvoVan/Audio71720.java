package com.SelvoVan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and its own track click and
 * context-menu listener for PlaylistAdapter, so every user action on this screen arrives at a
 * method of this class.
 */
public class Audio71720 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate. It stays
     * -1 when no entry matches, and it is passed to BuildUtils.getActivityTitle when a share
     * message needs a fallback title.
     */
    int activityIndex = -1;

    /**
     * Static, so the ad decision made in shouldLoadAds is computed once and then reused by every
     * later instance of this activity in the same process.
     */
    private static AndromoActivity.AdState adState = new AndromoActivity.AdState();

    /**
     * Lowercases the category and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return ( "Audio" ).toLowerCase() + "_event";
    }

    /**
     * The list of tracks; its adapter is a PlaylistAdapter once refreshPlaylistAdapter has run,
     * and several methods cast it to that type.
     */
    protected RecyclerView playlistView;
    /**
     * Kept so that saveListState and restoreListPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown on screen. It may be replaced by the service's own instance when they
     * match, or by the instance a PlaylistManager broadcast delivers. It is null while an
     * expandable playlist is still loading.
     */
    private Playlist playlist;
    /**
     * Track index taken from the AutoPlayTrack intent extra, or -1 for none. It is consumed once,
     * by whichever of onServiceConnected and refreshPlaylistAdapter first has both a playlist and
     * a bound service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service and the playlist are both available. onCreate
     * sets it to false, so it only takes effect if another path sets it.
     */
    private boolean pendingAutoPlay;

    /**
     * The context-menu action (1 ringtone, 2 notification, 3 alarm) and the track position, kept
     * across the permission dialogs and the write-settings screen round trip. Both are -1 when
     * nothing is waiting.
     */
    private int pendingPermissionCode = -1, pendingPermissionItem = -1;

    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays the request once the item is found. It is kept across
     * recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh menu item is shown; it is only true for expandable playlists.
     */
    private boolean refreshAvailable;
    /**
     * True when the playlist comes from Audio71720_PlaylistManager (load, expand, save) instead of
     * from the static resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Set only by audioConnection, and cleared in onDestroy; every use is null-checked because
     * binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound means the connection has arrived, and serviceBinding means bindService was
     * called. onStart binds only when both are false, so a pending bind is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService binding and reconciles this activity's playlist with the one the
     * service already holds, then replays any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceRef; the null checks that follow
            // cover the case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs first so that the seek bar, times and buttons show the service's current state
            // before the playlist is reconciled.
            updatePlaybackControls();

            // start blinking the current time if this playlist is paused
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startBlinker();
                }
            }

            // There are three outcomes. If the service has no tracks, it takes this playlist. If
            // its playlist matches this one, this activity adopts the service's instance so that
            // both share the current index and player state. Otherwise neither side changes, and
            // the service keeps the other playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;
                    audioService.setSwitchPlayerType(false);
                }
                else {
                    if (playlist.matches(servicePlaylist)) {
                        // Sharing the same object means that later index changes made by the
                        // service show up in the adapter without any copying.
                        playlist = servicePlaylist;
                        audioService.trackOffset = 0;
                        audioService.setSwitchPlayerType(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play waits until here because playTrack needs audioService to send the play
                // intent.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    // Plays from the first track when auto-play was requested without a specific
                    // index.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons are refreshed after binding, since the mode getters can fall back on the
            // service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Set by cacheConnection; when it is null, the context-menu actions send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set by the bindService result in onStart and by the connection callback, so it can be true
     * before the connection has actually arrived.
     */
    private boolean cacheBound;
    /**
     * The running cache consistency check; it is replaced on each cache connection and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaybackObserver playbackObserver;
    /**
     * Points the cache service at the shared "audio_cache.dat" file, merges this activity's own
     * cache file into it, and then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switch the service to the shared cache file, saving the previously open one
            AudioCacheService cacheService = audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                // When another cache file is open under a different key, it is saved and closed
                // before the key is switched. When no key is set yet, the key is simply set.
                if (cacheService.cache != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentKey)) {
                        if (cacheService.currentKey == null || cacheService.currentKey.length() <= 0) {
                            cacheService.setCurrentKey("audio_cache.dat", true);
                        }
                        else {
                            cacheService.saveFile(cacheService.currentKey);
                            cacheService.closeCache(cacheService.currentKey);
                            cacheService.setCurrentKey("audio_cache.dat", false);
                        }
                    }
                }
                else {
                    cacheService.setCurrentKey("audio_cache.dat", false);
                }
            }

            // merge this activity's own cache file into the shared cache and delete it
            if ("Audio71720_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, "Audio71720_cache.dat")
                    && !"Audio71720_cache.dat".equals(cacheService.currentKey)) {
                // The merge runs in AudioCacheLoader as a separate service request. It is skipped
                // when the file was marked not found, or when it is already the current key.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.SelvoVan.extra.FILENAME", "Audio71720_cache.dat");
                intent.putExtra("com.SelvoVan.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // bring the cache entries in line with the cached files and the player
            if (cacheSyncTask != null) {
                // Only one sync task runs at a time; a reconnect cancels the previous one before
                // starting a new one.
                cacheSyncTask.cancel(true);
            }
            // The task holds this activity and reads its playlist and service fields from its
            // background thread.
            cacheSyncTask = new CacheSyncTask(Audio71720.this);
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackObserver = null;
        }
    };
    /**
     * Delivers broadcasts only inside this process; used for all three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private boolean retainedForConfig;

    /**
     * Cached view lookups; onStop sets titleView and seekBar to null so that they are found again
     * after a restart.
     */
    private TextView titleView;
    /**
     * Colour from applyColors, applied to the inflated music controls.
     */
    private int backgroundColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and compared
     * with the no_track string to decide whether a title is already showing.
     */
    private String statusText;

    /**
     * True while the track info dialog (id 2) is open; the dialog's OK and cancel listeners reset
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, so that onCreate can restart
     * the fetch after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied when the
     * description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The refresh item, or null when refresh is unavailable or the menu is not built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled by prepareDialogViews.
     */
    private View trackInfoView;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;

    // menu options
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    // context menu options
    private boolean ringtoneEnabled = true;
    /**
     * These four flags decide both which context-menu entries are added and whether their handlers
     * act.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;

    // activity options
    private boolean shareMenuEnabled = true;

    /**
     * Blinks the current time while playback is paused. startBlinker schedules it and
     * showCurrentTime stops it.
     */
    private Blinker blinker;
    /**
     * Toggled on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; background info-task callbacks post their UI
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The running track info fetch. It is cancelled by the progress dialog's cancel button and by
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose info came back empty; isNewHtml compares against it so
     * that the same stream is not queried again. It is volatile because it is read and written
     * from posted runnables and from the dialog setup.
     */
    volatile String lastBadHtml;

    private int displayRotation = -1;

    /**
     * The blink runnable only flips visibility; the timing comes from Blinker's handler and
     * interval, used by startBlinker.
     */
    public Audio71720() {
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Category reported to the base activity.
     */
    @Override
    protected final String getEventCategory() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio71720_activity_title);
    }

    /**
     * Works out once whether ads should load and caches the answer in the static adState.
     */
    @Override
    protected final boolean shouldLoadAds() {
        AndromoActivity.AdState state = adState;
        if (!state.checked) {
            // The first operand compares a literal with itself and is always false, so the result
            // is simply whether AudioServiceUtils.getConfig returns a non-null configuration.
            state.enabled = !"none".equals("none") || AudioServiceUtils.getConfig(this) != null;
            state.checked = true;
        }

        return state.enabled;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A bg of -1 leaves the background untouched; the foreground colour always goes to
     * applyThemeColors, where -1 means "take it from the toolbar theme".
     */
    @Override
    protected final void applyColors(int bg, int fg) {
        // -1 means no background color was set
        if (bg != -1) {
            backgroundColor = bg;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(fg);
    }

    /**
     * Reloads the base activity's ads and then the content ad in contentAdLayout.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();

        LinearLayout ad = findViewById(R.id.contentAdLayout);
        ContentAds.load(this, ad);
    }

    /**
     * The same array that onCreate searches to find activityIndex.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // do not call super
    }

    /**
     * The order matters. The views and listeners are set up first, then the saved state is
     * restored, then the playlist is built or requested, and the colours come last, once all views
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set title for current activity
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.Audio71720_activity_title);
        }

        // inflate stub
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the music_controls layout. With NO_ID, the inflated view
            // keeps the id declared in that layout instead of taking the stub's id.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            // When inflation yields nothing, the stub is hidden so that it takes no space.
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // initialize view references and click listeners for the playback buttons
        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        playlistView = findViewById(R.id.recycler);
        // The list size does not depend on its content, so RecyclerView can skip re-measuring the
        // list on changes.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // get index of this activity
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String currentClass = getClass().getName();
            // Entries in the class array are names relative to the package. For example, entry
            // "Audio71720" matches "com.SelvoVan.Audio71720". activityIndex stays -1 when
            // no entry matches.
            String basePath = getPackageName() + ".";
            int index = -1;
            for (int i = 0, len = classes.length; i < len; i++) {
                if (currentClass.equals(basePath + classes[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean startingTrackInfo = false;
        // Restores the track info dialog state, the status line and the refresh flags. On a first
        // start, all of these keep their defaults.
        if (savedInstanceState != null) {
            // restore track info screen if it was showing
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // startingTrackInfo also becomes true when a fetch was pending, and it later shortens
            // the playlist cache age to 0.
            startingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // restore track info screen if it was fetching info
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending track means the progress dialog (id 3) was showing; its fetch is restarted
            // when that dialog is prepared again.
            if (pendingTrack != null) {
                startingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown immediately, before the service binds and updates
            // it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get info from starting intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means that the intent did not ask for a track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // default behavior is to NOT auto-play the first track when activity starts for the first time
        pendingAutoPlay = false;

        // Another component is already loading or expanding this playlist. This activity issues no
        // request of its own, and the result arrives through playlistReceiver.
        if (Audio71720_PlaylistManager.isProcessing(this)) {
            // another activity or a notification is in the process of expanding the playlist, so show progress in action bar
            if (savedInstanceState == null) {
                // Only on a first start; after recreation the restored flags are kept.
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this);
            }

            // Shows the refresh spinner while an expansion is in progress; if the menu is not
            // built yet, startRefreshProgress defers it.
            if (Audio71720_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        else {
            // activity is responsible for expanding (and saving) the playlist
            playlistExpandable = Playlist.isExpandable(this);

            // An expandable playlist is loaded from its saved JSON file. If that file is missing
            // or too old, the PLAYLIST_NOT_LOADED broadcast leads to expandPlaylist.
            if (playlistExpandable) {
                refreshAvailable = true;

                // load playlist from cached file if it exists and is not too old
                long maxAgeMilliSecs = (!showingTrackInfo && !startingTrackInfo) ? 24 * 60 * 60 * 1000L : 0; // one day
                // The age is 24*60*60*1000 = 86,400,000 ms normally, and 0 when the track info
                // dialog is being restored.
                loadPlaylist(maxAgeMilliSecs);
            }
            else {
                // playlist cannot be saved and expanded, so use static resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A STATIC expander builds the playlist synchronously from the resource arrays,
                // with no manager service and no saved file.
                expander.folder = "Audio71720/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.STATIC;

                // create Playlist from static resources
                Resources res = getResources();
                // The four arrays are passed side by side; each track takes the entry at the same
                // index in every array.
                String[] trackFiles = res.getStringArray(R.array.Audio71720_track_files);
                String[] trackTitles = res.getStringArray(R.array.Audio71720_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Audio71720_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio71720_track_types);
                expander.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClass = getClass().getName();
                // The static playlist is ready at once, so the adapter can be filled right away.
                playlist = expander.build();

                // refresh list
                refreshPlaylistAdapter();
            }
        }

        // keep the volume control type consistent across all activities
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        LinearLayout ad = findViewById(R.id.contentAdLayout);
        ContentAds.load(this, ad);

        // save display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation at creation time.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // take the colors from the toolbar theme
        applyThemeColors(-1);
    }

    /**
     * Legacy managed dialogs. Id 2 is the track info dialog and id 3 the progress dialog shown
     * while info is fetched. The fetch itself starts in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: { // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: { // track info progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops pendingTrack, so that
                // recreation does not restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            // Removing the dialog, rather than dismissing it, makes the next
                            // showDialog(3) create it afresh.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Builds the options menu. Share and refresh are removed when they are disabled, and
     * refreshMenuItem is kept for the progress spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate options menu
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Sets the share item as an always-shown action with its icon.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Without refresh support, refreshMenuItem is null, and start/stopRefreshProgress fall
        // back to the startProgressWhenActionReady flag.
        if (refreshAvailable) {
            // With the item now present, a spinner request made earlier is replayed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.finishCreateOptionsMenu(menuInflater, menu);
    }

    /**
     * Runs before each display of the menu and ticks the shuffle and repeat items that match the
     * persisted modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the selected shuffle mode menu item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Only SEQUENTIAL maps to "off"; any other shuffle mode ticks "on".
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // check the selected repeat mode menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The default covers repeat modes without a matching case.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the long-press menu for one track. Each item's group id names the action and its item
     * id is the track position; onContextItemSelected decodes them the same way.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Out-of-range positions and a missing playlist give an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 opens the track info flow.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is left out on devices without telephony, where setAsRingtone would
        // refuse anyway.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // The audio cache and player actions, each only where it applies to this track.
        if (audioItem != null) {
            CacheItem cacheItem = null;
            // The item is looked up only when the cache service is bound and knows the URL;
            // otherwise every cache flag below stays false.
            if (audioCacheService != null && audioCacheService.isItemCached(audioItem.url)) {
                cacheItem = audioCacheService.getItem(audioItem.url);
            }
            // Cached means the cache entry is marked cached and the file still exists on disk.
            boolean cached = cacheItem != null && cacheItem.cached && cachedFileExists(cacheItem.fileName);
            boolean downloading = cacheItem != null
                    && (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING);
            // Current means that the service is playing this playlist and that the position is its
            // current index; playing and paused depend on this.
            boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
            boolean playing = current && audioService.isPlaying();
            boolean paused = current && audioService.isPaused();

            // For example, an idle track that is downloadable, not cached and not an asset gets
            // "download and play", "download" and "play stream". A cached track that is current
            // and paused gets "play cached", "stop", "play from start" and "delete cached".
            if (audioItem.isDownloadable() && !cached && !downloading) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (downloading) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play entries appear only while the track is not playing; asset tracks that are not
            // cached get no play entry here.
            if (!playing) {
                if (cached) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play_cached);
                }
                else if (!audioItem.isAsset()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                }
            }
            if (playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (playing || paused) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
            }
            if (cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    /**
     * Handles the options menu. Share builds its text from the service's now-playing data and
     * falls back to the playlist's current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";

                // When the service has a track, the message is "listening to" the now-playing
                // text, unless it equals no_track, and the URL is appended when the item allows
                // it.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentAudio = audioService.getCurrentItem();
                    if (currentAudio != null && currentAudio.includeUrlInShare()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentAudio.url;
                    }
                }
                else {
                    // no audio service available or it's idle
                    // show the current track if there is one
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // With no active service track, the playlist's selected track is described
                        // instead.
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeTrack(audioItem);
                    }
                }

                // The last fallback names this activity's title, found through activityIndex.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, BuildUtils.getActivityTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // The stop request goes to the service as an intent, so it passes through the
                    // service's normal command handling.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is replaced by a fresh expansion.
                saveListState();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio71720_activity_title);

                handled = true;
                break;
            }
            // handled stays false for the shuffle items, so they are also passed to
            // super.onOptionsItemSelected. The repeat items are handled only when a playlist
            // exists.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 marks items that
        // did not come from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action, using the same numbers as onCreateTrackContextMenu.
        int id = item.getGroupId();

        switch (id) {
            case 1: { // ringtone
                if (ringtoneEnabled) {
                    // Setting a sound needs two grants in order: write-settings access first, then
                    // storage. With write-settings already granted, the storage step follows
                    // directly.
                    if (canWriteSettings()) {
                        // we have permission to set settings, so check whether we have access to external storage
                        requestStoragePermission(1, position);
                    }
                    else {
                        // ask for permission to set settings before trying to save to external storage
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: { // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        // we have permission to set settings, so check whether we have access to external storage
                        requestStoragePermission(2, position);
                    }
                    else {
                        // ask for permission to set settings before trying to save to external storage
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: { // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // we have permission to set settings, so check whether we have access to external storage
                        requestStoragePermission(3, position);
                    }
                    else {
                        // ask for permission to set settings before trying to save to external storage
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    // The share text is built with describeTrack; the missing-playlist and
                    // missing-item cases only show a toast.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, BuildUtils.getActivityTitle(this, activityIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }

                }
                break;
            }
            case 6: { // track info
                // Storing pendingTrack and showing dialog 3 starts the fetch in
                // prepareDialogViews. The result opens dialog 2 through showTrackInfo.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingTrack is saved with the instance state, so the fetch can restart
                        // after recreation.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: { // cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams cannot be downloaded, so they are rejected here even when they
                    // are marked downloadable.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // with a shared code, equal intents would resolve to the same
                        // PendingIntent.
                        int requestCode = RequestCodes.next();

                        // intent that plays the track once the download is complete
                        Intent playIntent = new Intent("com.SelvoVan.audio.action.PLAY", null, this, AudioService.class);
                        // This PLAY intent is only wrapped for later; the cache service fires it
                        // after the download completes, with the track index and playlist id.
                        playIntent.putExtra("com.SelvoVan.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.SelvoVan.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.SelvoVan.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.SelvoVan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71720_PlaylistManager.getPreferencesName());
                        String title = audioItem.title;
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.SelvoVan.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the playback side reload this playlist from
                        // its JSON file if it needs to.
                        Intent loadIntent = Audio71720_PlaylistManager.createLoadIntent(this, "Audio71720_playlist.json");
                        playIntent.putExtra("com.SelvoVan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // When the cache service is bound, it is called directly. Otherwise a
                            // DOWNLOAD intent with the autoplay extras starts it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.url, false, true, autoPlayPendingIntent);
                            }
                            else {
                                // pass auto play pending intent to audio cache service to start after download is complete
                                Intent cacheIntent = new Intent("com.SelvoVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.SelvoVan.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.SelvoVan.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.SelvoVan.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getString(R.string.Audio71720_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download with no follow-up playback, either directly or
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                        }
                        else {
                            // pass url to audio cache service to create cache item in queue and start downloading
                            Intent cacheIntent = new Intent("com.SelvoVan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.SelvoVan.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.SelvoVan.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                // Cancel only acts while the cache service is bound, and only for entries that are
                // still queued or downloading.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String url = audioItem.url;
                        if (cacheService.cache != null && url != null && url.length() > 0) {
                            CacheItem.Status status = cacheService.cache.getStatus(url);
                            // The cancel goes to FileDownloader with the URL, a timestamp and the
                            // current cache key.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.SelvoVan.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.SelvoVan.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.SelvoVan.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.SelvoVan.extra.AUDIO_CACHE_FILENAME", cacheService.currentKey);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 14: // play cached
            case 15: { // play stream
                // Play cached and play stream share one path; playTrack and the service choose the
                // source.
                playTrack(position);

                getEventName();
                getString(R.string.Audio71720_activity_title);
                break;
            }
            case 16: { // pause
                if (audioService != null && playlist != null) {
                    boolean thisPlaylist = playlist.matches(audioService.getPlaylist());

                    // Pause and stop act only when this track is the current one in the service's
                    // playlist; otherwise nothing happens.
                    if (thisPlaylist && playlist.isCurrent(position)) {
                        audioService.trackOffset = 0;

                        // do not switch the player type
                        audioService.setSwitchPlayerType(false);

                        // pause track
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null) {
                    boolean thisPlaylist = playlist.matches(audioService.getPlaylist());

                    if (thisPlaylist && playlist.isCurrent(position)) {
                        audioService.trackOffset = 0;

                        // do not switch the player type
                        audioService.setSwitchPlayerType(false);

                        // stop playback
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: { // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean thisPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean refresh = false;

                    // For the current track, playback seeks to 0 and the stored cache position is
                    // reset as well. For any other track, only the stored position is reset. In
                    // both cases the list is refreshed.
                    if (thisPlaylist && playlist.isCurrent(position)) {
                        audioService.trackOffset = 0;
                        audioService.setSwitchPlayerType(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(position), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        // Resets the saved position of a track that is not current, so that it
                        // starts from the beginning next time.
                        audioCacheService.setPosition(playlist.getUrl(position), 0);
                        refresh = true;
                    }

                    // The adapter is refreshed so that the list stops showing a resume position.
                    if (refresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete cached copy
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached copy directly when the service is bound, or
                            // otherwise through a DELETE intent.
                            audioCacheService.deleteItem(audioItem.url);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.SelvoVan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.SelvoVan.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every recognised group counts as handled, even when its action was skipped.
        return true;
    }

    /**
     * Runs before each display of a managed dialog; dialog 3 starts its fetch here, and dialog 2
     * is filled from the trackInfo fields.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialogViews(id);
    }

    /**
     * Puts the six trackInfo fields into the views of dialog 2, once that dialog has been created.
     */
    void updateTrackInfoViews() {
        prepareDialogViews(2);
    }

    /**
     * For dialog 2, the title always shows, with a fallback text. The artist, album, year,
     * trackInfoShoutcast and description rows, each with its heading and divider, show only when
     * their value is non-empty.
     */
    private void prepareDialogViews(int id) {
        switch (id) {
            case 2: { // track info
                // Without this guard, preparing a dialog that is not meant to be open would touch
                // views that were never inflated.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        }
                        else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the newly set text has
                            // been laid out; before layout there is nothing to scroll to.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Dialog 3 chooses one of three fetches: live streams use ShoutcastInfoTask, assets
            // use AssetInfoTask with a file descriptor, and other tracks use RemoteInfoTask with
            // the URL. Every listener ends in showTrackInfo.
            case 3: { // track info progress
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose last query came back empty goes straight to an empty
                        // result, without a new request.
                        if (isNewHtml(audioItem.url)) {
                            pendingTrack = audioItem;

                            ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            });

                            infoTask = task;
                            task.execute(new String[] {audioItem.url});
                        }
                        else {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                        break;
                    }

                    pendingTrack = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(audioItem, info);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String filename = audioItem.url;
                            // After recreation an expandable playlist may still be loading.
                            String audioFolder = playlist != null ? playlist.audioFolder : null;
                            // The asset path joins the playlist's audio folder and the file name;
                            // for example, folder "x" and file "t.mp3" give "x/t.mp3". An empty or
                            // missing folder uses the file name alone.
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // did not find the asset, so task not started
                            e.printStackTrace();

                            // No task was started, so the fetch state is cleared to keep
                            // recreation from trying again.
                            infoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                // The removal is posted so that it runs after the current dialog
                                // preparation has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] {audioItem.url});
                    }
                }
                else {
                    // unable to start track info task
                    if (handler != null) {
                        // Without a pending track there is nothing to fetch, so the progress
                        // dialog is removed on the next turn of the main loop.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Brings the seek bar, the times, the title and the play/pause buttons in line with the
     * service. When this playlist is not the one playing, everything resets to zero and "no
     * track".
     */
    private void updatePlaybackControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // This also covers the service playing a different playlist: the controls then describe
        // nothing instead of the other playlist's track.
        if (audioService == null || !isPlayingThisPlaylist()) {
            // reset seek bar after deleting current track file or before playing a new track file
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            // reset time indicators
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            showCurrentTime();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        // Duration and position come from the service in the seek bar's own units, and -1 means
        // "unknown", which shows as 0:00.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text replaces the title only when nothing meaningful is
            // shown, so an error message or a title set by a broadcast is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String positionText;
            if (position != -1) {
                seekBar.setProgress(position);
                positionText = TimeFormatter.format(position);
            }
            else {
                seekBar.setProgress(0);
                positionText = "0:00";
            }
            setCurrentTimeText(positionText);

            // track times
            int duration = audioService.getDuration();
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the one-second polling loop of progressUpdater while playback runs.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // handle seek bar touch events
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The listener is installed again on every call; a user drag seeks only when this
            // playlist is the one playing, but the time label always follows the thumb.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // seek bar changed by user, so seek service and update current playing text
                if (fromUser && audioService != null) {
                    // only change position if at the same track when dragging seek bar
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The buttons match the service state; updatePlayPauseButtons also requires this playlist
        // to be the one playing.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On returning to the screen, an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED leads to a new expansion, SAVED to a reload with a one-day maximum
     * age. Any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ContentAds.refresh();

            PlaylistStatus status = Audio71720_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L); // one day
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position and the selected track are stored every time the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainedForConfig = false;
    }

    /**
     * Marks that the activity is being kept through a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and fetch state, the status text and the refresh flags that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is showing; otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Stops any running info fetch. onSaveInstanceState has already recorded pendingTrack by this
     * point, so clearing it here does not lose a fetch that is to be restored.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds both services, registers the receivers and refreshes the controls. Each step is
     * guarded so that repeated starts do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the audio service if needed; the connection arrives later,
            // in audioConnection.
            Intent intent = new Intent("com.SelvoVan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SelvoVan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started, so that its downloads outlive this screen, and bound;
        // cacheConnection switches it to the shared cache.
        if (!cacheBound) {
            // The cache service is started as well as bound, so that its downloads continue after
            // this activity unbinds in onStop.
            Intent cacheIntent = new Intent("com.SelvoVan.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // These receivers listen for the audio service's state, position, title, track and error
        // broadcasts; they are delivered only within this process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelvoVan.broadcast.STATE_CHANGED");
            filter.addAction("com.SelvoVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SelvoVan.broadcast.POSITION_CHANGED");
            filter.addAction("com.SelvoVan.broadcast.TRACK_CHANGED");
            filter.addAction("com.SelvoVan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelvoVan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SelvoVan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives load, expand, save and error results from this activity's playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelvoVan.Audio71720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SelvoVan.Audio71720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SelvoVan.Audio71720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SelvoVan.Audio71720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SelvoVan.Audio71720.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be bound yet; in that case this resets the controls, and the
        // connection callback updates them again.
        updatePlaybackControls();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters all
     * receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, to avoid a second overlapping
        // save request.
        if (playlistExpandable && !Audio71720_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding, established or still pending, is released. Both flags are cleared so that the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so that they are looked up again after onStart; progressUpdater also stops
        // rescheduling while seekBar is null.
        titleView = null;
        seekBar = null;

        // Clears the spinner and any deferred spinner request, since the menu state does not
        // outlive the stop.
        stopRefreshProgress();
    }

    /**
     * Handles the transport buttons and the two mode indicators. Previous and next move the
     * service only when it plays this playlist; otherwise they only move the on-screen selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: { // play button pressed
                if (audioService != null) {
                    // Pressing play gives this playlist to the service, even when another playlist
                    // was playing, and starts at the selected track, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;

                    // create intent to start AudioService to play audio
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.SelvoVan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.SelvoVan.extra.PLAYER_TYPE", 0);

                    // request service start
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio71720_activity_title);
                }
                break;
            }
            case R.id.pause: { // pause button pressed
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.stop: { // stop button pressed
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.prev: { // previous button pressed
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Without playback, previous and next only move the playlist's current index,
                    // and the list is redrawn to show the new selection.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: { // next button pressed
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * A tapped row plays at once; negative positions come from rows without an adapter position
     * and are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio71720_activity_title);
    }

    /**
     * Asks the manager service to read the saved JSON playlist. The result arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED when the file is missing or older than
     * maxAgeMilliSecs.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.SelvoVan.Audio71720.PlaylistManager.action.LOAD", null, this, Audio71720_PlaylistManager.class);
        intent.putExtra("com.SelvoVan.PlaylistManager.extra.FILENAME", "Audio71720_playlist.json");
        intent.putExtra("com.SelvoVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * The playlist travels through the manager's static slot and not inside the intent, so the
     * manager saves whatever object is in that slot when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SelvoVan.Audio71720.PlaylistManager.action.SAVE", null, this, Audio71720_PlaylistManager.class);
        intent.putExtra("com.SelvoVan.PlaylistManager.extra.FILENAME", "Audio71720_playlist.json");
        Audio71720_PlaylistManager.setCurrentPlaylist(playlist);             // save playlist object in shared class, instead of passing to intent
        startService(intent);
    }

    // hands the new playlist to the audio service, keeping the currently playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist there is nothing to sync. When the service
        // holds no playlist, the new one is simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();

                boolean same = true;
                // Same is true when the activity's playlist is the service's object, or equals it
                // field by field. In that case the new playlist is installed without moving its
                // index.
                if (playlist != servicePlaylist) {
                    if (playlist instanceof Playlist) {
                        Playlist current = playlist;
                        if (!ObjectUtils.equals(servicePlaylist.name, current.name)
                                || !ObjectUtils.equals(servicePlaylist.id, current.id)
                                || !ObjectUtils.equals(servicePlaylist.source, current.source)
                                || !ObjectUtils.equals(servicePlaylist.audioFolder, current.audioFolder)
                                || !ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equals(servicePlaylist.updateMode, current.updateMode)
                                || !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equals(servicePlaylist.version, current.version)
                                || !ObjectUtils.equals(servicePlaylist.items, current.items)
                                || !ObjectUtils.equals(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }

                // When they differ and the new playlist does not match the service's playlist, the
                // service keeps its own and nothing is installed.
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // first check the track index, then look the current track up in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 (no match) leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // copy current player state from service playlist to new playlist
                newPlaylist.playerState = audioService.getState();
            }
            // replace the current playlist in the AudioService but do not set playlist index
            audioService.setPlaylist(newPlaylist);
            // The offset is reset whenever the playlist is replaced.
            audioService.trackOffset = 0;
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists become this screen's playlist,
     * keep the persisted modes and are synced into the service. A missing saved file leads to an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SelvoVan.Audio71720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so that it compares the service
                // with the playlist that was shown. It is true when the service has no playlist at
                // all.
                boolean thisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio71720_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // force playlist to use the current repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved again, now carrying the current shuffle and
                    // repeat modes.
                    savePlaylist();

                    // only update the service playlist if this was the playlist that was originally active
                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }

                    updatePlaybackControls();

                    // start blinking the current time if this playlist is paused
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinker();
                    }
                }
            }
            else if ("com.SelvoVan.Audio71720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist is not saved, so expand it instead
                expandPlaylist();
            }
            else if ("com.SelvoVan.Audio71720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean thisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio71720_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // force playlist to use the current repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // only update the service playlist if this was the playlist that was originally active
                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }
                }

                // The spinner stops even when no playlist arrived, since the expansion is over
                // either way.
                stopRefreshProgress();
            }
            else if ("com.SelvoVan.Audio71720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.SelvoVan.Audio71720.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.SelvoVan.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not in PlaylistStatus; only
                    // ERROR_EXPANDING needs handling, to end the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            // stop action bar progress indicator
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.SelvoVan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.SelvoVan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Sends a template playlist through the manager's static slot, together with the resource IDs
     * of the four track arrays. The manager expands the tracks, saves them, and broadcasts
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SelvoVan.Audio71720.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71720_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio71720/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClass = getClass().getName();

        // save playlist in shared class, instead of passing to intent
        Audio71720_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource IDs are passed instead of arrays, so the manager reads the same arrays as the
        // static path in onCreate.
        intent.putExtra("com.SelvoVan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71720_track_files);
        intent.putExtra("com.SelvoVan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71720_track_titles);
        intent.putExtra("com.SelvoVan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71720_track_descriptions);
        intent.putExtra("com.SelvoVan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71720_track_types);
        intent.putExtra("com.SelvoVan.PlaylistManager.extra.FILENAME", "Audio71720_playlist.json");
        intent.putExtra("com.SelvoVan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // show progress until the expanded playlist is broadcast
        startRefreshProgress();
    }

    /**
     * Installs the current playlist in the adapter, restores the scroll position, and performs any
     * waiting auto-play if the service is already bound.
     */
    private void refreshPlaylistAdapter() {
        // update the playlist view
        if (playlistView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist, so the
        // RecyclerView keeps its adapter instance.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // once service is bound, onServiceConnected callback will initialize audio service playlist (because binding happens asynchronously)
        if (playlist != null && audioService != null) {
            // Auto-play only starts when the service is idle: stopped, or paused on another
            // playlist. If the service plays something else, the request is dropped anyway,
            // because autoPlayTrack is reset to -1.
            if (autoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || ( audioService.isPaused() && !thisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without any auto-play request, this returns and leaves the flag untouched.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean thisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || ( audioService.isPaused() && !thisPlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * True only when the cache service is bound and the file it names exists on disk; a null or
     * empty name is false.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Background check that brings each track's cache entry in line with the files on disk and
     * with what the audio service is playing; it returns whether any entry changed. It reads the
     * activity's fields directly from its worker thread.
     */
    final static class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio71720 activity;

        CacheSyncTask(Audio71720 activity) {
            super();
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Both a playlist and a bound cache service are needed; otherwise the task reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // check if external memory is mounted
                String extState = Environment.getExternalStorageState();
                // Read-only storage counts as mounted here, since existing cached files can still
                // be read.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(extState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState);

                // The network state decides whether queued downloads are restarted.
                boolean networkAvailable = NetworkUtil.isConnected();

                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in as the
                    // current one, so that no track of this list counts as playing.
                    boolean thisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (thisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    // The loop checks for cancellation on each track, so onStop or a reconnect
                    // ends it early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemUri = audioItem.url;
                        boolean same = false;

                        if (currentItem != null && audioItem.url != null && currentItem.url != null) {
                            // URLs are compared after normalizeUrl and ignoring case, so small
                            // differences in spelling still match the playing item.
                            same = AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                        }

                        if (activity.audioCacheService.isItemCached(itemUri)) {
                            CacheItem item = activity.audioCacheService.getItem(itemUri);
                            if (item.cached) {
                                // An entry marked cached whose file is gone, or whose storage is
                                // unmounted, loses its cached mark.
                                if (!(mounted && activity.cachedFileExists(item.fileName))) {
                                    // cached file is gone
                                    activity.audioCacheService.setItemSaved(itemUri, false);
                                    changed = true;
                                }
                            }
                            else if (item.status == CacheItem.Status.DOWNLOADED) {
                                // A finished download not yet marked cached becomes cached if its
                                // file exists; otherwise its status returns to NONE.
                                if (mounted && activity.cachedFileExists(item.fileName)) {
                                    activity.audioCacheService.setItemSaved(itemUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.Status status = item.status;
                            // With a network connection, queued downloads are queued again so that
                            // they resume; live streams and items that cannot be downloaded are
                            // left alone.
                            if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // item is queued, so restart its download
                                    activity.audioCacheService.queueDownload(audioItem.url);
                                }
                            }
                            else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!thisPlaylist || !same)) {
                                // this item is marked playing but it is not the item playing in the audio service
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // The playing item's status is set from the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused.
                        if (thisPlaylist && same) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service, only the file checks run; playback statuses are left
                    // untouched.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String itemUri = audioItem.url;

                        if (activity.audioCacheService.isItemCached(itemUri)) {
                            CacheItem item = activity.audioCacheService.getItem(itemUri);

                            if (item.cached) {
                                // A cached entry whose file is present needs no change, so the
                                // loop moves to the next track without counting a change.
                                if (mounted && activity.cachedFileExists(item.fileName)) {
                                    continue;
                                }
                                // cached file is gone
                                activity.audioCacheService.setItemSaved(itemUri, false);
                            }
                            else if (item.status == CacheItem.Status.DOWNLOADED) {
                                if (mounted && activity.cachedFileExists(item.fileName)) {
                                    activity.audioCacheService.setItemSaved(itemUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                }
                            }
                            else {
                                // Entries that are neither cached nor downloaded need no file
                                // check.
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task may belong to a stopped screen, so its result is ignored; otherwise
            // a change redraws the list.
            if (!isCancelled()) {
                if (result) {
                    // something changed, so update list adapter
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
     * service plays a playlist other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only update state if this activity is associated with the current audio state
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.SelvoVan.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.SelvoVan.extra.STATE");
                intent.getIntExtra("com.SelvoVan.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    // On stop, the position resets and the blinking ends. The title is blanked
                    // only when something other than "no track" is showing.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        // reset track info only if service has not already set it to "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Pausing shows the play button and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // start blinking current time
                        startBlinker();
                        break;
                    }
                    // While a track is preparing, its title shows at once and the pause button
                    // appears, even before any audio is heard.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // On play, the full refresh also restarts the one-second progress polling.
                    case Playing: {
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so that the row of the playing track
                // updates.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.SelvoVan.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are only applied while the seek bar is bound, which is between
                // onStart and onStop.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.SelvoVan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    // update playing time
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.SelvoVan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.SelvoVan.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". Once the service has stopped and a title is
                // showing, new text blanks the title instead of showing it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.SelvoVan.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.SelvoVan.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.SelvoVan.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The one test used throughout: the service is bound, this playlist exists, and the service's
     * playlist matches it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while this
     * playlist is the one playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service once per second, updating the seek bar and the time, and reschedules
     * itself only while playback runs and the seek bar is bound.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // An unbound service or a missing seek bar ends the loop, because nothing is
            // rescheduled.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        // update playing time
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The text is kept in statusText even when the view is missing, so that it is saved and
     * restored with the activity.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * These setters look up their view on first use, because the controls come from an inflated
     * stub.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blinking and leaves the time visible; it only acts once currentTimeView has been
     * looked up.
     */
    private void showCurrentTime() {
        if (blinker != null && currentTimeView != null) {
            // stop current time blinker
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calling this while blinking is already running does nothing, because of the running flag;
     * this prevents two blink loops on one handler.
     */
    private void startBlinker() {
        if (blinker != null) {
            Blinker b = blinker;
            if (!b.running) {
                b.handler.postDelayed(b.blinkRunnable, b.interval);
                b.running = true;
            }
        }
    }

    /**
     * Selects the track in this playlist, gives the playlist to the service and sends a play
     * intent for that index. If the service is not bound, it binds as well.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set first, so the playlist the service receives already points at the
            // chosen track.
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter; without an adapter or an item at that position, nothing
        // is played.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // set the track offset for resuming and do not change the current player type
            audioService.trackOffset = 0;
            audioService.setSwitchPlayerType(false);

            // create intent to start AudioService to play audio
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SelvoVan.extra.TRACK_INDEX", position);

            // request service start
            startService(intent);

            // Dropping the cached title view makes setTrackTitle look it up again.
            titleView = null;

            // When already bound, the controls update at once; otherwise the new connection
            // updates them later.
            if (serviceBound) {
                updatePlaybackControls();
            }
            else {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Shows the spinner on the refresh item if it exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears the spinner and any deferred request; with no refresh item only the flag is cleared.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Scrolls to the row stored by saveListState in this activity's own preferences file; row 0 is
     * used when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // save list index
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, for example with an empty list,
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and selected track are stored next to the list
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The file shared by the mode getters and setters; shuffle is stored under PLAYLIST_MODE and
     * repeat under REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.SelvoVan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. The playlist's mode, then the service's, then OFF apply only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value first, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields OFF. A stored name that is not a RepeatMode constant makes
            // valueOf throw.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A missing key yields SEQUENTIAL; as with repeat, an unknown stored name throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return shuffleMode;
    }

    /**
     * Colours the controls. A colour of -1 takes the toolbar theme's primary text colour as
     * accent, and the shuffle and repeat indicators get a secondary colour derived from the
     * accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // If the theme has no toolbar theme attribute, a -1 request leaves accentColor at its
            // previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }
        // tintColor equals the accent unless a toolbar theme provides a secondary text colour.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }

        // The transport buttons and texts take the accent; only the two indicators use the tint,
        // and their icon methods later recolour them by mode.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * An active shuffle is shown in the accent colour and an inactive one in the tint; only the
     * inactive and default cases set the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Empties the six trackInfo fields and the saved scroll offset.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * The fetch is over: the task and the pending track are dropped, so that recreation does not
     * start it again.
     */
    void refreshTrackInfo() {
        infoTask = null;
        pendingTrack = null;
    }

    /**
     * Called from the info-task listeners. It clears the fetch state at once and then posts the
     * dialog work to the main thread: the progress dialog is removed, the info fields are filled,
     * and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // remove ProgressDialog
                    removeDialog(3);

                    // fill in the track info fields
                    String metaPrefix = "";
                    // Only a real result adds the song title and the stream metadata; a null or
                    // empty result shows just the item's title and description.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String br = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, a blank
                        // line, and then the song title.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + br + br + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream metadata is assembled into the trackInfoShoutcast field as
                        // lines: online or offline status, then listeners, peak, maximum and
                        // bitrate.
                        metaPrefix = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;

                        metaPrefix += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + br +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Artist, album and year are blanked, so those rows are hidden; only the
                    // title, the metadata and the description show.
                    trackInfoShoutcast = metaPrefix;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // show track info dialog
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because prepareDialogViews fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    // a live stream whose info could not be had is not queried again
                    if (audioItem.type.isLiveStream() && (trackInfo == null || trackInfo == TrackInfo.empty()) && isNewHtml(audioItem.url)) {
                        lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }

    /**
     * Null URLs count as already seen, so no fetch is started for them.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Final step before setting a sound. With storage permission granted, the sound is set at
     * once. Otherwise the grant is requested, with the type as request code, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(final int type, int position) {
        pendingPermissionCode = type;
        pendingPermissionItem = position;

        // When a rationale is due, a confirm dialog comes first. OK then requests the permission,
        // while cancel and the back button clear the pending action.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // do we need to show a rationale for the permission request?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show dialog
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio71720.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionCode = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // request permission directly
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        // Types 1, 2 and 3 map to ringtone, notification and alarm.
        switch (type) {
            case 1: { // ringtone
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: { // notification sound
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: { // alarm sound
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // The pending action is cleared once it has been carried out.
        pendingPermissionCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Before API level 23 (M) there is no separate write-settings grant, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The request code is the sound type passed to requestPermissions. A grant sets the sound for
     * the stored track position, and any result clears the pending action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks whether to open the system write-settings screen. Its result returns to
     * onActivityResult under request code 50, which continues with the storage step.
     */
    private void requestSettingsPermission(final int type, int position) {
        pendingPermissionCode = type;
        pendingPermissionItem = position;

        // show dialog
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names the package whose write-settings access the system
                        // screen should open.
                        intent.setData(Uri.parse("package:com.SelvoVan"));
                        Audio71720.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * After the write-settings screen closes, the grant is checked again. Without it, the pending
     * action is dropped; with it, the flow moves on to the storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingPermissionCode = -1;
                pendingPermissionItem = -1;
            }
            else {
                if (pendingPermissionCode != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingPermissionItem);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog runs the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only fully mounted storage counts, since a new sound file has to be written.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Repeat-one uses its own icon. Both repeat modes show in the accent colour, while OFF and
     * unknown modes use the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Builds the share text for a track, always wrapped in the listening_to string. Artist, album
     * and year go in brackets after the title, joined with commas and skipping empty parts. For
     * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)".
     */
    private String describeTrack(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean validArtist = trackArtist != null && trackArtist.length() > 0;
                boolean validAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean validYear = trackYear != null && trackYear.length() > 0;

                // With none of the three parts present, the title stands alone.
                if (validArtist || validAlbum || validYear) {
                    message = trackTitle + " (";
                    if (validArtist) {
                        message += trackArtist;
                        if (validAlbum) {
                            message += ", " + trackAlbum;
                            if (validYear) {
                                message += ", " + trackYear;
                            }
                        }
                        else {
                            if (validYear) {
                                message += ", " + trackYear;
                            }
                        }
                    }
                    else {
                        if (validAlbum) {
                            message += trackAlbum;
                            if (validYear) {
                                message += ", " + trackYear;
                            }
                        }
                        else {
                            if (validYear) {
                                message += trackYear;
                            }
                        }
                    }
                    message += ")";
                }
                else {
                    message = trackTitle;
                }

                // The URL is appended after a space when the item allows it in shares.
                if (audioItem.includeUrlInShare()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.url;
                }
            }
            else {
                // A track without a title is described by its URL alone; with neither, the wrapped
                // text is empty.
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    message = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces the text instead of queuing
     * toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, persists it, and updates the icon. Turning shuffle
     * on reshuffles this playlist and gives the service the same order when it fits.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;

                if (playlist != null) {
                    Playlist uiPlaylist = playlist;

                    if (uiPlaylist != null) {
                        if (uiPlaylist.shuffleOrder != null) {
                            // reuse the activity's shuffle order if it fits the service playlist
                            if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || uiPlaylist.shuffleOrder.size() == servicePlaylist.items.size()) {
                                // The order is copied into a new list, so later changes on one
                                // side do not alter the other. For example, with 10 items on both
                                // sides, the activity's order is reused; with 10 against 12, the
                                // service shuffles on its own.
                                servicePlaylist.shuffleOrder = new ArrayList<>(uiPlaylist.shuffleOrder);
                                shuffled = true;
                            }
                        }
                    }
                }

                // With no usable order from the activity, the service's playlist shuffles itself.
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored so that getShuffleMode returns this value the next time, also for other
                // playlists.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The service, the playlist, the icon and the preferences are all updated, so each later
        // reader sees the same repeat mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Checks storage, the playlist, the track, live-stream status and telephony in that order,
     * each failure ending with a toast. Then SetRingtoneService receives the item, its audio
     * folder and the sound type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    // Live streams have no file to install as a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on any device.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // create Intent and start the service to set ringtone
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // The item is passed whole in the intent; the folder lets the service find
                    // asset files.
                    ringtoneIntent.putExtra("com.SelvoVan.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.SelvoVan.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    ringtoneIntent.putExtra("com.SelvoVan.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
                else {
                    // unable to get selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // no playlist object
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // external storage is not currently mounted so the file can't be created
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Names the sound type for messages; any type other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

}
