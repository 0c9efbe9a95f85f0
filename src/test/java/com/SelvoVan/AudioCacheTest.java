/*
 * Drives AudioCacheService on Robolectric, both directly and through the player screen's track
 * context menu, with Device running the started services and serving the track bytes from a local
 * HTTP server. Each test starts from setUp: it clears the three cache keys from the static
 * registry and reinstalls Device before taking the service, so the service the test holds is the
 * one the screen binds to. The menu helpers build a fresh context menu for track 0 on every call
 * and pick entries by group id, so each check sees the item's cache state at that moment.
 * Device.idle then runs downloads and saves to their end before the assertions read the item.
 */
package com.SelvoVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The key the screen is expected to use for its cache once it has bound the service.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * A cache file under the screen's own name, which loading the shared key is expected to take
     * in and then mark as not found.
     */
    private static final String LEFTOVER = "Audio71720_cache.dat";
    /**
     * A second key, used to move the service away from SHARED while a download is still pending.
     */
    private static final String OTHER = "other_cache.dat";
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // The registry is static and outlives a test.
        AudioCacheService.registerCache(SHARED, null);
        AudioCacheService.registerCache(LEFTOVER, null);
        AudioCacheService.registerCache(OTHER, null);
        // Device.install clears Device's service map and creates the bound services again, so the
        // cache taken on the next line is the same instance the screen will talk to.
        Device.install();
        app = RuntimeEnvironment.getApplication();
        cache = Device.service(AudioCacheService.class);
    }

    /** The screen on a playlist of one remote track at url. */
    private static Audio71720 screen(String url) throws Exception {
        // With a playlist of exactly one entry, row 0 of every context menu below is this url.
        TrackInfoTest.writePlaylist(new JSONArray().put(new JSONObject().put("url", url).put("type", "remote").put("title", "Remote")));
        return Device.activity().get();
    }

    /** The cache and player entries (groups 11 to 19) of the first track's context menu. */
    private static List<Integer> offered(Audio71720 a) {
        // Groups below 11 are the menu's other entries and are left out, so a list such as 11, 12,
        // 15 names only the cache and player choices.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateTrackContextMenu(menu, 0);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= 11) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    private static MenuItem entry(Audio71720 a, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateTrackContextMenu(menu, 0);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // The message lists the groups actually offered, so a test that expects the wrong cache
        // state shows what the menu held instead.
        throw new AssertionError("no menu entry " + group + " in " + offered(a));
    }

    private static void select(Audio71720 a, int group) {
        a.onContextItemSelected(entry(a, group));
        // Idling here lets the download, delete or playback that the entry started finish before
        // the caller asserts.
        Device.idle();
    }

    /**
     * Counts only the intents still in the started list; Device.idle takes intents off that list
     * as it delivers them, so a count after an idle covers only starts made since.
     */
    private int started(Class<?> c) {
        int n = 0;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            n += c.getName().equals(i.getComponent().getClassName()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void contextMenuDownloadsPlaysAndDeletesTheCachedCopy() throws Exception {
        // Seed 7 gives the same 150000 bytes on every run, and varied content lets
        // assertArrayEquals catch a short or misordered copy.
        byte[] audio = new byte[150000];
        new Random(7).nextBytes(audio);
        String url = Device.serve("/cache/song.mp3", "audio/mpeg", audio);
        Audio71720 a = screen(url);
        assertEquals(SHARED, cache.currentKey);
        // Before a download the menu offers 11, 12 and 15; group 12 is the download entry.
        assertEquals(Arrays.asList(11, 12, 15), offered(a));

        select(a, 12);
        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.cached);
        File file = new File(cache.getItemFilePath(url));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // Once the file is cached the offer changes to 14 and 19, and 19 deletes the copy.
        assertEquals(Arrays.asList(14, 19), offered(a));

        select(a, 19);
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).cached);

        // Group 11 fetches the file again and hands the player the local path rather than the url;
        // the player field is read by reflection.
        select(a, 11);
        assertTrue(file.exists());
        MediaPlayer player = ReflectionHelpers.getField(Device.service(AudioService.class), "player");
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
    }

    @Test
    public void onlyARealDownloadStartsTheDownloaderAndTheForeground() {
        String url = Device.serve("/cache/a.mp3", "audio/mpeg", new byte[1000]);
        // An empty url is refused and posts no foreground notification.
        assertFalse(cache.downloadItem("", false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        assertTrue(cache.downloadItem(url, false, false, null));
        // a pending URL is accepted again, but not fetched twice
        assertTrue(cache.queueDownload(url));
        // Queueing a url that is already pending returns true yet still leaves a single downloader
        // start.
        assertEquals(1, started(FileDownloader.class));
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        Device.idle();
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // a cached file is not fetched again
        assertTrue(cache.queueDownload(url));
        assertEquals(0, started(FileDownloader.class));
        // The status falls back to READY rather than DOWNLOADED once the cached url is queued
        // again.
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        // An html content type, even with a charset parameter, is expected to end in ERROR with no
        // cached flag, no file at the item's path and the foreground stopped.
        String url = Device.serve("/cache/page", "text/html; charset=utf-8", "<html></html>".getBytes());
        cache.queueDownload(url);
        Device.idle();
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        assertFalse(cache.getItem(url).cached);
        assertFalse(new File(cache.getItemFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // one that fails after the service has moved to another cache is released all the same
        String other = Device.serve("/cache/other", "text/html", "<html></html>".getBytes());
        cache.queueDownload(other);
        // The key switches after queueing but before the idle runs the download, so the failure
        // arrives while another cache is current.
        cache.setCurrentKey(OTHER, false);
        Device.idle();
        assertFalse(cache.isPending(other));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelFromTheMenuStopsTheRunningDownload() throws Exception {
        // sent opens once the first 64 KiB is flushed and release holds back the rest, so cancel
        // is selected while the transfer is midway.
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length of 131072 bytes keeps the client reading until the second half
            // is written.
            exchange.sendResponseHeaders(200, 2 * 65536);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[65536]);
            out.flush();
            sent.countDown();
            try {
                // The wait is capped at 10 s so a failed cancel cannot hang the server thread
                // forever.
                release.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(new byte[65536]);
            out.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
            Audio71720 a = screen(url);
            FileDownloader downloader = Device.service(FileDownloader.class);

            // the download is delivered by hand, as Device.idle would wait for it to end
            a.onContextItemSelected(entry(a, 12));
            // Start ids 1 and 2 are passed by hand because Device.idle is not used to deliver
            // these intents.
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            assertTrue(sent.await(10, TimeUnit.SECONDS));
            // While the download runs the menu offers 13, the cancel entry, and 15.
            assertEquals(Arrays.asList(13, 15), offered(a));
            a.onContextItemSelected(entry(a, 13));
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            // The rest of the body is released only after the cancel intent has been delivered, so
            // the downloader sees the cancel before it can finish.
            release.countDown();
            Device.idle();

            assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
            assertFalse(new File(cache.getItemFilePath(url)).exists());
            // Neither the finished file nor its .part file may remain after a cancel.
            assertFalse(new File(cache.getItemFilePath(url) + ".part").exists());
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void sharedCacheFileIsSavedLoadedAndTakesInTheLeftover() throws Exception {
        String one = "http://127.0.0.1/one.mp3";
        String two = "http://127.0.0.1/two.mp3";
        cache.setCurrentKey(SHARED, false);
        Device.idle();
        cache.setItemSaved(one, true);
        // The path comes from getCachePath, and after reloading, the item's fileName is expected
        // to be just "one.mp3".
        cache.cache.setFilePath(one, cache.getCachePath("one.mp3"));
        cache.setItemStatus(one, CacheItem.Status.DOWNLOADED);
        // The idle that follows lets the save finish before the file's existence is checked.
        cache.saveFile(SHARED);
        Device.idle();
        assertTrue(app.getFileStreamPath(SHARED).exists());

        // the screen's own cache file, left by an older version
        AudioCacheMap leftover = new AudioCacheMap(8, null);
        // The leftover holds only two, as QUEUED, so its status can be told apart from anything
        // the shared file holds.
        leftover.setStatus(two, CacheItem.Status.QUEUED);
        leftover.writeTo(app.getFileStreamPath(LEFTOVER));

        // a new process: nothing registered, and the screen binds a new service
        cache.onDestroy();
        shadowOf(app).clearStartedServices();
        // Only SHARED is registered again, as a fresh process would have it.
        AudioCacheService.registerCache(SHARED, null);
        Device.install();
        Device.activity();
        cache = Device.service(AudioCacheService.class);

        assertEquals(SHARED, cache.currentKey);
        CacheItem item = cache.getItem(one);
        assertTrue(item.cached);
        assertEquals("one.mp3", item.fileName);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // two comes only from the leftover, so its QUEUED status shows the leftover was merged
        // into the shared cache.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(two).status);
        assertFalse(app.getFileStreamPath(LEFTOVER).exists());
        // The leftover is deleted and recorded as not found.
        assertTrue(AudioCacheService.isMarkedNotFound(app, LEFTOVER));
    }

    @Test
    public void deleteResetsTheEntryEvenOfflineAndWhenTheFileIsGone() throws Exception {
        String kept = "http://127.0.0.1/kept.mp3";
        String gone = "http://127.0.0.1/gone.mp3";
        File dir = new File(cache.getCacheDirectory());
        dir.mkdirs();
        File file = new File(dir, "kept.mp3");
        Files.write(file.toPath(), new byte[10]);
        cache.setItemSaved(kept, true);
        cache.cache.setFilePath(kept, file.getPath());
        cache.setItemSaved(gone, true);
        cache.cache.setFilePath(gone, new File(dir, "gone.mp3").getPath());
        List<String> deleted = new ArrayList<>();
        // CATEGORY_DEFAULT is added so the filter matches a broadcast that carries that category;
        // a filter lacking one of the intent's categories does not match it.
        IntentFilter filter = new IntentFilter("com.SelvoVan.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getStringExtra("com.SelvoVan.extra.FROM_URI"));
            }
        }, filter);
        // With no active network NetworkUtil reports offline, which shows that deleting needs no
        // network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isAvailable());

        // A url with no entry returns false.
        assertFalse(cache.deleteItem("http://127.0.0.1/unknown.mp3"));
        // An entry whose file is already gone still returns true and goes back to READY and
        // uncached.
        assertTrue(cache.deleteItem(gone));
        assertFalse(cache.getItem(gone).cached);
        assertEquals(CacheItem.Status.READY, cache.getItem(gone).status);

        assertTrue(cache.deleteItem(kept));
        Device.idle();
        assertFalse(file.exists());
        assertFalse(cache.getItem(kept).cached);
        assertEquals(CacheItem.Status.READY, cache.getItem(kept).status);
        // Only kept is in the list, so a DELETED broadcast is sent for the file actually removed
        // and none for gone.
        assertEquals(Arrays.asList(kept), deleted);
    }
}
