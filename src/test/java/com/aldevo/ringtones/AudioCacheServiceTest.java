/*
 * Drives AudioCacheService through Host against a local HttpServer. The server fails /missing.mp3
 * with 404, labels /page.mp3 as text/html, and for /slow.mp3 sends 1000 bytes and then blocks on
 * the release latch. Each test checks the state of the service's store and the broadcasts recorded
 * by Robolectric, and waits through Host.runUntil for work done on the helper services' threads.
 * The action lists the tests expect fix the order in which the service runs its loads, saves and
 * downloads.
 */
package com.aldevo.ringtones;

import static com.aldevo.ringtones.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The 20000-byte body that every successful download must reproduce byte for byte.
     */
    private static final byte[] TONE = new byte[20000];

    private final Host host = new Host();
    /**
     * Counted down by a test after its cancel, and again in tearDown so that a blocked handler
     * ends before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                    path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the full body, so a client reading /slow.mp3 waits after the
            // first 1000 bytes instead of seeing the end of the stream.
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE, 0, 1000);
                out.flush();
                //the slow one waits until the test has cancelled it
                if (path.equals("/slow.mp3")) {
                    release.await(30, TimeUnit.SECONDS);
                }
                out.write(TONE, 1000, TONE.length - 1000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // ACTION_START makes Host create the single service instance that the later starts reuse.
        service = host.start(AudioCacheService.class, new Intent(ACTION_START));
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    //a copy, taken under the list's lock, since the services' threads add to it
    private List<Intent> broadcasts() {
        return new ArrayList<Intent>(shadowOf(host.app).getBroadcastIntents());
    }

    private List<Intent> sent(String action) {
        return broadcasts().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private List<String> actions() {
        // Keeps only the service's own broadcasts; the prefixes of AudioCacheLoader,
        // AudioCacheSaver and FileDownloader differ, and status changes are dropped, so the list
        // shows just the load, save and download steps.
        return broadcasts().stream()
                .map(Intent::getAction).filter(a -> a.startsWith("com.aldevo.ringtones.AudioCache.broadcast."))
                .filter(a -> !a.equals(BROADCAST_STATUS_CHANGE_ACTION)).collect(Collectors.toList());
    }

    private void runUntilSent(String action, String filename) {
        // Matches on EXTRA_FILENAME too, so a broadcast for an earlier file does not end the wait.
        host.runUntil(() -> sent(action).stream().anyMatch(i -> filename.equals(i.getStringExtra(EXTRA_FILENAME))));
    }

    private Intent withFilename(String action, String filename) {
        Intent intent = new Intent(action);
        // A null name leaves the extra out, which makes the service fall back to
        // DEFAULT_CACHE_FILENAME.
        return (filename != null) ? intent.putExtra(EXTRA_FILENAME, filename) : intent;
    }

    @Test
    public void startBroadcastsStatusChangesAndTellsTheListener() {
        List<String> heard = new ArrayList<String>();
        service.setStatusListener((url, status) -> heard.add(url + " " + status));

        service.setItemStatus("u", CacheItem.Status.QUEUED);

        // Read with no runUntil, so the broadcast and the listener call both happen before
        // setItemStatus returns.
        Intent change = sent(BROADCAST_STATUS_CHANGE_ACTION).get(0);
        assertEquals("u", change.getStringExtra(EXTRA_FILE));
        assertEquals("QUEUED", change.getStringExtra(EXTRA_STATUS));
        assertEquals(List.of("u QUEUED"), heard);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindGivesTheServiceAndItsStore() {
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        assertSame(service, binder.getService());

        binder.getService().setItemPath("u", "u.mp3");
        assertEquals(new File(service.getCacheDirectory(), "u.mp3").getPath(), service.getFilePath("u"));
    }

    @Test
    public void downloadStoresTheFileOnceAndNotForAnEmptyUrl() throws Exception {
        String url = base + "/tone.mp3";
        host.start(AudioCacheService.class, new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url));
        host.runUntil(() -> service.isDownloaded(url));

        // A single download yields exactly DOWNLOADING then DOWNLOADED.
        assertEquals(List.of(BROADCAST_DOWNLOADING_ACTION, BROADCAST_DOWNLOADED_ACTION), actions());
        assertArrayEquals(TONE, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItemStatus(url));

        // A second request for a downloaded url returns true but starts no service; it only
        // broadcasts ALREADY_IN_CACHE and sets the status to READY.
        assertTrue(service.downloadAudio(url, false, false));
        assertEquals(url, sent(BROADCAST_ALREADY_IN_CACHE_ACTION).get(0).getStringExtra(EXTRA_FROM_URI));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(CacheItem.Status.READY, service.getItemStatus(url));

        // An empty url is refused with false.
        assertFalse(service.downloadAudio("", false, false));
    }

    @Test
    public void downloadOfAnHtmlPageOrAnHttpErrorEndsInError() {
        for (String name : new String[] {"/page.mp3", "/missing.mp3"}) {
            String url = base + name;
            assertTrue(service.downloadAudio(url, false, false));
            host.runUntil(() -> service.getItemStatus(url) == CacheItem.Status.ERROR);

            assertFalse(service.isDownloaded(url));
            // The HTML page is refused before the file is opened, and the 404 fails even earlier,
            // so neither leaves a file.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        assertEquals(2, sent(BROADCAST_ERROR_ACTION).size());
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesItsFile() {
        String url = base + "/slow.mp3";
        service.downloadAudio(url, false, false);
        // DOWNLOADING means the thread is running and the server is now blocked after its first
        // 1000 bytes.
        host.runUntil(() -> service.getItemStatus(url) == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(url);
        // One pass delivers the cancel to FileDownloader before the server is released; releasing
        // first could let the copy reach its end.
        host.runUntil(() -> true);
        release.countDown();
        host.runUntil(() -> service.getItemStatus(url) == CacheItem.Status.CANCELLED);

        assertFalse(service.isDownloaded(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrBroadcastsWhyNot() throws Exception {
        service.setItemFlag("u", true);
        service.setItemPath("u", "u.mp3");
        File file = new File(service.getFilePath("u"));
        // The Ringtones directory may not exist under Robolectric, so it is created before the
        // file is written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TONE);

        host.start(AudioCacheService.class, new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, "u"));
        host.runUntil(() -> !sent(BROADCAST_DELETED_ACTION).isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isDownloaded("u"));
        assertEquals(CacheItem.Status.READY, service.getItemStatus("u"));

        //a folder that holds a file can't be deleted as a file
        service.setItemFlag("u", true);
        new File(file, "inside").mkdirs();
        // true means only that the delete was started; the failure comes later as ERROR with the
        // file's path, and the item stays downloaded.
        assertTrue(service.deleteCachedFile("u"));
        host.runUntil(() -> !sent(BROADCAST_ERROR_ACTION).isEmpty());
        assertEquals("Unable to delete file " + file.getPath(),
                sent(BROADCAST_ERROR_ACTION).get(0).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(service.isDownloaded("u"));
    }

    @Test
    public void saveWritesTheDefaultFileOrBroadcastsAnError() {
        host.start(AudioCacheService.class, withFilename(ACTION_SAVE_CACHE, null));
        runUntilSent(BROADCAST_SAVED_ACTION, DEFAULT_CACHE_FILENAME);
        // A file with some content proves the default name was used and written.
        assertTrue(host.app.getFileStreamPath(DEFAULT_CACHE_FILENAME).length() > 0);

        // A directory at the file's path makes the write in AudioCacheSaver fail, which the
        // service reports as ERROR.
        host.app.getFileStreamPath("folder.dat").mkdirs();
        host.start(AudioCacheService.class, withFilename(ACTION_SAVE_CACHE, "folder.dat"));
        host.runUntil(() -> !sent(BROADCAST_ERROR_ACTION).isEmpty());
    }

    @Test
    public void loadBringsBackTheSavedItemsAndBroadcastsTheirChanges() {
        service.setItemFlag("u", true);
        service.setItemPath("u", "u.mp3");
        host.start(AudioCacheService.class, withFilename(ACTION_SAVE_CACHE, "a.dat"));
        runUntilSent(BROADCAST_SAVED_ACTION, "a.dat");
        // Changed after the save, so the true read back below can only come from the file.
        service.setItemFlag("u", false);

        host.start(AudioCacheService.class, withFilename(ACTION_LOAD_CACHE, "a.dat"));
        runUntilSent(BROADCAST_LOADED_ACTION, "a.dat");
        assertTrue(service.isDownloaded("u"));
        assertEquals("u.mp3", service.getItemFileName("u"));

        service.setItemStatus("u", CacheItem.Status.ERROR);
        // The map rebuilt from the parcel has no listener, yet the change is still broadcast, and
        // it is the first status change in this test.
        assertEquals("ERROR", sent(BROADCAST_STATUS_CHANGE_ACTION).get(0).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadOfANewFileIsEmptyAndOfAnUnreadableOneAnError() {
        service.setItemFlag("u", true);
        host.start(AudioCacheService.class, withFilename(ACTION_LOAD_CACHE, "new.dat"));
        // A file that does not exist loads as an empty cache that replaces the item held in
        // memory.
        runUntilSent(BROADCAST_LOADED_ACTION, "new.dat");
        assertFalse(service.containsItem("u"));

        service.setItemFlag("u", true);
        host.app.getFileStreamPath("folder.dat").mkdirs();
        // The directory exists, so the loader does not take the empty-cache path; its read fails,
        // and the map in memory is kept.
        host.start(AudioCacheService.class, withFilename(ACTION_LOAD_CACHE, "folder.dat"));
        host.runUntil(() -> !sent(BROADCAST_ERROR_ACTION).isEmpty());
        assertTrue(service.isDownloaded("u"));
    }

    @Test
    public void switchSavesTheCurrentFileThenLoadsTheNewOne() {
        // The first switch has no current file to save, so it only loads a.dat, which does not
        // exist yet.
        service.switchCacheFile("a.dat");
        runUntilSent(BROADCAST_LOADED_ACTION, "a.dat");
        service.setItemFlag("u", true);

        // Saves a.dat with u, then loads the empty b.dat.
        service.switchCacheFile("b.dat");
        runUntilSent(BROADCAST_LOADED_ACTION, "b.dat");
        assertFalse(service.containsItem("u"));

        service.switchCacheFile("a.dat");
        runUntilSent(BROADCAST_SAVED_ACTION, "b.dat");
        host.runUntil(() -> sent(BROADCAST_LOADED_ACTION).size() == 3);
        assertTrue(service.isDownloaded("u"));
        // Only the first switch lacks a save; each later switch saves the old file before it loads
        // the new one.
        assertEquals(List.of(BROADCAST_LOADED_ACTION, BROADCAST_SAVED_ACTION, BROADCAST_LOADED_ACTION,
                BROADCAST_SAVED_ACTION, BROADCAST_LOADED_ACTION), actions());
    }

    @Test
    public void stopSavesTheLoadedFileAndLeavesNeutralValues() {
        service.switchCacheFile("a.dat");
        runUntilSent(BROADCAST_LOADED_ACTION, "a.dat");
        service.setItemFlag("u", true);

        // onDestroy leaves only neutral values, false, NONE and an empty path, and saves a.dat,
        // which is awaited through AudioCacheSaver's own broadcast.
        host.stop(AudioCacheService.class);
        assertFalse(service.isDownloaded("u"));
        assertEquals(CacheItem.Status.NONE, service.getItemStatus("u"));
        assertEquals("", service.getFilePath("u"));
        runUntilSent("com.aldevo.ringtones.AudioCacheSaver.broadcast.SAVED", "a.dat");

        //the next start of the service finds the item in the file
        AudioCacheService next = host.start(AudioCacheService.class, withFilename(ACTION_LOAD_CACHE, "a.dat"));
        host.runUntil(() -> next.isDownloaded("u"));
    }
}
