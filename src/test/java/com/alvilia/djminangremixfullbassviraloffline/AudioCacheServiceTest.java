/*
 * Drives a Robolectric AudioCacheService with start intents named CACHE + "action." + NAME, whose
 * extras carry the EXTRA prefix. A LocalServer serves the track at url, and Broadcasts records the
 * seven cache broadcasts. Services that a command starts run only when AppHost.runStartedServices
 * is called. Tests use that gap to look at states in between, such as the foreground notification
 * during a download or a delete sent just before the service is destroyed. The tests cover
 * downloading, saving, deleting, binding, reloading into a new service and switching or merging
 * cache files.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import static com.alvilia.djminangremixfullbassviraloffline.FileDownloaderTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.alvilia.djminangremixfullbassviraloffline.AudioCache.";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String url;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run inline on the calling thread, so their work and results are finished
        // before the call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new LocalServer();
        url = server.url("/track.mp3");
        // The assertions name these broadcasts by the part after "broadcast.".
        broadcasts = new Broadcasts(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED");
        // Each test starts with a created service. savedCacheLoadsIntoANewService calls
        // startService again to get a fresh instance.
        startService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Sends the command, then runs every service it started, so its work is done before the
     * assertions.
     */
    private void command(String action, String extra, String value) throws Exception {
        send(action, extra, value);
        AppHost.runStartedServices();
    }

    private void send(String action, String extra, String value) {
        // Calls onStartCommand directly with startId 1; the services this starts stay queued until
        // runStartedServices.
        service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    /**
     * Runs the services the file switch starts, then clears the recorded broadcasts so each test
     * sees only its own.
     */
    private void useFile(String fileName) throws Exception {
        service.setCurrentFile(fileName);
        AppHost.runStartedServices();
        broadcasts.clear();
    }

    @Test
    public void downloadFillsTheCacheAndSavesIt() throws Exception {
        useFile("download.json");
        send("DOWNLOAD", "FROM_URI", url);
        // Checked before the queued services run, while the download has not yet started.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.status_downloading), shadowOf(notification).getContentTitle());
        AppHost.runStartedServices();
        // The status broadcasts arrive in order: queued, downloading, downloaded.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), broadcasts.extras("STATUS_CHANGE", EXTRA + "STATUS"));
        assertTrue(broadcasts.names().contains("DOWNLOADED"));
        assertTrue(service.isCached(url));
        File file = new File(service.getFilePath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(LocalServer.TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(AudioCacheMap.read(app, "download.json").isCached(url));

        broadcasts.clear();
        // A second download of a cached url only reports ALREADY_IN_CACHE and leaves the
        // foreground state.
        command("DOWNLOAD", "FROM_URI", url);
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), broadcasts.names());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileTheSaveEndsIsSavedLater() throws Exception {
        useFile("changes.json");
        send("SAVE_CACHE", "FILENAME", "changes.json");
        // Takes the save intent off the queue and runs the saver by hand, so the status change
        // below comes after that save.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Moves the clock on so that the change is later than the save's time, which makes the
        // ONLY_IF_CHANGED save below write again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        service.setStatus(url, CacheItem.CacheStatus.QUEUED);
        broadcasts.clear();
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        AppHost.runStartedServices();
        assertEquals(Arrays.asList("SAVED"), broadcasts.names());
        assertTrue(AudioCacheMap.read(app, "changes.json").hasItem(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        command("DOWNLOAD", "FROM_URI", url);
        String path = service.getFilePath(url);
        broadcasts.clear();
        command("DELETE", "FROM_URI", url);
        assertEquals(path, broadcasts.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(url));
        assertFalse(new File(path).exists());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStoppedIsStillReported() throws Exception {
        command("DOWNLOAD", "FROM_URI", url);
        broadcasts.clear();
        send("DELETE", "FROM_URI", url);
        // The service is destroyed before the queued services run; the DELETED broadcast must
        // still be recorded.
        controller.destroy();
        assertTrue(broadcasts.names().contains("DELETED"));
    }

    @Test
    public void boundClientsAskTheServiceItself() throws Exception {
        command("DOWNLOAD", "FROM_URI", url);
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertTrue(bound.isCached(url));
        assertEquals(service.getFilePath(url), bound.getFilePath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, bound.getItem(url).status);
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        useFile("saved.json");
        command("DOWNLOAD", "FROM_URI", url);
        broadcasts.clear();
        command("SAVE_CACHE", "FILENAME", "saved.json");
        assertEquals(Arrays.asList("SAVED"), broadcasts.names());
        controller.destroy();
        AudioCacheService.registerCache("saved.json", null);

        startService();
        // The fresh service already sees the saved item after switching to the file, before any
        // LOAD_CACHE.
        useFile("saved.json");
        assertTrue(service.isCached(url));
        command("LOAD_CACHE", "FILENAME", "saved.json");
        assertEquals(Arrays.asList("LOADED"), broadcasts.names());
        broadcasts.clear();
        // A missing cache file yields a single ERROR broadcast and no LOADED.
        command("LOAD_CACHE", "FILENAME", "missing.json");
        assertEquals(Arrays.asList("ERROR"), broadcasts.names());
    }

    @Test
    public void switchingFilesSavesTheOldOneAndMergingBringsItBack() throws Exception {
        useFile("first.json");
        command("DOWNLOAD", "FROM_URI", url);
        useFile("second.json");
        assertFalse(service.hasItem(url));
        assertTrue(AudioCacheMap.read(app, "first.json").isCached(url));

        // Merging brings the first file's items into the current cache, and first.json is gone
        // afterwards.
        service.mergeCache("first.json");
        AppHost.runStartedServices();
        assertTrue(service.isCached(url));
        assertFalse(app.getFileStreamPath("first.json").exists());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
        useFile("first.json");
        send("DOWNLOAD", "FROM_URI", url);
        // The file switch happens while the download is still queued; the finished download is
        // recorded in first.json, not in second.json.
        service.setCurrentFile("second.json");
        AppHost.runStartedServices();
        assertFalse(service.hasItem(url));
        assertTrue(AudioCacheMap.read(app, "first.json").isCached(url));
        assertTrue(broadcasts.names().contains("DOWNLOADED"));
    }
}
