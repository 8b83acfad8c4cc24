/*
 * Runs the FileDownloader intent service against a LocalServer while a Broadcasts receiver records
 * its DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts. Each test builds an
 * intent with the source URL and target path extras, runs it synchronously through a new service
 * instance, then checks the broadcast names, their extras, the target file and the server's
 * request count. Cases cover a full download, a 404, a rejected MIME type, an existing file kept
 * when OVERWRITE is false, a missing source URL, a cancel for the running URL and a cancel with no
 * extras.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every extra name the service reads and sends.
     */
    static final String EXTRA = "com.alvilia.djminangremixfullbassviraloffline.extra.";
    /**
     * Prefix of the broadcast actions; Broadcasts.names() keeps only the part after the last '.',
     * such as "DOWNLOADED".
     */
    private static final String BROADCAST = "com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Broadcasts broadcasts;
    private File file;

    @Before
    public void setUp() throws Exception {
        // A new server on a free port each test, so requests and beforeBody start fresh.
        server = new LocalServer();
        // Created after the server so each test has its own LocalBroadcastManager and no receiver
        // from an earlier test.
        broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
                BROADCAST + "CANCELLED", BROADCAST + "ERROR");
        file = new File(app.getFilesDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent download(String path) {
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", server.url(path))
                .putExtra(EXTRA + "TO_PATH", file.getPath());
    }

    private void run(Intent intent) {
        // handleIntent runs the service's work on the test thread, so all broadcasts have been
        // sent when this returns.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
    }

    @Test
    public void downloadReportsProgressAndFillsTheFile() throws Exception {
        run(download("/track.mp3"));
        // The small body gives exactly one PROGRESS broadcast between DOWNLOADING and DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.names());
        assertEquals(file.getPath(), broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // TOTAL_BYTES matches the length the server declares for the body.
        assertEquals(LocalServer.TRACK.length, broadcasts.last("PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertArrayEquals(LocalServer.TRACK, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void httpErrorsAndUnacceptableTypesAreErrors() {
        run(download("/missing.mp3"));
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // Clears the first run's broadcasts so last("ERROR") below comes from the MIME type run.
        broadcasts.clear();
        // The server sends /page.html as text/html, a type in this list, so the download is
        // refused with that type in the message.
        run(download("/page.html").putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Arrays.asList("text/html"))));
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(broadcasts.names().contains("DOWNLOADED"));
    }

    @Test
    public void anExistingFileIsKeptWithoutOverwrite() throws Exception {
        Files.write(file.toPath(), "kept".getBytes());
        // With the file present and OVERWRITE false the service reports DOWNLOADED without a
        // request, so the count stays 0 and the file keeps "kept".
        run(download("/track.mp3").putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.names());
        assertEquals(0, server.requests.get());
        assertEquals("kept", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void missingParametersAreAnError() {
        // Only the target path is given; without FROM_URI the error message is the invalid
        // parameters string.
        run(new Intent(app, FileDownloader.class).putExtra(EXTRA + "TO_PATH", file.getPath()));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aMatchingCancelStopsTheDownload() {
        Intent intent = download("/track.mp3");
        IntentServiceController<FileDownloader> service = Robolectric.buildIntentService(FileDownloader.class, intent).create();
        // beforeBody runs on the server thread after the headers are sent, so this CANCEL,
        // carrying the same FROM_URI and start id 2, arrives mid-download; afterwards no
        // DOWNLOADED is sent and the target file is absent.
        server.beforeBody = () -> service.get().onStartCommand(
                new Intent("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.action.CANCEL")
                        .putExtra(EXTRA + "FROM_URI", intent.getStringExtra(EXTRA + "FROM_URI")), 0, 2);
        service.handleIntent();
        assertTrue(broadcasts.names().contains("CANCELLED"));
        assertFalse(broadcasts.names().contains("DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void aCancelWithoutExtrasCancelsWhateverRuns() {
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // A CANCEL with no FROM_URI still yields exactly one CANCELLED, even with no download
        // started.
        service.onStartCommand(new Intent("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.action.CANCEL"), 0, 1);
        assertEquals(Arrays.asList("CANCELLED"), broadcasts.names());
    }
}
