/*
 * Checks the rules the playlist load path keeps: how a saved file's age compares with a maximum
 * age, how a truncated file is reported, and what a cancelled file handler skips. Each test starts
 * the manager fixture, which yields a broadcast recorder, then writes files into the app's private
 * storage. It then runs a LOAD intent and reads the outcome from the broadcasts it recorded.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import static com.alvilia.djminangremixfullbassviraloffline.PlaylistManagerTest.EXTRA;
import static com.alvilia.djminangremixfullbassviraloffline.PlaylistManagerTest.PM_74;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** The rules the playlist services rest on: the file's age, a damaged file, a cancelled handler. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * One day in milliseconds, 86,400,000. The trailing L makes the final multiplication long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Gives each test a fresh recorder of the broadcasts sent while the manager runs.
        broadcasts = PlaylistManagerTest.start(PM_74);
    }

    private void writeFile(String name, String text) throws IOException {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Saves a playlist and then moves its saved time back by age. */
    private void savePlaylistAged(String name, long age) throws Exception {
        // Writes a real playlist first so the file has the manager's own format and a genuine
        // "saved" time to shift.
        new Playlist.FileHandler(PlaylistManagerTest.playlist("one")).write(app, name);
        File file = app.getFileStreamPath(name);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Subtracts age from "saved". For example, 2 * DAY makes the file look two days old, and a
        // negative age moves it into the future.
        writeFile(name, json.put("saved", json.getLong("saved") - age).toString());
    }

    private String loadStatus(long maxAge) {
        PM_74.run(PM_74.intent("LOAD").putExtra(EXTRA + "FILENAME", "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        // The recorder keeps every broadcast, so once PLAYLIST_LOADED has been seen, later calls
        // report FRESH until the recorder is cleared. Otherwise the status comes from the latest
        // PLAYLIST_NOT_LOADED.
        return broadcasts.names().contains("PLAYLIST_LOADED") ? "FRESH"
                : broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        savePlaylistAged("mix.json", 2 * DAY);
        // The file is two days old against a one-day limit, so it is STALE and nothing becomes
        // current. A three-day limit then accepts it.
        assertEquals("STALE", loadStatus(DAY));
        assertNull(PM_74.current.get());
        assertEquals("FRESH", loadStatus(3 * DAY));
    }

    @Test
    public void aMaxAgeOfZeroTakesAnyAgeButTheFutureIsStale() throws Exception {
        savePlaylistAged("mix.json", 400 * DAY);
        // A zero limit is expected to accept even a file 400 days old.
        assertEquals("FRESH", loadStatus(0));
        // Clearing is needed here, or the earlier PLAYLIST_LOADED would hide the next result.
        broadcasts.clear();
        // The saved time is one day ahead of now, which the test expects to be STALE even with a
        // one-day limit.
        savePlaylistAged("mix.json", -DAY);
        assertEquals("STALE", loadStatus(DAY));
    }

    @Test
    public void aDamagedFileIsALoadingError() throws Exception {
        // The JSON array is left open, so parsing cannot finish.
        writeFile("mix.json", "{\"id\": \"mix\", \"tracks\": [");
        assertEquals("ERROR_LOADING", loadStatus(0));
        Playlist.FileHandler handler = new Playlist.FileHandler();
        // The read may throw. The exception is ignored because only the handler's failed flag is
        // checked.
        try {
            handler.read(app, "mix.json");
        } catch (IOException expected) {
        }
        assertTrue(handler.isFailed());
    }

    @Test
    public void aCancelledHandlerNeitherReadsNorWrites() throws Exception {
        Playlist.FileHandler writer = new Playlist.FileHandler(PlaylistManagerTest.playlist("one"));
        // Setting the state before write is expected to stop any file from being created.
        writer.state = Playlist.FileHandler.State.CANCELLED;
        writer.write(app, "mix.json");
        assertFalse(app.getFileStreamPath("mix.json").exists());

        // A real file is written first, so the cancelled reader has something it could have read.
        new Playlist.FileHandler(PlaylistManagerTest.playlist("one")).write(app, "mix.json");
        Playlist.FileHandler reader = new Playlist.FileHandler();
        reader.state = Playlist.FileHandler.State.CANCELLED;
        reader.read(app, "mix.json");
        assertTrue(reader.isCancelled());
        assertNull(reader.toPlaylist(app));
    }
}
