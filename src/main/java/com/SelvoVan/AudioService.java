package com.SelvoVan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Clients bind it (ServiceBinder) to read its
 * state and send it the actions below with startService; it tells them what changes through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped, Paused, Preparing, Playing
    }

    private static final String ACTION_PLAY = "com.SelvoVan.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.SelvoVan.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.SelvoVan.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.SelvoVan.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.SelvoVan.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.SelvoVan.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.SelvoVan.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.SelvoVan.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.SelvoVan.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.SelvoVan.extra.PLAYLIST_LOAD_INTENT";

    private static final long POSITION_INTERVAL = 1000;

    // the running service, told by the playlist manager about newly loaded playlists
    private static AudioService instance;

    /**
     * Where the next track that is started begins, in milliseconds; it is used once.
     */
    int trackOffset;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    private int startPosition;
    private int playerType;
    private boolean switchPlayerType;
    // a PLAY request waiting for its playlist to be loaded
    private Intent pendingPlay;
    // whether the player of the current track has been prepared
    private boolean prepared;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                Intent intent = new Intent("com.SelvoVan.broadcast.POSITION_CHANGED");
                intent.putExtra("com.SelvoVan.extra.SEEK_POSITION", player.getCurrentPosition());
                broadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            // at the first track the current one starts again
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(Math.max(playlist.getCurrentIndex(), 0));
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays TRACK_INDEX of the playlist, or resumes it when it is the paused track. When the
     * service has no playlist, or another one than PLAYLIST_ID, PLAYLIST_LOAD_INTENT is sent and
     * the request waits for the loaded playlist.
     */
    private void play(Intent intent) {
        // a new request replaces one that still waits for its playlist
        pendingPlay = null;
        if (switchPlayerType) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlist == null || playlist.size() == 0 || (id != null && !id.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlay = intent;
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                }
                return;
            }
            if (playlist == null || playlist.size() == 0) {
                return;
            }
        }

        int index = findTrack(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getStringExtra(EXTRA_TITLE));
        if (state == State.Paused && index == playlist.getCurrentIndex()
                && AudioItem.sameTrack(currentItem, playlist.getItem(index))) {
            if (prepared) {
                player.start();
                setState(State.Playing);
            }
            else {
                setState(State.Preparing);
            }
            return;
        }
        startTrack(index);
    }

    // The requested index, unless TITLE names another track; without an index the current one.
    private int findTrack(int index, String title) {
        if (title != null && !(playlist.isValidIndex(index) && title.equals(playlist.getItem(index).title))) {
            for (int n = 0, size = playlist.size(); n < size; n++) {
                if (title.equals(playlist.getItem(n).title)) {
                    return n;
                }
            }
        }
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        return index;
    }

    /**
     * Makes the track current and prepares it, starting at trackOffset.
     */
    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        startPosition = trackOffset;
        trackOffset = 0;
        if (currentItem == null) {
            stop();
            return;
        }

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        prepared = false;
        try {
            setDataSource(player, currentItem);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent("com.SelvoVan.broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
    }

    /**
     * A bundled file is read from the assets, under the playlist's audio folder; any other track
     * is played from its address.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.audioFolder;
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally {
                afd.close();
            }
        }
        else {
            // A track that the shared audio cache holds is played from its cached copy.
            AudioCacheMap cache = AudioCacheService.getRegisteredCache("audio_cache.dat");
            String cachedPath = cache != null && cache.hasFile(item.url) ? cache.getFilePath(item.url) : "";
            if (cachedPath.length() > 0 && new java.io.File(cachedPath).exists()) {
                mediaPlayer.setDataSource(cachedPath);
            }
            else {
                mediaPlayer.setDataSource(item.url);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // a track paused while it was being prepared stays paused
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * At the end of a track the playlist advances by its repeat and shuffle modes; playback
     * stops when it has no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    // The track can't be played: stop and report it.
    private void fail() {
        String name = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = new Intent("com.SelvoVan.broadcast.ERROR");
        intent.putExtra("com.SelvoVan.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, name));
        broadcast(intent);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
        else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void stop() {
        pendingPlay = null;
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
            broadcastNowPlayingText();
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.SelvoVan.broadcast.STATE_CHANGED");
        intent.putExtra("com.SelvoVan.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);

        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL);
        }
    }

    // Without a track the text is empty, which the screen shows as "no track".
    private void broadcastNowPlayingText() {
        Intent intent = new Intent("com.SelvoVan.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.SelvoVan.extra.NOW_PLAYING_TEXT", hasTrack() ? getNowPlayingText() : "");
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    State getState() {
        return state;
    }

    /**
     * True while a track is playing or being prepared to play.
     */
    boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the track is a live stream.
     */
    boolean isStreaming() {
        return hasTrack() && currentItem.type.isLiveStream();
    }

    boolean hasTrack() {
        return state != State.Stopped && currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        String title = currentItem.title;
        return (title != null && title.length() > 0) ? title : currentItem.url;
    }

    /**
     * The position in milliseconds, -1 while no track is prepared.
     */
    int getCurrentPosition() {
        return prepared && (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, -1 while no track is prepared.
     */
    int getDuration() {
        return prepared && (state == State.Playing || state == State.Paused) ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (prepared && (state == State.Playing || state == State.Paused)) {
            player.seekTo(position);
        }
        else if (state == State.Preparing || state == State.Paused) {
            startPosition = position;
        }
    }

    /**
     * Whether the PLAYER_TYPE of the next PLAY request replaces the current player type.
     */
    void setSwitchPlayerType(boolean switchPlayerType) {
        this.switchPlayerType = switchPlayerType;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Called by the playlist manager on its worker thread once it has loaded a playlist; the
     * running service looks at it on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takeOver(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist manager on its worker thread after expanding; the running service
     * looks at the expanded playlist as at a loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * A PLAY request waiting for this playlist is played on it. Otherwise a playlist with tracks
     * that matches the one being played replaces it, with the current track kept current.
     */
    private void takeOver(Playlist p) {
        if (pendingPlay != null) {
            String id = pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID);
            if (id == null || id.equals(p.id)) {
                Intent intent = pendingPlay;
                // the playlist is here: the request must not load it again
                intent.removeExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                playlist = p;
                play(intent);
            }
            return;
        }
        if (playlist == null || p == playlist || p.size() == 0 || !p.matches(playlist)) {
            return;
        }
        AudioItem current = currentItem != null ? currentItem : playlist.getCurrentItem();
        for (int n = 0, size = p.size(); n < size; n++) {
            if (AudioItem.sameTrack(current, p.getItem(n))) {
                p.setCurrentIndex(n);
                break;
            }
        }
        p.playerState = state;
        playlist = p;
    }
}
