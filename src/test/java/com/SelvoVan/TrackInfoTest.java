/*
 * Drives the track info dialog of Audio71720 by feeding context menu selections straight to the
 * activity. A progress dialog is shown first, and the info dialog only after Device.idle(). One
 * test checks that the info, and the showingTrackInfo flag, hold up across recreation. Another
 * checks the Shoutcast status page parser on its own. A third writes a playlist whose stream is
 * served locally, with a second entry pointing at a closed port. Every test starts from
 * Device.install(), and writePlaylist replaces the file the screen loads.
 */
package com.SelvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Before
    public void setUp() {
        Device.install();
    }

    /**
     * The item id carries the playlist position (0 and 1 below), and the group id 6 is what this
     * test passes to the activity's handler.
     */
    private static void trackInfo(Audio71720 activity, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Saves a fresh playlist of these tracks where the screen loads it from. */
    static void writePlaylist(JSONArray items) throws Exception {
        // The file is overwritten each call; mode 0 is Context.MODE_PRIVATE, the app's private
        // files directory.
        JSONObject playlist = new JSONObject().put("timestamp", System.currentTimeMillis())
                .put("audioFolder", "Audio71720/playlist_0").put("items", items);
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio71720_playlist.json", 0)) {
            out.write(playlist.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns null for a view that is INVISIBLE or GONE, so a null expectation means the field is
     * hidden. The id must exist in the dialog's layout.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsProgressThenInfoThatSurvivesRecreation() {
        ActivityController<Audio71720> controller = Device.activity();
        trackInfo(controller.get(), 0);
        // The info is not yet fetched, so the latest dialog is still the progress one until the
        // device idles.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        Device.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("First Tone", text(dialog, R.id.title_text));
        assertEquals("A short A note", text(dialog, R.id.description_text));
        // A bundled track hides both the Shoutcast and the artist lines.
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(null, text(dialog, R.id.artist_text));

        dialog.dismiss();
        controller.recreate();
        Device.idle();
        Audio71720 recreated = controller.get();
        // The flag survives recreation, and the restored activity relies on it for which dialog to
        // show.
        assertTrue(recreated.showingTrackInfo);
        // Android rebuilds a managed dialog that was showing (create, then prepare); Robolectric
        // keeps none across recreation, so the test asks for it as the restore would.
        recreated.showDialog(2);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("First Tone", text(dialog, R.id.title_text));
        assertEquals("A short A note", text(dialog, R.id.description_text));

        // turned while the info is fetched, with the playlist still loading: the progress dialog
        // is rebuilt without a crash
        dialog.dismiss();
        trackInfo(recreated, 0);
        controller.recreate();
        controller.get().showDialog(3);
        // There are no assertions after this point: the test passes if the fetch can finish after
        // recreation without throwing.
        Device.idle();
    }

    @Test
    public void statusPageParsing() {
        // a page without HTML around it, with no song title
        TrackInfo info = ShoutcastInfoTask.parse("3,0,4,5,2,128,\n");
        assertEquals(128, info.bitrate);
        assertEquals("", info.getSongTitle());

        // assertSame expects the shared empty instance for each input below: only four fields, an
        // opened body that is never closed, and non-numeric fields.
        assertSame(TrackInfo.empty(), ShoutcastInfoTask.parse("<body>12,1,30,100</body>"));
        assertSame(TrackInfo.empty(), ShoutcastInfoTask.parse("<html><body>1,2,3,4,5,6,7"));
        assertSame(TrackInfo.empty(), ShoutcastInfoTask.parse("<body>Not,a,status,page,at,all,here</body>"));
    }

    @Test
    public void liveStreamShowsListenersAndBitrateAndUnreachableOneItsTitle() throws Exception {
        Device.serve("/7.html", "text/html",
                "<html><body>12,1,30,100,9,128,Band - Song, Part 2</body></html>".getBytes(StandardCharsets.UTF_8));
        String stream = Device.serve("/live", "audio/mpeg", new byte[0]);
        int closedPort;
        // Port 0 picks a free port, and closing the socket right away leaves nothing listening, so
        // the second playlist entry is unreachable.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        writePlaylist(new JSONArray()
                .put(new JSONObject().put("url", stream).put("type", "stream").put("title", "Radio").put("description", "Live"))
                .put(new JSONObject().put("url", "http://127.0.0.1:" + closedPort + "/live").put("type", "stream").put("title", "Gone")));

        Audio71720 activity = Device.activity().get();
        trackInfo(activity, 0);
        Device.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog joins its lines with the platform separator, so the expectations are built
        // with it.
        String br = System.getProperty("line.separator");
        // The song title is everything from the seventh field on, so its comma stays: "Band -
        // Song, Part 2".
        assertEquals("Radio" + br + br + "Band - Song, Part 2", text(dialog, R.id.title_text));
        // The status fields map by position: 12 listeners, 9 unique (fifth field), peak 30
        // (third), max 100 (fourth), bitrate 128 (sixth).
        assertEquals("Stream is online" + br + "Listeners: 12 (9 unique)" + br + "Peak listeners: 30" + br
                + "Max listeners: 100" + br + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Live", text(dialog, R.id.description_text));

        dialog.dismiss();
        trackInfo(activity, 1);
        Device.idle();
        dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Android prepares a managed dialog each time it is shown, Robolectric only when it creates it
        activity.onPrepareDialog(2, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Gone", text(dialog, R.id.title_text));
        // For the unreachable stream, only the playlist title shows and the Shoutcast line stays
        // hidden.
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }
}
