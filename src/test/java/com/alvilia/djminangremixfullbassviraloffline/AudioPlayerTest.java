/*
 * Runs once per row of players(): each run opens one player by tapping its launcher entry, builds
 * the activity from the started intent, and runs the services it starts. A row gives the launcher
 * entry index, the expected first track title, the player's static playlist setter, a reader for
 * the activity's error field and the tag lines its track info should show. setUp makes AsyncTask
 * work run inline, gives every media source a 100 ms duration and turns asset file descriptors
 * into "asset@offset" keys, which asset() rebuilds so metadata can be attached to a track. Tests
 * then click or long-click rows of the track list and read the status text, the error field,
 * dialogs and toasts.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

/** Each player, opened from the launcher, with Robolectric's MediaPlayer and MediaMetadataRetriever. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * The "{0}" pattern names each run after the first column of its row; the rows differ in which
     * tag lines the track info dialog shows.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        // The second row expects "Date: 20210301", the value the tag test registers under
        // METADATA_KEY_DATE, where the first row expects the artist, album and year values
        // instead.
        return Arrays.asList(new Object[][] {
                { "Audioplayer_1614844373_718cae5126", 0, "Track 1",
                        (Consumer<Playlist>) Audioplayer_1614844373_718cae5126_PlaylistManager::setCurrentPlaylist,
                        (Function<AudioPlayerActivity, String>) a -> ((Audioplayer_1614844373_718cae5126) a).streamErrorMessage,
                        "Artist: Alvilia\nAlbum: Remix\nYear: 2021" },
                { "Audioplayer_1614844374_635147ced4", 1, "Track 3",
                        (Consumer<Playlist>) Audioplayer_1614844374_635147ced4_PlaylistManager::setCurrentPlaylist,
                        (Function<AudioPlayerActivity, String>) a -> ((Audioplayer_1614844374_635147ced4) a).lastError,
                        "Creator: Alvilia\nDate: 20210301\nDescription: Remix" },
        });
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final int entry;
    private final String firstTrack;
    /**
     * Passing null clears the in-memory playlist, so the next open has none in memory; passing a
     * playlist replaces the one the player loaded.
     */
    private final Consumer<Playlist> setCurrentPlaylist;
    /**
     * Reads the error field of the concrete player class, so the cast in each row must match the
     * activity that row's entry opens.
     */
    private final Function<AudioPlayerActivity, String> error;
    private final String tags;
    /**
     * Set by open(); every test calls open() before reading it.
     */
    private AudioPlayerActivity player;

    public AudioPlayerTest(String name, int entry, String firstTrack, Consumer<Playlist> setCurrentPlaylist,
                           Function<AudioPlayerActivity, String> error, String tags) {
        this.entry = entry;
        this.firstTrack = firstTrack;
        this.setCurrentPlaylist = setCurrentPlaylist;
        this.error = error;
        this.tags = tags;
    }

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so its results are in place as soon as the
        // triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any data source reports a 100 ms duration with no preparation delay, so preparing
        // succeeds and the service can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // A descriptor at offset N becomes the key "asset@N"; asset() builds the same key from the
        // asset's start offset, so metadata added there is what the retriever finds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Clears the static playlist before each test, so the first open starts with no playlist
        // in memory.
        setCurrentPlaylist.accept(null);
    }

    /** Opens the player from the launcher, then runs the services it starts as the system would. */
    @SuppressWarnings("unchecked")
    private void open() throws Exception {
        RecyclerView entries = AppHost.startLauncher();
        // The entry index comes from the row: 0 opens the first player, 1 the second.
        entries.getChildAt(entry).performClick();
        // The launcher only records the intent it started; the activity is built from it by hand
        // below.
        Intent intent = shadowOf((LauncherActivity) entries.getContext()).getNextStartedActivity();
        // The class is looked up by the name in the intent and built with that intent, so the
        // activity sees the same extras the launcher set.
        player = Robolectric.buildActivity((Class<? extends AudioPlayerActivity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
        // Services are not run by Robolectric on their own, so this runs them and checks playback
        // began.
        runStartedServices();
    }

    /** Runs the services the player started; the audio service has then started playing. */
    private void runStartedServices() throws Exception {
        for (Service service : AppHost.runStartedServices()) {
            // Each service run here is cast to AudioService, so any other kind of started service
            // fails the test with a ClassCastException.
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(((AudioService) service).mediaPlayer).getState());
        }
    }

    private ListView tracks() {
        ListView list = player.findViewById(R.id.tracks);
        // Measures and lays the list out at 320 x 400 px before it is read or clicked.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        return list;
    }

    private String status() {
        return ((TextView) player.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheBundledTracksThenARestartLoadsThem() throws Exception {
        open();
        assertEquals(2, tracks().getCount());
        assertEquals(firstTrack, tracks().getItemAtPosition(0));
        // The first open saved the expanded playlist to the file the player names.
        assertTrue(app.getFileStreamPath(player.fileName).exists());

        // With the in-memory playlist cleared, the second open has to get its tracks from the
        // saved file.
        setCurrentPlaylist.accept(null);
        open();
        assertEquals(firstTrack, tracks().getItemAtPosition(0));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        open();
        // Clicks row 0 with no view; the tap starts the service again, which is why the services
        // are run once more.
        tracks().performItemClick(null, 0, 0);
        runStartedServices();
        assertEquals("Playing " + firstTrack, status());
    }

    @Test
    public void aTrackThatCannotBeResolvedShowsWhy() throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem("Lost", "tracks/lost.wav", "", "asset"));
        open();
        // Set after open() so it replaces whatever the player loaded; row 0 is now the single
        // "Lost" asset track.
        setCurrentPlaylist.accept(playlist);
        tracks().performItemClick(null, 0, 0);
        // Runs work posted to the main looper so the error field and the status text are set
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to play Lost", error.apply(player));
        assertEquals("Unable to play Lost", status());
    }

    private String trackInfo(int position) {
        ListView list = tracks();
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The track info dialog is shown with id 2; its message is the text the tests match.
        return shadowOf((AlertDialog) shadowOf(player).getDialogById(2)).getMessage().toString();
    }

    private DataSource asset(String location) throws Exception {
        // try-with-resources closes the descriptor once its start offset has been read into the
        // key.
        try (AssetFileDescriptor fd = app.getAssets().openFd(location)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    @Test
    public void trackInfoShowsTheTagsOfTaggedAndUntaggedTracks() throws Exception {
        open();
        String location = player.getCurrentPlaylist().tracks.get(0).location;
        // Four keys are registered on the first track's asset key; each player shows only some of
        // them, which the row's tags string spells out.
        ShadowMediaMetadataRetriever.addMetadata(asset(location), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Alvilia");
        ShadowMediaMetadataRetriever.addMetadata(asset(location), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remix");
        ShadowMediaMetadataRetriever.addMetadata(asset(location), MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        ShadowMediaMetadataRetriever.addMetadata(asset(location), MediaMetadataRetriever.METADATA_KEY_DATE, "20210301");
        // The row's tag lines must be followed by an empty Comment and the track's location.
        assertTrue(trackInfo(0).contains(tags + "\nComment: \nLocation: " + location));
        String untagged = trackInfo(1);
        // Track 2 has no metadata, so three labelled lines have empty values; \w+ labels let one
        // pattern fit both players.
        assertTrue(untagged, untagged.matches("Title: Track \\d\n\\w+: \n\\w+: \n\\w+: \nComment: \nLocation: tracks/.*"));
    }

    @Test
    public void trackInfoOfAUrlTrackOrAFailureHasNoTags() throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem("Stream", "http://127.0.0.1/stream.mp3", "", "url"));
        playlist.tracks.add(new AudioItem("Broken", "tracks/silence_1.wav", "", "asset"));
        open();
        setCurrentPlaylist.accept(playlist);
        // A URL track gets the same dialog layout with all three tag values empty.
        assertTrue(trackInfo(0).matches("Title: Stream\n\\w+: \n\\w+: \n\\w+: \nComment: \nLocation: http://127.0.0.1/stream.mp3"));

        // Makes the retriever throw for this asset's key, the failure path.
        ShadowMediaMetadataRetriever.addException(asset("tracks/silence_1.wav"), new IllegalArgumentException("unreadable"));
        ListView list = tracks();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // On failure no dialog with id 3 is shown; a toast with the track info error string takes
        // its place.
        assertNull(shadowOf(player).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
