/*
 * Runs playlist work on the IntentService worker thread: load intents read a playlist file and
 * check its age, expand intents append tracks from string-array resources to the current playlist,
 * and save intents write the current playlist to a file. Results go out as local broadcasts that
 * carry a status name and a filename or playlist id. The in-memory playlist lives in a static
 * field that other classes reach through getCurrentPlaylist and setCurrentPlaylist. Each status
 * change is also written to private SharedPreferences, so the static status getters work from any
 * context. A cancel intent is caught in onStartCommand, before it is queued, and flags the running
 * loader and expander.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614844374_635147ced4_PlaylistManager extends IntentService {

    /**
     * Process-wide current playlist; it is replaced only after a successful load or expand, so a
     * failed one leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; this class never resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Last status, mirrored in SharedPreferences by setStatus; broadcasts read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader or writer in use; onStartCommand and onDestroy mark it cancelled from another
     * thread, hence volatile.
     */
    private volatile Playlist.FileHandler playlistLoader;
    private volatile Playlist.Expander playlistExpander;

    private LocalBroadcastManager broadcastManager;


    /**
     * Define Intent action that can be sent by clients
     */
    private static final String ACTION_LOAD = getPrefix() + "action." + "LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action." + "SAVE";

    private static final String ACTION_EXPAND = getPrefix() + "action." + "EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action." + "CANCEL";

    /**
     * Define Intent actions that will be broadcast by the PlaylistManager service to its client
     */
    private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast." + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast." + "PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast." + "PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_ERROR = getPrefix() + "broadcast." + "ERROR";

    /**
     * Define Intent extras
     */
    static final String EXTRA_FILENAME = "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_FILES_RES_ID = "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Define String preferences keys under which the PlaylistManager service can store its status
     */
    static final String PREF_STATUS = "STATUS";

    /** Name of the SharedPreferences file holding the service status */
    private static final String PREFS_NAME = "com.alvilia.djminangremixfullbassviraloffline.Audioplayer_1614844374_635147ced4.PlaylistManager";

    /**
     * IntentService needs a name for its worker thread; the simple class name is used.
     */
    public Audioplayer_1614844374_635147ced4_PlaylistManager() {

        super(Audioplayer_1614844374_635147ced4_PlaylistManager.class.getSimpleName());
    }


    /**
     * Create an intent to trigger playlist loading
     *
     * @param context  context used to target the service
     * @param filename name of the playlist file to load
     * @return The new playlist loading intent
     */
    static Intent createLoadIntent(Context context, String filename){

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614844374_635147ced4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this
        // extra gets the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Loads a playlist from file.
     *
     * @param filename    name of the playlist file
     * @param maxCacheAge maximum accepted file age in milliseconds, 0 or less for no limit
     * @return the loaded playlist, or null if it is stale, missing or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxCacheAge) {

        // Stays null on a cancel, failure, stale file or exception; onHandleIntent treats null as
        // not loaded.
        Playlist playlist = null;

        playlistLoader = new Playlist.FileHandler();

        if (playlistLoader != null){

            try {
                // Taken before reading, so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();

                playlistLoader.read(Audioplayer_1614844374_635147ced4_PlaylistManager.this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed()){
                    return playlist;
                }

                // Example: with maxCacheAge 86400000 and a file stamped 1000 ms before now,
                // fileAge is 1000 and the playlist is FRESH; a stamp later than now gives a
                // negative age, which counts as STALE unless the limit is off.
                long fileAge = now - playlistLoader.timestamp;

                if (maxCacheAge <= 0 || 0 <= fileAge && fileAge <= maxCacheAge){

                    playlist = playlistLoader.toPlaylist(Audioplayer_1614844374_635147ced4_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                // A missing file is recorded only as a status; the caller then broadcasts
                // NOT_LOADED with it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    @Override
    protected void onHandleIntent(Intent workIntent) {

        // A null intent is ignored and no status is written.
        if (workIntent == null) return;

        final String action = workIntent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            
            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms, one day; createLoadIntent always sends 0
            // instead.
            final long maxCacheAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            if (!(filename == null || "".equals(filename))) { // a filename was given

                Playlist playlist = loadPlaylist(filename, maxCacheAge);

                // Checked after the load because a cancel can arrive mid-read through
                // onStartCommand; it wins over any result, so a playlist read just before the
                // cancel is dropped. A cancel flag left on an expander from earlier work counts
                // too.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {

                    // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader reported failure without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    // Broadcasts the Intent
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before broadcasting so receivers that call getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Broadcasts the Intent
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else { // error: no filename given

                // Reached for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion builds on the playlist from the last load or expand; with none, it fails
            // at once and the error carries no id.
            final Playlist oldPlaylist = currentPlaylist;

            if (oldPlaylist != null) {

                final String playlistId = oldPlaylist.id;

                // A missing extra yields 0, which is not a valid resource id, so getStringArray
                // below throws Resources.NotFoundException; callers must send all four ids.
                final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string check, so saveAfterExpanding can be true
                // with no name; savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;

                // handle the expand logic

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else {

                    Resources res = this.getResources();

                    if (res != null){

                        // The expander starts from the old playlist's id and title, and the lines
                        // below copy its other metadata, so only the tracks come from the
                        // resources.
                        playlistExpander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.title);

                        if (playlistExpander != null){

                            String[] bundledPlaylistFiles;
                            String[] bundledPlaylistTitles;
                            String[] bundledPlaylistDescr;
                            String[] bundledPlaylistTrackTypes;

                            bundledPlaylistFiles = res.getStringArray(filesResId);
                            bundledPlaylistTitles = res.getStringArray(titlesResId);
                            bundledPlaylistDescr = res.getStringArray(descriptionsResId);
                            bundledPlaylistTrackTypes = res.getStringArray(trackTypesResId);

                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.source = oldPlaylist.source;
                            playlistExpander.category = oldPlaylist.category;
                            playlistExpander.version = oldPlaylist.version;

                            newPlaylist = playlistExpander.addTracks(bundledPlaylistFiles, bundledPlaylistTitles, bundledPlaylistDescr, bundledPlaylistTrackTypes).build();
                        }
                    }
                }

                // A cancel during addTracks or build is reported even when a playlist was built,
                // and that playlist is not stored.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (newPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before broadcasting, as on load, so receivers read the expanded
                    // playlist.
                    currentPlaylist = newPlaylist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    // Broadcasts the Intent
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The save runs after the EXPANDED broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else if (!cancelled) {

                    // A cancel that came before the expander was made was reported above.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {

                // No current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Every failure uses the one ERROR action; receivers tell load, expand and save failures apart
     * by EXTRA_STATUS, and get a filename or playlist id only when one is known.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null){
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent
        broadcastManager.sendBroadcast(broadcastIntent);
    }



    /**
     * Reports only through broadcasts: success sends PLAYLIST_SAVED, and an IOException from write
     * falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String toFilename) {

        if (playlistToSave == null || toFilename == null || "".equals(toFilename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(toFilename, null);
        }

        else {

            setStatus(PlaylistStatus.SAVING);

            // Kept in the shared field so onDestroy can see it; onDestroy leaves it running while
            // the status is SAVING.
            playlistLoader = new Playlist.FileHandler(playlistToSave);

            if (playlistLoader != null) {
                try {
                    playlistLoader.write(Audioplayer_1614844374_635147ced4_PlaylistManager.this, toFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(toFilename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(toFilename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String toFilename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, toFilename);

        // Broadcasts the Intent
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Called from static field initializers, so it must not use instance state.
     */
    public static String getPrefix(){
        return "com.alvilia.djminangremixfullbassviraloffline.Audioplayer_1614844374_635147ced4.PlaylistManager.";
    }



    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without binding to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Defaults to UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)){
            status =  PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Every status change in this class goes through here, which keeps the field and the stored
     * preference in step.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }


    @Override
    public void onCreate(){

        super.onCreate();

        // Created before any onHandleIntent call, which uses it for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent i, int flags, int startId){

        // Runs on the main thread as each intent arrives, so a cancel reaches work in progress
        // instead of waiting behind it in the queue.
        if (i != null && (ACTION_CANCEL.equals(i.getAction()))){

            cancelled = true;

            if (playlistLoader != null){
                playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
            }

            if (playlistExpander != null){
                playlistExpander.cancel();
            }

            // Stopping the service means intents still queued behind the current one are not
            // handled; the running one sees the flags set above.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(i, flags, startId);
    }


    @Override
    public void onDestroy(){

        // The loader is left alone while SAVING, so a write in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()){
                playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    private void saveStatus(String prefKey, PlaylistStatus newStatus) {

        // Written synchronously so status getters in other components read the new value as soon
        // as setStatus returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(prefKey, newStatus.name());
                // commit() writes synchronously
                ed.commit();
            }
        }
    }
}
