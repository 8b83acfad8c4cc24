/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught in onStartCommand on the main thread, so they can reach work that is
 * already running. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can follow progress through readStatus, isLoading,
 * isExpanding and isSaving. Loaded or expanded playlists replace the static currentPlaylist, which
 * is also where SAVE and EXPAND take their input. Results go out as local broadcasts carrying the
 * filename, playlist id or status name.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614844373_718cae5126_PlaylistManager extends IntentService {
    /**
     * Used as the SharedPreferences file name and as the prefix of every action and broadcast
     * string.
     */
    private static final String NAME = "com.alvilia.djminangremixfullbassviraloffline.Audioplayer_1614844373_718cae5126.PlaylistManager";
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager";
    
    private static final String ACTION_SAVE = NAME + ".action.SAVE";
    private static final String ACTION_LOAD = NAME + ".action.LOAD";
    private static final String ACTION_CANCEL = NAME + ".action.CANCEL";
    private static final String ACTION_EXPAND = NAME + ".action.EXPAND";
    
    private static final String NOTIFY_PLAYLIST_SAVED = NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String NOTIFY_PLAYLIST_LOADED = NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String NOTIFY_PLAYLIST_NOT_LOADED = NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String NOTIFY_PLAYLIST_EXPANDED = NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String NOTIFY_ERROR = NAME + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    
    private static final String PREFS_PREFIX = NAME + ".";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist and is not
     * tied to one service instance.
     */
    private static Playlist currentPlaylist = null;
    
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or set them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    /**
     * Hold the handler and expander of the work in progress, so a cancel that arrives on the main
     * thread can stop them.
     */
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Expander expander;

    public Audioplayer_1614844373_718cae5126_PlaylistManager() {
        super("Audioplayer_1614844373_718cae5126_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent built without this
     * extra gets 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1614844373_718cae5126_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Returns the playlist only when the file was read without cancel or failure and is fresh
     * enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;

        loader = new Playlist.FileHandler();
        if (loader != null) {
            try {
                // The clock is read before the file, so the age is measured from the start of the
                // read.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // When the reader ends cancelled or failed without throwing, no status is set
                // here, so status stays at LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
                    // exceeds maxAge and the result is STALE. A timestamp in the future gives a
                    // negative age and is also STALE. A maxAge of 0 or less skips the test.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // the actual loading
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
            catch(FileNotFoundException re) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }
    
    /**
     * Reads the persisted status from any context. Missing prefs or a missing key gives UNKNOWN. A
     * stored name that is not a PlaylistStatus constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        String s_str;
        
        SharedPreferences prefs = cw.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                s_str = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                s = Enum.valueOf(PlaylistStatus.class, s_str);
            }
            else {
                s = PlaylistStatus.UNKNOWN;
            }
        }
        return s;
    }

    public static String getPrefsPrefix() {
        return PREFS_PREFIX;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        if (s == PlaylistStatus.LOADING || 
            s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        if (s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        if (s == PlaylistStatus.SAVING || 
            s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips writing and falls through to
     * ERROR_SAVING with an error broadcast. An IOException from write ends the same way.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean success = false;
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.FileHandler(p);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    success = true;
                }
                catch(IOException e) { e.printStackTrace(); }
            }
            else {
                return;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Every status change is written through to preferences, so readStatus in another component
     * sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, status);
    }
   
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(NOTIFY_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the caller's next step.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every broadcast goes through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Destroying the service cancels a pending or running load but leaves a save in progress
        // to finish writing. A pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            // stop a running load, except while saving
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Every error carries the status name so receivers can tell which step failed; the filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(NOTIFY_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent i) {
        Resources res;
        
        if (i != null) {
            final String action = i.getAction();
            
            // LOADING is persisted first, so isLoading reports true for the whole read.
            if (ACTION_LOAD.equals(action)) {
                String filename_no_prefix;

                setStatus(PlaylistStatus.LOADING);
                
                filename_no_prefix = i.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 24 * 3600 * 1000 = 86,400,000 ms.
                long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);

                if (filename_no_prefix != null && 
                    !"".equals(filename_no_prefix)) {
                    Playlist newPlaylist = loadPlaylist(filename_no_prefix, maxAge);
                    // Any of the three cancel signals discards the result, even a playlist that
                    // was read successfully, and reports CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
                        if (newPlaylist != null) {
                            Intent intent = new Intent();
                            intent.setAction(NOTIFY_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = newPlaylist;
                            intent.putExtra(EXTRA_FILENAME, filename_no_prefix);
                            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(intent);
                        }
                        else {
                            Intent intent = new Intent();
                            intent.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the reader failed without
                            // throwing.
                            intent.putExtra(EXTRA_STATUS, status.name());
                            intent.putExtra(EXTRA_FILENAME, filename_no_prefix);
                            broadcaster.sendBroadcast(intent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename_no_prefix, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename_no_prefix, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist p = null, newPlaylist = null;
                boolean save_after_expanding = false;
                
                setStatus(PlaylistStatus.EXPANDING);
                p = getCurrentPlaylist();
                String playlist_to_expand_id, filename;

                if (p != null) {
                    playlist_to_expand_id = p.id;
                    // A missing extra gives id 0, which is not a valid resource id, so
                    // getStringArray would then throw Resources.NotFoundException.
                    int files_res_id = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = i.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving can be requested
                    // with no name; savePlaylist then reports ERROR_SAVING.
                    save_after_expanding = (!"".equals(filename)) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    }
                    else if (p != null && (res = getResources()) != null) {
                        // The expander is seeded with the current playlist's id, title and
                        // metadata, so the built playlist keeps them while gaining the tracks from
                        // the four arrays.
                        expander = new Playlist.Expander(p.id, p.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descriptions_res_id);
                            String[] track_types = res.getStringArray(track_types_res_id);
                            expander.created = p.created;
                            expander.creator = p.creator;
                            expander.modified = p.modified;
                            expander.info = p.info;

                            newPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                    
                    // An expander cancelled while building takes the else branch and reports
                    // CANCELLED_EXPANDING.
                    if (!(expander != null && expander.isCancelled())) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // expanding completed successfully!

                            // signal that we expanded a playlist
                            AudioService.onPlaylistExpanded(p);

                            // The audio service was given p, the playlist as it was before
                            // expanding. currentPlaylist takes the expanded one before the
                            // broadcast goes out.
                            Intent intent = new Intent();
                            intent.setAction(NOTIFY_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(intent);
                            // Saving comes after the EXPANDED broadcast and moves status on to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            if (save_after_expanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            // A cancel that came before the expander was made was reported above.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_to_expand_id);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_to_expand_id);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                String filename;

                // savePlaylist sets SAVING again and saves whatever currentPlaylist holds, so a
                // load, expand or setCurrentPlaylist must have stored one first.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist p = getCurrentPlaylist();
                filename = i.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel can
     * reach a load or expand already in progress. The cancel intent is still passed to super and
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the rest of this instance's life, since nothing resets
                // it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats these cancels for anything still
                // pending or running.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
