/*
 * Shared base of the audio players: on start it sends the subclass's load intent to its playlist
 * service, and on that service's broadcasts it either lists the tracks, shows an error, or starts
 * a fresh playlist that the service expands from the bundled arrays and saves. A tap resolves a
 * track and plays it through AudioService; a long press reads the asset's tags on a worker thread,
 * behind dialog 3, and hands them to the subclass to fill dialog 2.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the two audio players share: the track list that their playlist service loads, or expands
 * from the bundled arrays and saves, playback through AudioService, and the track info dialogs
 * (2: the info, 3: progress while the tags are read).
 */
abstract class AudioPlayerActivity extends Activity {
    static final String EXTRA = "com.alvilia.djminangremixfullbassviraloffline.PlaylistManager.extra.";

    /** The playlist service's action and broadcast prefix, ending in '.' */
    private final String prefix;
    /**
     * The playlist service class that the expand intent is sent to.
     */
    private final Class<?> manager;
    /** The playlist file, also the id of a new playlist. */
    final String fileName;
    /** The string arrays of files, titles, descriptions and track types. */
    private final int[] arrays;

    private ListView list;
    private TextView status;
    private ProgressBar progress;
    private AlertDialog infoDialog;

    /**
     * Registered only between onStart and onStop, and only for the four actions added in onStart.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist: start an empty one named by fileName and the activity title,
                // then have the service fill it from the bundled arrays and save it.
                setCurrentPlaylist(new Playlist(fileName, getTitle().toString()));
                startService(new Intent(prefix + "action.EXPAND", null, AudioPlayerActivity.this, manager)
                        .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                        .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(EXTRA + "FILENAME", fileName));
            } else if ((prefix + "broadcast.ERROR").equals(action)) {
                showStatus(getString(R.string.playlist_error, intent.getStringExtra(EXTRA + "STATUS")));
            } else {
                // Only PLAYLIST_LOADED and PLAYLIST_EXPANDED reach here; both list the current
                // playlist's titles.
                showTracks();
            }
        }
    };

    AudioPlayerActivity(String prefix, Class<?> manager, String fileName, int... arrays) {
        this.prefix = prefix;
        this.manager = manager;
        this.fileName = fileName;
        this.arrays = arrays;
    }

    abstract Intent createLoadIntent();
    abstract Playlist getCurrentPlaylist();
    abstract void setCurrentPlaylist(Playlist playlist);
    /** Resolves the track and plays what it resolves to. */
    abstract void resolve(AudioItem item);
    /** Run on the main thread with the tags that were read on the worker thread. */
    abstract Runnable trackInfoTask(AudioItem item, MediaMetadataRetriever tags);
    abstract Runnable urlTrackInfoTask(AudioItem item);
    abstract Runnable trackInfoErrorTask();
    abstract void updateTrackInfoViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        list = findViewById(R.id.tracks);
        status = findViewById(R.id.status);
        progress = findViewById(R.id.progress);
        // The progress bar shown here stays until the subclass calls dismissProgress.
        list.setOnItemClickListener((parent, view, position, id) -> {
            progress.setVisibility(View.VISIBLE);
            // Positions match track indexes because showTracks lists the titles in playlist order.
            resolve(getCurrentPlaylist().tracks.get(position));
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            requestTrackInfo(getCurrentPlaylist().tracks.get(position));
            return true;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // The receiver is registered first so the service's reply is not sent before anyone
        // listens.
        startService(createLoadIntent());
    }

    @Override
    protected void onStop() {
        // Replies arriving while stopped are lost; onStart asks again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    private void showTracks() {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : getCurrentPlaylist().tracks) {
            titles.add(item.title);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    final void showStatus(String text) {
        status.setText(text);
    }

    /** Plays the resolved track through AudioService. */
    final void startPlayback(AudioItem item, AudioItemResult result) {
        // AudioService plays the location as an asset or a URL according to EXTRA_IS_ASSET.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_LOCATION, result.location)
                .putExtra(AudioService.EXTRA_IS_ASSET, result.isAsset));
        showStatus(getString(R.string.now_playing, item.title));
    }

    final void dismissProgress() {
        progress.setVisibility(View.GONE);
    }

    /** Shows dialog 3, reads the track's tags on a worker thread and then runs the matching task. */
    final void requestTrackInfo(final AudioItem item) {
        showDialog(3);
        // Tags are read off the main thread; the Runnable it returns touches views and so runs in
        // onPostExecute on the main thread.
        new AsyncTask<Void, Void, Runnable>() {
            @Override
            protected Runnable doInBackground(Void... nothing) {
                return readTrackInfo(item);
            }

            @Override
            protected void onPostExecute(Runnable task) {
                task.run();
            }
        }.execute();
    }

    private Runnable readTrackInfo(AudioItem item) {
        // URL tracks are not opened; the subclass builds their info without tags.
        if (item.isUrl()) {
            return urlTrackInfoTask(item);
        }
        MediaMetadataRetriever tags = new MediaMetadataRetriever();
        try (AssetFileDescriptor fd = getAssets().openFd(item.location)) {
            tags.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // Called while the retriever is still open: the subclass must read the tags now, since
            // finally releases them before the task runs.
            return trackInfoTask(item, tags);
        } catch (IOException | RuntimeException e) {
            return trackInfoErrorTask();
        } finally {
            try {
                // release is declared to throw IOException; ignoring it keeps the chosen task as
                // the result.
                tags.release();
            } catch (IOException ignored) {
            }
        }
    }

    /** Fills dialog 2 with the format's lines, an absent field shown empty. */
    final void setTrackInfoText(int format, Object... fields) {
        for (int i = 0; i < fields.length; i++) {
            // Null would print as the word null in the format, so it becomes an empty string.
            if (fields[i] == null) fields[i] = "";
        }
        // Null until dialog 2 is first created; onPrepareDialog fills it then.
        if (infoDialog != null) {
            infoDialog.setMessage(getString(format, fields));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are managed: made once per id and reused until removeDialog, which the
        // subclasses call for dialog 3.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Refreshes the message each time dialog 2 is shown, including the first time, when
            // the subclass's earlier update found no dialog.
            updateTrackInfoViews();
        }
    }
}
