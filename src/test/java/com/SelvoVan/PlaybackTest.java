/*
 * Plays the shipped playlist through the player screen and AudioService on Robolectric, tapping
 * views and menu items and moving the main looper clock to check titles, times, visibility,
 * service state and toasts. setUp installs Device, takes the service and opens the screen, and
 * tearDown runs the screen to destroy. Every helper that acts on the screen ends with Device.idle,
 * so the service's answers are drawn before a test asserts. Device's media info gives each source
 * 5000 ms of length and 10 ms to prepare, which is where the "0:05" total and the 5100 ms waits
 * come from.
 */
package com.SelvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The address of playlist row 3; share text names it, and one test makes the media player fail
     * on it.
     */
    private static final String REMOTE_URL = "http://example.com/audio/track4.mp3";
    private ActivityController<Audio71720> controller;
    private Audio71720 activity;
    private AudioService service;

    @Before
    public void setUp() {
        Device.install();
        service = Device.service(AudioService.class);
        open();
    }

    // The screen's receivers stay registered with the process-wide LocalBroadcastManager until
    // it stops.
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    // The shipped playlist is loaded or expanded by the manager, so the rows exist after idle().
    private void open() {
        controller = Device.activity();
        activity = controller.get();
        Device.idle();
    }

    private void tapRow(int position) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the list is
        // measured and laid out first.
        RecyclerView list = activity.findViewById(R.id.recycler);
        // tall enough for every row
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Device.idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Device.idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Device.idle();
    }

    private static void advance(long millis) {
        // idleFor moves the clock forward and runs the messages that come due, such as position
        // updates and the blink, before Device.idle lets the service answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Device.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String shareText() {
        // Reads and removes the next started activity, so each call returns the text of one share.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tapPlaysPauseBlinksNextMoves() {
        tapRow(1);
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(AudioService.State.Playing, service.getState());
        // 2100 ms of playback after the 10 ms preparation is about 2090 ms, which TimeFormatter
        // floors to "0:02".
        advance(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));

        click(R.id.pause);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the current time is hidden at 500 ms and shown again at 1000 ms, still
        // holding "0:02".
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals("0:02", text(R.id.time_current));

        // play resumes the paused track where it stopped
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(2, service.getCurrentPosition() / 1000);

        click(R.id.next);
        assertEquals("Third Tone", text(R.id.track_title));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // dragging the seek bar seeks the service
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, so the change is taken as a drag: the label shows 3000 ms as "0:03"
        // and the service seeks there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        Device.idle();
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3, service.getCurrentPosition() / 1000);

        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("no track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void lastTrackEndWrapsWithRepeatAllAndStopsWithRepeatOff() {
        // Row 3 is the last track; 5100 ms covers its 10 ms preparation and 5000 ms length, so its
        // end wraps to index 0.
        menu(R.id.repeat_mode_all);
        tapRow(3);
        advance(5100);
        assertEquals("First Tone", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        menu(R.id.repeat_mode_off);
        tapRow(3);
        advance(5100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("no track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // With repeat off the end stops playback but leaves the current index on 3.
        assertEquals(3, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatSurviveARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        // The screen is destroyed and opened again while the same service instance stays in
        // Device's map, and both modes must hold across this.
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The repeat indicator steps from ONE_TRACK to ALL_TRACKS on the next click.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareNamesTheTrackAndGotoToasts() {
        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Second Tone", shareText());

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void describeTrackForms() {
        Playlist playlist = service.getPlaylist();
        AudioItem item = playlist.getItem(0);
        // Each case is artist, album, year and the expected text: null and empty parts are both
        // left out, those left are joined by ", " inside parentheses, and with none the title
        // stands alone.
        String[][] cases = {
            {"A", "B", "Y", "First Tone (A, B, Y)"},
            {"A", "B", null, "First Tone (A, B)"},
            {"A", "", "Y", "First Tone (A, Y)"},
            {null, "B", "Y", "First Tone (B, Y)"},
            {null, "B", null, "First Tone (B)"},
            {"", null, "Y", "First Tone (Y)"},
            {null, null, null, "First Tone"},
        };
        for (String[] c : cases) {
            item.artist = c[0];
            item.album = c[1];
            item.year = c[2];
            assertEquals("Listening to " + c[3], shareRow(0));
        }
        // a remote track adds its address; without a title the address alone is named
        assertEquals("Listening to Remote Track " + REMOTE_URL, shareRow(3));
        playlist.getItem(3).title = "";
        assertEquals("Listening to " + REMOTE_URL, shareRow(3));
    }

    private String shareRow(int position) {
        // The menu item's id carries the row, and group 4 is the share entry of the track context
        // menu.
        RoboMenuItem share = new RoboMenuItem(position);
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        return shareText();
    }

    @Test
    public void pauseWhilePreparingHoldsTheTrack() {
        // Preparation now takes 1000 ms, so the tap leaves the service in Preparing when pause is
        // pressed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        tapRow(1);
        assertEquals(AudioService.State.Preparing, service.getState());
        click(R.id.pause);
        advance(1500);
        // After 1500 ms preparation has ended, yet the service stays Paused instead of starting.
        assertEquals(AudioService.State.Paused, service.getState());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void previousAtTheFirstTrackStartsItAgain() {
        // After about 2 s into row 0, previous has no earlier track to go to, so it restarts row 0
        // and the position is back under one second.
        tapRow(0);
        advance(2100);
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        advance(100);
        assertEquals(0, service.getCurrentPosition() / 1000);
        assertEquals("First Tone", text(R.id.track_title));
    }


    @Test
    public void playRequestWithoutPlaylistLoadsItAndFindsTheTitle() {
        // With no playlist the service must run the load intent from the extras before it can pick
        // a track.
        service.setPlaylist(null);
        Intent load = Audio71720_PlaylistManager.createLoadIntent(activity, "Audio71720_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class);
        // The index says 0 but the title names row 2, and the test expects index 2, so the title
        // decides the track.
        play.putExtra("com.SelvoVan.extra.TRACK_INDEX", 0);
        play.putExtra("com.SelvoVan.extra.TITLE", "Third Tone");
        play.putExtra("com.SelvoVan.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(activity, 1, load, PendingIntent.FLAG_IMMUTABLE));
        activity.startService(play);
        Device.idle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Third Tone", service.getNowPlayingText());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void timeFormatterBounds() {
        // Negative input is clamped to zero, and 999 floors to "0:00".
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // 3599999 ms is the last value shown as m:ss, and 3600000 ms the first shown as h:mm:ss.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 3723000 ms is 3723 s: 1 hour, 2 minutes and 3 seconds.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void trackThatCannotBeOpenedReportsError() {
        // Opening the remote url throws an IOException, so the service stops, the title reads
        // "Unable to play" followed by the track title, and play is shown.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE_URL), new IOException("no such file"));
        tapRow(3);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Remote Track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertTrue(service.isStopped());
    }
}
