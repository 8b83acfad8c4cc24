/*
 * Audio player tied to its own playlist manager service: it plays a tapped track through
 * StreamResolver, keeping the last error message to show when resolving ends, and builds track
 * info from tags, from a URL alone, or as an error toast. The nested classes are those callbacks;
 * each writes into the player's info fields, which updateTrackInfoViews formats into dialog 2.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.Toast;

/**
 * Audio player whose tracks resolve to a ResolvedStream and whose track info comes as TrackInfo
 * (artist, album, year). Its callbacks are the nested classes at the end.
 */
public class Audioplayer_1614844373_718cae5126 extends AudioPlayerActivity {
    /** The message of the last track that could not be resolved. */
    String streamErrorMessage;
    /**
     * The lines of dialog 2, in the order the format string takes them.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation;
    boolean showTrackInfo;

    /**
     * The arrays go in the order the base reads them: files, titles, descriptions, track types.
     */
    public Audioplayer_1614844373_718cae5126() {
        // the service's preferences prefix is also its action and broadcast prefix
        super(Audioplayer_1614844373_718cae5126_PlaylistManager.getPrefsPrefix(),
                Audioplayer_1614844373_718cae5126_PlaylistManager.class,
                "Audioplayer_1614844373_718cae5126",
                R.array.Audioplayer_1614844373_718cae5126_files, R.array.Audioplayer_1614844373_718cae5126_titles,
                R.array.Audioplayer_1614844373_718cae5126_descriptions, R.array.Audioplayer_1614844373_718cae5126_track_types);
    }

    final void clearTrackInfo() {
        infoTitle = infoArtist = infoAlbum = infoYear = "";
        infoComment = infoLocation = "";
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1614844373_718cae5126_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1614844373_718cae5126_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1614844373_718cae5126_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void resolve(AudioItem item) {
        // Cleared so a failure from an earlier track is not shown again.
        streamErrorMessage = null;
        // The listener stores any error message; the done callback hides the progress bar and
        // shows the message only if one was stored.
        StreamResolver.resolve(this, item, new StreamListener(this, item), () -> {
            dismissProgress();
            if (streamErrorMessage != null) {
                showStatus(streamErrorMessage);
            }
        });
    }

    @Override
    Runnable trackInfoTask(final AudioItem item, MediaMetadataRetriever tags) {
        // Read here, on the worker thread while the retriever is still open; only the extracted
        // TrackInfo reaches the main thread task.
        final TrackInfo info = TrackInfo.read(tags);
        return () -> new InfoListener(this, item).onTrackInfo(info);
    }

    @Override
    Runnable urlTrackInfoTask(AudioItem item) {
        return new UrlInfoTask(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new InfoErrorTask(this);
    }

    @Override
    final void updateTrackInfoViews() {
        // Must match the placeholders of the format in count and order.
        setTrackInfoText(R.string.track_info_1614844373_718cae5126,
                infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }

    /**
     * Receives the resolver's outcome for one tapped track.
     */
    static final class StreamListener implements StreamResolver.Listener {

        final Audioplayer_1614844373_718cae5126 player;
        final AudioItem item;

        StreamListener( Audioplayer_1614844373_718cae5126 player, AudioItem item ) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResolved( ResolvedStream stream ) {
            this.player.startPlayback( this.item, stream );
        }

        @Override
        public final void onStatus( String message, int code ) {
            // Only codes -3 and -1 are kept as errors; any other status leaves the message null,
            // so nothing is shown.
            if ( ( code == -3 ) || ( code == -1 ) ) {
                this.player.streamErrorMessage = message;
            }
        }
    }

    /**
     * Fills dialog 2 from the TrackInfo read for an asset track.
     */
    static final class InfoListener implements TrackInfoListener {

        final Audioplayer_1614844373_718cae5126 player;
        final AudioItem item;

        InfoListener( Audioplayer_1614844373_718cae5126 player, AudioItem item ) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo( TrackInfo trackInfo ) {
            // Removed, not dismissed, so the next request builds a new progress dialog.
            this.player.removeDialog( 3 );
            this.player.clearTrackInfo();
            this.player.infoTitle = this.item.title;
            // Without info, artist, album and year are shown empty.
            if ( trackInfo != null ) {
                this.player.infoArtist = trackInfo.artist;
                this.player.infoAlbum = trackInfo.album;
                this.player.infoYear = trackInfo.year;
            } else {
                this.player.infoArtist = "";
                this.player.infoAlbum = "";
                this.player.infoYear = "";
            }
            this.player.infoComment = "";
            this.player.infoLocation = this.item.location;
            // Updated before showDialog so a dialog already created shows the new values; a new
            // one gets them from onPrepareDialog.
            this.player.updateTrackInfoViews();
            this.player.showTrackInfo = true;
            this.player.dismissProgress();
            this.player.showDialog( 2 );
        }
    }

    /**
     * URL tracks have no tags read, so only the title and location are filled.
     */
    static final class UrlInfoTask implements Runnable {

        final Audioplayer_1614844373_718cae5126 player;
        final AudioItem item;

        UrlInfoTask( Audioplayer_1614844373_718cae5126 player, AudioItem item ) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            this.player.removeDialog( 3 );
            this.player.clearTrackInfo();
            this.player.dismissProgress();
            this.player.infoTitle = this.item.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
            this.player.infoComment = "";
            this.player.infoLocation = this.item.location;
            this.player.updateTrackInfoViews();
            this.player.showTrackInfo = true;
            this.player.showDialog( 2 );
        }
    }

    /**
     * Used when the asset can't be opened or read: only a toast, and dialog 2 is not opened.
     */
    static final class InfoErrorTask implements Runnable {

        final Audioplayer_1614844373_718cae5126 player;

        InfoErrorTask( Audioplayer_1614844373_718cae5126 player ) {
            this.player = player;
        }

        @Override
        public final void run() {
            this.player.removeDialog( 3 );
            Toast.makeText( this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
        }
    }
}
