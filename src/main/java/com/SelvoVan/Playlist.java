package com.SelvoVan;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one activity with the current track and the play modes. A playlist is built from
 * the track arrays by PlaylistExpander, and saved and loaded as JSON by PlaylistLoader.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    // Format of the saved file.
    static final int VERSION = 1;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Stable over loads and expansions: the activity class and the audio folder, for example
     * "com.SelvoVan.Audio71720:Audio71720/playlist_0".
     */
    String id;
    String name;
    String source;
    // Bundled files are under assets/<audioFolder>/.
    String audioFolder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    LoadMode updateMode = LoadMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    int version = VERSION;
    List<AudioItem> items = new ArrayList<>();
    // Track indexes in the order they play when shuffleMode is SHUFFLE.
    List<Integer> shuffleOrder = new ArrayList<>();
    int currentIndex = -1;
    // Carried over through expansions and the saved file; not read here.
    int playMode;
    // Copied from the service for the screen; never saved.
    AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /**
     * Takes over the playlist the loader has read. The manager passes (byte) 0; the context and
     * this byte are not needed for it.
     */
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        source = p.source;
        audioFolder = p.audioFolder;
        shuffleMode = p.shuffleMode;
        updateMode = p.updateMode;
        repeatMode = p.repeatMode;
        version = p.version;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
        playMode = p.playMode;
    }

    /**
     * True when the shipped tracks hold a remote file or a live stream, which is what makes the
     * playlist worth refreshing and saving.
     */
    static boolean isExpandable(Context context) {
        for (String word : context.getResources().getStringArray(R.array.Audio71720_track_types)) {
            if (AudioItem.Type.fromWord(word) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    // Logs the playlist the manager holds.
    static void logState() {
        Log.d(TAG, "current playlist: " + Audio71720_PlaylistManager.getCurrentPlaylist());
    }

    @Override
    public String toString() {
        return id + " (" + size() + " tracks, current " + currentIndex + ", " + shuffleMode + ", " + repeatMode + ")";
    }

    int size() {
        return items.size();
    }

    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    // An invalid index leaves no current track.
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    // A new random play order over all tracks.
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. At the end of a track (AUTOMATIC) with repeat
     * ONE_TRACK, the track stays. After the last track, ALL_TRACKS starts again at the first;
     * otherwise nothing moves and false is returned. With no current track, the first plays.
     */
    boolean next(AdvanceMode mode) {
        int size = size();
        if (size == 0) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int pos = orderPosition(order);
        if (pos + 1 < size) {
            currentIndex = trackAt(order, pos + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(order, 0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order. Before the first track, ALL_TRACKS goes to the
     * last; otherwise nothing moves and false is returned. With no current track, the first plays.
     */
    boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int pos = orderPosition(order);
        if (pos == -1) {
            currentIndex = trackAt(order, 0);
            return true;
        }
        if (pos > 0) {
            currentIndex = trackAt(order, pos - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(order, size - 1);
            return true;
        }
        return false;
    }

    // null means sequential order. A shuffle order that no longer fits the tracks is renewed.
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int orderPosition(List<Integer> order) {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        return order == null ? currentIndex : order.indexOf(currentIndex);
    }

    private static int trackAt(List<Integer> order, int pos) {
        return order == null ? pos : order.get(pos);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("id", id);
        json.put("name", name);
        json.put("source", source);
        json.put("audioFolder", audioFolder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("updateMode", updateMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playMode", playMode);
        json.put("currentIndex", currentIndex);
        JSONArray order = new JSONArray();
        if (shuffleOrder != null) {
            for (Integer i : shuffleOrder) {
                order.put(i.intValue());
            }
        }
        json.put("shuffleOrder", order);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("url", item.url);
            track.put("type", item.type.name().toLowerCase(Locale.US));
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    // "items" and each track's "url" are required; the rest falls back to the defaults.
    private void readJson(JSONObject json) throws JSONException {
        version = json.optInt("version", VERSION);
        id = json.optString("id", null);
        name = json.optString("name", null);
        source = json.optString("source", null);
        audioFolder = json.optString("audioFolder", null);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        updateMode = LoadMode.valueOf(json.optString("updateMode", LoadMode.AUTOMATIC.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playMode = json.optInt("playMode", 0);
        JSONArray tracks = json.getJSONArray("items");
        items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                    track.optString("description", null), AudioItem.Type.fromWord(track.optString("type", "asset")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        shuffleOrder = new ArrayList<>();
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.getInt(i));
            }
        }
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files dir. The file holds
     * the time it was saved, which the manager compares with its maximum age.
     */
    public static class PlaylistLoader {
        public enum LoaderState { READY, RUNNING, CANCELLED, FAILED }

        // Set to CANCELLED from the main thread while the worker loads.
        volatile LoaderState state = LoaderState.READY;
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, a file that is not a playlist IOException.
         * When cancelled meanwhile, nothing is taken over.
         */
        void load(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                String text;
                InputStream in = context.openFileInput(fileName);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                Playlist p = new Playlist();
                p.readJson(json);
                timestamp = json.getLong("timestamp");
                playlist = p;
                setState(LoaderState.READY);
            }
            catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("not a playlist file: " + fileName, e);
            }
            catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        // Writes the playlist with the current time as its timestamp.
        void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = playlist.toJson();
                json.put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finally {
                    out.close();
                }
                setState(LoaderState.READY);
            }
            catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("cannot write playlist file: " + fileName, e);
            }
            catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        // A cancel from the other thread is not overwritten.
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays (file, title, description, type word). The
     * activity builds an empty or static playlist with it; the manager expands an existing
     * playlist, keeping its id, its current track and what was learnt about tracks still in it.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { READY, RUNNING, STATIC }

        int currentIndex = -1;
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        int playMode;
        String folder;
        volatile ExpanderState state = ExpanderState.READY;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        String activityClass;

        private String id;
        private List<AudioItem> oldItems;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        PlaylistExpander(Context context) {
            activityClass = context.getClass().getName();
        }

        // The activity class and folder are taken back out of the id.
        PlaylistExpander(String id, List<AudioItem> items) {
            this.id = id;
            this.oldItems = items;
            int sep = id.indexOf(':');
            if (sep >= 0) {
                activityClass = id.substring(0, sep);
                folder = id.substring(sep + 1);
            }
        }

        /**
         * One track a file. A track that was in the old playlist keeps its artist, album and year.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            items.clear();
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromWord(trackTypes[i]));
                int oldIndex = indexOf(oldItems, item);
                if (oldIndex != -1) {
                    AudioItem oldItem = oldItems.get(oldIndex);
                    item.artist = oldItem.artist;
                    item.album = oldItem.album;
                    item.year = oldItem.year;
                }
                items.add(item);
            }
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, trackTypes);
            state = ExpanderState.READY;
            return this;
        }

        /**
         * The current track follows its item when expanding; without old items currentIndex is
         * taken as it is.
         */
        Playlist build() {
            Playlist p = new Playlist();
            p.id = id != null ? id : activityClass + ":" + folder;
            p.name = activityClass;
            p.source = "resources";
            p.audioFolder = folder;
            p.updateMode = loadMode;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            p.playMode = playMode;
            p.items = new ArrayList<>(items);
            p.shuffle();
            int index = currentIndex;
            if (oldItems != null) {
                AudioItem current = index >= 0 && index < oldItems.size() ? oldItems.get(index) : null;
                index = current != null ? indexOf(p.items, current) : -1;
            }
            p.setCurrentIndex(index);
            return p;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        private static int indexOf(List<AudioItem> list, AudioItem item) {
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (AudioItem.sameTrack(list.get(i), item)) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }
}
