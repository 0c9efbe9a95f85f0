/*
 * Tests the context-menu actions that set a playlist track as ringtone, notification or alarm
 * sound. select fakes a menu choice whose group picks the kind of sound (the tests use group 1 for
 * ringtone, 2 for notification, 3 for alarm) and whose item id picks the track position. Before
 * starting SetRingtoneService the activity may ask for the write-settings right through the system
 * settings screen, request code 50, and then for storage permission, request code 2. The tests
 * drive these answers by hand and check the copied file, its media entry, the broadcasts, the
 * started service and the toasts shown when a request is refused.
 */
package com.SelvoVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void setUp() {
        Device.install();
        app = RuntimeEnvironment.getApplication();
        // External storage is mounted for each test; the refusal test unmounts it to reach the
        // storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * RoboMenuItem takes the item id, so the playlist position travels as the item id and the kind
     * of sound as the group id.
     */
    private static void select(Audio71720 activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Sets the app-op behind Settings.System.canWrite for this app: MODE_ERRORED denies it,
     * MODE_ALLOWED grants it.
     */
    private void setCanWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The system's answer to a permission request, as the activity receives it. */
    private static void answerStorageRequest(Audio71720 activity, int requestCode, int result) {
        // The names and results arrays are parallel, one result for the one storage permission.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // Results tagged "@android:requestPermissions:" are routed by the activity to its
        // permission-result callback; -1 is RESULT_OK.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, -1, answer);
    }

    @Test
    public void setAsRingtoneCopiesRegistersAndSetsDefault() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        List<String> results = new ArrayList<>();
        // The receiver records the action of each RINGTONE_SET or ERROR broadcast, so a success
        // must show exactly one RINGTONE_SET.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        // Group 1, position 0 asks for the first track as ringtone; idle then runs the service.
        select(Device.activity().get(), 1, 0);
        Device.idle();

        ContentResolver resolver = app.getContentResolver();
        // The ringtone setting holds a content URI of the new media entry, which is queried for
        // its file path and flags.
        String ringtone = Settings.System.getString(resolver, Settings.System.RINGTONE);
        try (Cursor entry = resolver.query(Uri.parse(ringtone), new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
             InputStream asset = app.getAssets().open("Audio71720/playlist_0/track1.wav")) {
            assertTrue(entry.moveToFirst());
            File copy = new File(entry.getString(0));
            // The copy is expected in the Ringtones directory of external storage, byte for byte
            // equal to the first shipped asset.
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), copy.getParentFile());
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            // A ringtone entry is flagged as ringtone and not as alarm.
            assertEquals(1, entry.getInt(1));
            assertEquals(0, entry.getInt(2));
        }
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), results);
    }

    @Test
    public void writeSettingsThenStoragePermission() {
        // With the write-settings right refused, choosing a sound shows an explanation dialog
        // first.
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio71720 activity = Device.activity().get();
        ShadowActivity screen = shadowOf(activity);

        select(activity, 2, 0);
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog opens the system write-settings screen for this package with
        // request code 50.
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.SelvoVan", settings.intent.getDataString());

        // back from the settings screen with the right granted: storage is asked for, and refused
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The activity checks the right again on return, now allowed, and goes on to ask for
        // storage with request code 2.
        activity.onActivityResult(50, 0, null);
        assertEquals(2, screen.getLastRequestedPermission().requestCode);
        answerStorageRequest(activity, 2, PackageManager.PERMISSION_DENIED);
        // A refused storage request leaves the service unstarted.
        assertNull(shadowOf(app).peekNextStartedService());

        // asked again, and granted
        select(activity, 2, 0);
        answerStorageRequest(activity, 2, PackageManager.PERMISSION_GRANTED);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        // Group 2 maps to the notification type, and the first playlist item is passed along as a
        // Parcelable.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
        assertEquals("First Tone", start.<AudioItem>getParcelableExtra(SetRingtoneService.AUDIO_ITEM).title);
    }

    @Test
    public void refusals() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // A two-track playlist: an asset at position 0 and a live stream at position 1.
        TrackInfoTest.writePlaylist(new JSONArray()
                .put(new JSONObject().put("url", "track1.wav").put("type", "asset").put("title", "Tone"))
                .put(new JSONObject().put("url", Device.serve("/live", "audio/mpeg", new byte[0])).put("type", "stream")));
        Audio71720 activity = Device.activity().get();

        // Group 3 at position 1 asks for the stream as alarm sound, which is refused with a toast.
        select(activity, 3, 1);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // PHONE_TYPE_NONE makes a ringtone request fail with the no-phone message.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(activity, 1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With external storage removed there is nowhere to copy the file, so the notification
        // request is refused, and none of the three refusals starts the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(activity, 2, 0);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
