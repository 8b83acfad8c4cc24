/*
 * Plays one bundled playlist through AudioPlayerActivity. The constructor hands the base the
 * playlist manager's prefix and class, a name, and the bundled arrays of files, titles,
 * descriptions and track types. The three playlist methods delegate to that manager, which holds
 * the current playlist. resolve runs an AudioItemResolver whose completion closes the progress
 * display and shows any error message. Track info is parsed from the tags into an ArchiveFileInfo.
 * It is handed over as a Runnable for the base to run, and is shown through the six info fields.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

/**
 * Audio player whose track info comes as ArchiveFileInfo (creator, date, description).
 */
public class Audioplayer_1614844374_635147ced4 extends AudioPlayerActivity {
    /** The message of the last track that could not be resolved. */
    String lastError;
    /**
     * The six values that updateTrackInfoViews formats into the track info string, in this order;
     * clearTrackInfo sets all six to "".
     */
    String infoTitle, infoCreator, infoDate, infoDescription, infoComment, infoLocation;
    boolean trackInfoShown;

    public Audioplayer_1614844374_635147ced4() {
        super(Audioplayer_1614844374_635147ced4_PlaylistManager.getPrefix(),
                Audioplayer_1614844374_635147ced4_PlaylistManager.class,
                "Audioplayer_1614844374_635147ced4",
                R.array.Audioplayer_1614844374_635147ced4_files, R.array.Audioplayer_1614844374_635147ced4_titles,
                R.array.Audioplayer_1614844374_635147ced4_descriptions, R.array.Audioplayer_1614844374_635147ced4_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1614844374_635147ced4_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1614844374_635147ced4_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1614844374_635147ced4_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void resolve(AudioItem item) {
        // Reset before each resolve so that a message from an earlier track is not shown when this
        // one finishes.
        lastError = null;
        // The third argument runs once resolving ends. It dismisses the progress display and shows
        // lastError only when it was set during this run.
        new AudioItemResolver(this, new AudioItemCallback(this, item), () -> {
            dismissProgress();
            if (lastError != null) {
                showStatus(lastError);
            }
        }).execute(item);
    }

    final void handleAudioItemResult(AudioItem item, AudioItemResult result) {
        startPlayback(item, result);
    }

    @Override
    Runnable trackInfoTask(final AudioItem item, MediaMetadataRetriever tags) {
        // The tags are parsed here, when the task is built, so the returned Runnable captures only
        // the parsed info and not the retriever.
        final ArchiveFileInfo info = ArchiveFileInfo.read(tags);
        return () -> new TrackInfoCallback(this, item).onArchiveFileInfo(info);
    }

    @Override
    Runnable urlTrackInfoTask(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new TrackInfoErrorTask(this);
    }

    final void clearTrackInfo() {
        // The chained assignment sets all six fields to the same empty string, so none is left
        // null for the format call.
        infoTitle = infoCreator = infoDate = infoDescription = infoComment = infoLocation = "";
    }

    @Override
    final void updateTrackInfoViews() {
        setTrackInfoText(R.string.track_info_1614844374_635147ced4,
                infoTitle, infoCreator, infoDate, infoDescription, infoComment, infoLocation);
    }
}
