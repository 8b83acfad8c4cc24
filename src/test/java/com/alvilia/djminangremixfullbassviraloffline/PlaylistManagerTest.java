/*
 * Runs each job of three playlist IntentServices through the same tests, one parameter row per
 * service. Each service is wrapped in a Manager holding its class, its prefix and its static
 * calls: a load intent builder, a getter and setter for the in-memory playlist and three status
 * predicates, since each class names these differently. setUp clears the in-memory playlist and
 * AudioService.playlist and records the five broadcasts under the service's prefix. Each test runs
 * intents through fresh service instances, then checks the broadcast names and STATUS extras, the
 * in-memory playlist, AudioService.playlist, and what a later load reads back from a saved file.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each job of the three playlist services, started with an intent as the players start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extra names, the same for all three services; actions and broadcasts use each
     * service's own prefix.
     */
    static final String EXTRA = "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.";

    /** One playlist service and its static calls. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final BiFunction<Context, String, Intent> loadIntent;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Each predicate takes the application; the first service's loading and saving predicates
         * are its isLoadingOrExpanding and isSavingOrExpanding.
         */
        final Predicate<ContextWrapper> isLoading, isSaving, isExpanding;

        Manager(Class<? extends IntentService> type, String prefix, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Predicate<ContextWrapper> isLoading,
                Predicate<ContextWrapper> isSaving, Predicate<ContextWrapper> isExpanding) {
            this.type = type;
            this.prefix = prefix;
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.isLoading = isLoading;
            this.isSaving = isSaving;
            this.isExpanding = isExpanding;
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }

        /** Runs one intent through a new instance, as the system would. */
        void run(Intent intent) {
            // A new instance per intent, so no state carries over inside the service object, only
            // static and stored state.
            Robolectric.buildIntentService(type, intent).create().handleIntent();
        }

        Intent intent(String action) {
            // The action is the service's prefix followed by "action." and the name, with the
            // service class as the explicit target.
            return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), type);
        }
    }

    /**
     * Kept as a field as well as a row; its prefix comes from getPrefix(), where the other two use
     * getActionPrefix() and getPrefsPrefix().
     */
    static final Manager PM_74 = new Manager(Audioplayer_1614844374_635147ced4_PlaylistManager.class,
            Audioplayer_1614844374_635147ced4_PlaylistManager.getPrefix(),
            Audioplayer_1614844374_635147ced4_PlaylistManager::createLoadIntent,
            Audioplayer_1614844374_635147ced4_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1614844374_635147ced4_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1614844374_635147ced4_PlaylistManager::isLoading,
            Audioplayer_1614844374_635147ced4_PlaylistManager::isSaving,
            Audioplayer_1614844374_635147ced4_PlaylistManager::isExpanding);

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                { new Manager(Audioplayer_1614844365_2b94b0ebe2_PlaylistManager.class,
                        Audioplayer_1614844365_2b94b0ebe2_PlaylistManager.getActionPrefix(),
                        Audioplayer_1614844365_2b94b0ebe2_PlaylistManager::createLoadIntent,
                        Audioplayer_1614844365_2b94b0ebe2_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1614844365_2b94b0ebe2_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1614844365_2b94b0ebe2_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1614844365_2b94b0ebe2_PlaylistManager::isSavingOrExpanding,
                        Audioplayer_1614844365_2b94b0ebe2_PlaylistManager::isExpanding) },
                { new Manager(Audioplayer_1614844373_718cae5126_PlaylistManager.class,
                        Audioplayer_1614844373_718cae5126_PlaylistManager.getPrefsPrefix(),
                        Audioplayer_1614844373_718cae5126_PlaylistManager::createLoadIntent,
                        Audioplayer_1614844373_718cae5126_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1614844373_718cae5126_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1614844373_718cae5126_PlaylistManager::isLoading,
                        Audioplayer_1614844373_718cae5126_PlaylistManager::isSaving,
                        Audioplayer_1614844373_718cae5126_PlaylistManager::isExpanding) },
                { PM_74 },
        });
    }

    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    /** Broadcasts of the service's actions, with a fresh start: no playlist in memory. */
    static Broadcasts start(Manager manager) {
        // Clears both in-memory copies so a test starts with no loaded playlist.
        manager.setCurrent.accept(null);
        AudioService.playlist = null;
        String broadcast = manager.prefix + "broadcast.";
        // Broadcasts is created per test, which also gives the test its own LocalBroadcastManager.
        return new Broadcasts(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    static Intent expandIntent(Manager manager) {
        // Every service expands from the same resource arrays, so all rows expect the same tracks,
        // "Track 3 Track 4" with the first at tracks/silence_3.wav.
        return manager.intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1614844374_635147ced4_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1614844374_635147ced4_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1614844374_635147ced4_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1614844374_635147ced4_track_types);
    }

    static Playlist playlist(String... titles) {
        // Id "mix" and creator "Alvilia" are what the load tests read back; each title becomes an
        // asset track at tracks/<title>.wav.
        Playlist playlist = new Playlist("mix", "Mix");
        playlist.creator = "Alvilia";
        for (String title : titles) {
            playlist.tracks.add(new AudioItem(title, "tracks/" + title + ".wav", "", "asset"));
        }
        return playlist;
    }

    static String titles(Playlist playlist) {
        StringBuilder titles = new StringBuilder();
        for (AudioItem item : playlist.tracks) {
            titles.append(item.title).append(' ');
        }
        // Joins titles with single spaces; for ("one", "two") this gives "one two", and an empty
        // playlist gives "".
        return titles.toString().trim();
    }

    @Before
    public void setUp() {
        broadcasts = start(manager);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        manager.setCurrent.accept(playlist("one", "two"));
        manager.run(manager.intent("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts.names());

        // Clearing the in-memory playlist makes the load below read the saved file.
        manager.setCurrent.accept(null);
        manager.run(manager.loadIntent.apply(app, "mix.json"));
        assertEquals("mix", broadcasts.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = manager.current.get();
        assertEquals("one two", titles(loaded));
        assertEquals("Alvilia", loaded.creator);
        // A successful load hands the same playlist object to AudioService.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadWithoutFileIsNotFound() {
        manager.run(manager.loadIntent.apply(app, "none.json"));
        Intent notLoaded = broadcasts.last("PLAYLIST_NOT_LOADED");
        // A missing file is PLAYLIST_NOT_LOADED with status NOT_FOUND, not an ERROR, and the
        // filename is echoed back.
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals("none.json", notLoaded.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadWithoutFilenameIsAnError() {
        // An empty filename is an ERROR with status ERROR_LOADING.
        manager.run(manager.loadIntent.apply(app, ""));
        assertEquals("ERROR_LOADING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBack() {
        Playlist old = playlist();
        manager.setCurrent.accept(old);
        // AudioService is told about the old playlist, so the test can see expanding clear
        // AudioService.playlist.
        AudioService.onPlaylistLoaded(old);
        manager.run(expandIntent(manager).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "mix.json"));
        // Expanding with SAVE_AFTER_EXPANDING and a filename sends PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
        assertEquals("Track 3 Track 4", titles(manager.current.get()));
        // The bundled tracks replace the old ones while the playlist keeps its id "mix".
        assertEquals("mix", manager.current.get().id);
        assertNull(AudioService.playlist);

        manager.setCurrent.accept(null);
        manager.run(manager.loadIntent.apply(app, "mix.json"));
        AudioItem track = manager.current.get().tracks.get(0);
        // Reloading the saved file keeps each track's location and its "asset" type.
        assertEquals("tracks/silence_3.wav", track.location);
        assertEquals("asset", track.type);
    }

    @Test
    public void expandWithoutPlaylistIsAnError() {
        // No playlist is in memory, so expanding fails with ERROR_EXPANDING.
        manager.run(expandIntent(manager));
        assertEquals("ERROR_EXPANDING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutPlaylistOrFilenameIsAnError() {
        manager.run(manager.intent("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"));
        manager.setCurrent.accept(playlist("one"));
        // The first save had no playlist and this one has no filename; each gives one ERROR, and
        // the last one's status is ERROR_SAVING.
        manager.run(manager.intent("SAVE"));
        List<String> names = broadcasts.names();
        assertEquals(Arrays.asList("ERROR", "ERROR"), names);
        assertEquals("ERROR_SAVING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringALoadCancelsIt() {
        manager.setCurrent.accept(playlist("one"));
        // Saving first makes mix.json exist, so the cancelled load would otherwise succeed.
        manager.run(manager.intent("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"));
        broadcasts.clear();
        IntentServiceController<? extends IntentService> service =
                Robolectric.buildIntentService(manager.type, manager.loadIntent.apply(app, "mix.json")).create();
        // The CANCEL reaches onStartCommand before handleIntent, so the load runs already
        // cancelled and sends only an ERROR with CANCELLED_LOADING.
        service.get().onStartCommand(manager.intent("CANCEL"), 0, 1);
        service.handleIntent();
        assertEquals("CANCELLED_LOADING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(Arrays.asList("ERROR"), broadcasts.names());
    }

    @Test
    public void statusCallsFollowTheStoredStatus() {
        // A SAVE that fails for lack of a playlist and filename leaves all three predicates false.
        manager.run(manager.intent("SAVE"));
        assertEquals(Arrays.asList(false, false, false),
                Arrays.asList(manager.isLoading.test(app), manager.isSaving.test(app), manager.isExpanding.test(app)));
        // The preferences file is named by the prefix without its last character, and holds the
        // status under "STATUS" as the enum name.
        String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
        for (PlaylistStatus status : new PlaylistStatus[] { PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDING }) {
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            // LOADING sets only isLoading, SAVING only isSaving, and EXPANDING sets all three, so
            // isLoading and isSaving also hold while expanding.
            assertEquals(status.name(), Arrays.asList(status != PlaylistStatus.SAVING, status != PlaylistStatus.LOADING,
                    status == PlaylistStatus.EXPANDING),
                    Arrays.asList(manager.isLoading.test(app), manager.isSaving.test(app), manager.isExpanding.test(app)));
        }
    }
}
