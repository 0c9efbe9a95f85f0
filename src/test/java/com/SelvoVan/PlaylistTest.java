/*
 * Tests how playlists are built, saved, loaded and stepped through. The activity expands the
 * shipped track arrays into a Playlist, shows it in a RecyclerView and saves it as JSON in the
 * app's files directory. A load service judges a saved file by age and content and records a
 * status that readStatus returns. PlaylistExpander merges new track arrays into an existing
 * playlist, and next and previous follow repeat and shuffle modes. The helpers write files in the
 * saved format, read back what the app saved and lay the list out so its rows can be read.
 */
package com.SelvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The same file name is written by the helpers here and read and written by the app, in the
     * app's private files directory.
     */
    private static final String FILE = "Audio71720_playlist.json";
    /**
     * The expected id joins the activity class name and the audio folder with a colon:
     * "com.SelvoVan.Audio71720" and "Audio71720/playlist_0", as the expander test confirms.
     */
    private static final String ID = "com.SelvoVan.Audio71720:Audio71720/playlist_0";
    /**
     * One hour in milliseconds, 3,600,000; one hour old counts as fresh and 25 hours as stale
     * against the default limit of one day.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private Application app;

    @Before
    public void setUp() {
        Device.install();
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and outlives a test, so it is cleared to keep one test's
        // playlist out of the next.
        Audio71720_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void screenExpandsSavesAndRefreshesThePlaylist() throws Exception {
        // With no saved file these shipped titles are what the screen must show and save.
        List<String> shipped = Arrays.asList(app.getResources().getStringArray(R.array.Audio71720_track_titles));

        // first start: no file, so the arrays are expanded, shown and saved
        ActivityController<Audio71720> controller = Device.activity();
        Audio71720 a = controller.get();
        assertEquals(shipped, rows(a));
        assertEquals(shipped, savedTitles());
        assertEquals(PlaylistStatus.SAVED, Audio71720_PlaylistManager.readStatus(app));

        // Refresh: progress on the menu item until PLAYLIST_EXPANDED, then the rows again
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The refresh item is a private field of the activity, read by reflection to see its
        // action view.
        MenuItem refresh = ReflectionHelpers.getField(a, "refreshMenuItem");
        // The progress view is set as soon as the menu item is clicked and stays until the pending
        // work is run.
        assertNotNull(refresh.getActionView());
        Device.idle();
        assertNull(refresh.getActionView());
        assertEquals(shipped, rows(a));

        // a refresh that ends after the screen has stopped still reaches the player
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The screen is paused and stopped before the refresh finishes, so the result has to reach
        // the player without a visible activity.
        controller.pause().stop();
        Device.idle();
        // assertSame requires the player service to hold the very Playlist object the manager
        // holds, not an equal copy.
        assertSame(Audio71720_PlaylistManager.getCurrentPlaylist(), Device.service(AudioService.class).getPlaylist());
    }

    @Test
    public void screenShowsAFreshFileAndReplacesAStaleOne() throws Exception {
        // writePlaylist always stores currentIndex 1, so the second row must carry the
        // current-track mark.
        writePlaylist(System.currentTimeMillis() - HOUR, "Saved One", "Saved Two");
        Audio71720 a = Device.activity().get();
        assertEquals(Arrays.asList("Saved One", "Saved Two"), rows(a));
        // the saved current track is marked
        assertEquals(View.INVISIBLE, mark(a, 0));
        assertEquals(View.VISIBLE, mark(a, 1));

        // Twenty-five hours old is past the one-day limit, so a new activity must drop this file
        // and save the shipped tracks again.
        writePlaylist(System.currentTimeMillis() - 25 * HOUR, "Old One", "Old Two");
        // Taken before the activity starts, so a timestamp at least this large proves the file was
        // written anew.
        long before = System.currentTimeMillis();
        a = Device.activity().get();
        List<String> shipped = Arrays.asList(app.getResources().getStringArray(R.array.Audio71720_track_titles));
        assertEquals(shipped, rows(a));
        assertEquals(shipped, savedTitles());
        assertTrue(saved().getLong("timestamp") >= before);
    }

    @Test
    public void loadJudgesTheFileByAgeAndContent() throws Exception {
        // Passing null removes the max-age extra, so the service's default limit applies; with no
        // file the status is NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, load(null));

        writePlaylist(System.currentTimeMillis() - HOUR, "A", "B");
        assertEquals(PlaylistStatus.FRESH, load(null));
        // A fresh load also installs the parsed playlist as the current one, with the id, folder,
        // items and current index from the JSON.
        Playlist p = Audio71720_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, p.id);
        assertEquals("Audio71720/playlist_0", p.audioFolder);
        assertEquals("B", p.getItem(1).title);
        assertEquals(1, p.getCurrentIndex());

        // older than the default day; a max age of 0 takes any age
        writePlaylist(System.currentTimeMillis() - 25 * HOUR, "A", "B");
        assertEquals(PlaylistStatus.STALE, load(null));
        // The same 25-hour file is accepted when the max age is 0, which the service takes as no
        // limit.
        assertEquals(PlaylistStatus.FRESH, load(0L));

        write("{ not json");
        assertEquals(PlaylistStatus.ERROR_LOADING, load(null));
        // The status is kept in shared preferences under "STATUS" as the enum's name, which is
        // where readStatus gets it.
        assertEquals("ERROR_LOADING", app.getSharedPreferences(Audio71720_PlaylistManager.getPreferencesName(), 0).getString("STATUS", null));
    }

    @Test
    public void expandKeepsIdCurrentTrackAndWhatWasLearntAboutATrack() {
        Playlist.PlaylistExpander first = new Playlist.PlaylistExpander(app);
        first.folder = "Audio71720/playlist_0";
        first.activityClass = Audio71720.class.getName();
        // The four arrays run in parallel by index: URLs, titles, a third string per track, and
        // type names, here in mixed case.
        first.setTracks(new String[] {"a.wav", "http://h/b.mp3"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"asset", "Remote"});
        Playlist old = first.build();
        assertEquals(ID, old.id);
        assertTrue(old.getItem(1).isDownloadable());
        // An artist is set by hand on the remote item to check that the merge below keeps it.
        old.getItem(1).artist = "Someone";
        old.setCurrentIndex(1);

        // Seeding the expander with the old id and items lets expand match new tracks to old ones.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(old.id, old.items);
        expander.currentIndex = old.currentIndex;
        Playlist p = expander.expand(new String[] {"http://h/b.mp3/", "c.wav", "http://h/live"},
                new String[] {"B new", "C", "Live"}, new String[] {"", "", ""},
                new String[] {"remote", "asset", "STREAM"}).build();
        assertEquals(old.id, p.id);
        assertTrue(p.matches(old));
        assertEquals("Audio71720/playlist_0", p.audioFolder);
        assertEquals(3, p.size());
        assertEquals("B new", p.getItem(0).title);
        assertEquals("Someone", p.getItem(0).artist);
        // "c.wav" matches no old item, so nothing learnt carries over and its artist stays null.
        assertNull(p.getItem(1).artist);
        assertTrue(p.isCurrent(0));
        assertTrue(p.getItem(2).type.isLiveStream());

        // the current track is gone: no current track
        expander = new Playlist.PlaylistExpander(old.id, old.items);
        expander.currentIndex = 1;
        assertEquals(-1, expander.expand(new String[] {"c.wav"}, new String[] {"C"}, new String[] {""},
                new String[] {"asset"}).build().getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowPlayOrderAndRepeat() {
        // Three asset tracks and no current track, so the current index starts at -1.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.folder = "f";
        e.setTracks(new String[] {"0", "1", "2"}, new String[] {"", "", ""}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"});
        Playlist p = e.build();
        assertEquals(-1, p.getCurrentIndex());

        // sequential, repeat off: no current -> first; stops at both ends
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());

        // repeat one track: the end of a track repeats it, the user still moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // repeat all: wraps at both ends
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // shuffle: the shuffle order is the play order
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Order [2, 0, 1] from current 2: next gives 0, then 1, then wraps back to 2 under
        // ALL_TRACKS; previous from 2, the first in the order, wraps to 1, the last.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        // With repeat off, 1 is the end of the shuffle order and 2 its start, so next and previous
        // both return false and leave the index unchanged.
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // a shuffle order that does not fit the tracks is renewed
        p.shuffleOrder = new ArrayList<>(Arrays.asList(0));
        p.setCurrentIndex(-1);
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        java.util.Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }

    /**
     * Starts the load service with an optional max age, runs the pending work and returns the
     * status it recorded.
     */
    private PlaylistStatus load(Long maxAge) {
        Intent i = Audio71720_PlaylistManager.createLoadIntent(app, FILE);
        i.removeExtra("com.SelvoVan.PlaylistManager.extra.MAX_AGE_MILLISECS");
        if (maxAge != null) {
            i.putExtra("com.SelvoVan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge.longValue());
        }
        app.startService(i);
        Device.idle();
        return Audio71720_PlaylistManager.readStatus(app);
    }

    // The titles of the rows on screen, laid out in a tall list.
    private static List<String> rows(Audio71720 a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.playlist_row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Reads the current-track mark by child index, which only works after the list has been laid
     * out.
     */
    private static int mark(Audio71720 a, int row) {
        RecyclerView list = a.findViewById(R.id.recycler);
        return list.getChildAt(row).findViewById(R.id.playlist_row_current).getVisibility();
    }

    /**
     * Each title becomes an asset item with URL title + ".wav", saved with the test id, folder,
     * currentIndex 1 and the given timestamp.
     */
    private void writePlaylist(long timestamp, String... titles) throws Exception {
        JSONArray items = new JSONArray();
        for (String t : titles) {
            items.put(new JSONObject().put("url", t + ".wav").put("type", "asset").put("title", t));
        }
        write(new JSONObject().put("timestamp", timestamp).put("id", ID).put("audioFolder", "Audio71720/playlist_0")
                .put("currentIndex", 1).put("items", items).toString());
    }

    /**
     * Mode 0 is private mode, which replaces any existing file.
     */
    private void write(String text) throws Exception {
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads back the whole saved file as UTF-8 and parses it as one JSON object.
     */
    private JSONObject saved() throws Exception {
        File f = new File(app.getFilesDir(), FILE);
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private List<String> savedTitles() throws Exception {
        JSONArray items = saved().getJSONArray("items");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            titles.add(items.getJSONObject(i).getString("title"));
        }
        return titles;
    }
}
