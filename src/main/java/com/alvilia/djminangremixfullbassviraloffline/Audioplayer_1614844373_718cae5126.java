package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

/**
 * Audio player whose tracks resolve to a ResolvedStream and whose track info comes as TrackInfo
 * (artist, album, year). Its callbacks reach it through the static access methods.
 */
public class Audioplayer_1614844373_718cae5126 extends AudioPlayerActivity {
    /** The message of the last track that could not be resolved. */
    String streamErrorMessage;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation;
    boolean showTrackInfo;

    public Audioplayer_1614844373_718cae5126() {
        // the service's preferences prefix is also its action and broadcast prefix
        super(Audioplayer_1614844373_718cae5126_PlaylistManager.getPrefsPrefix(),
                Audioplayer_1614844373_718cae5126_PlaylistManager.class,
                "Audioplayer_1614844373_718cae5126",
                R.array.Audioplayer_1614844373_718cae5126_files, R.array.Audioplayer_1614844373_718cae5126_titles,
                R.array.Audioplayer_1614844373_718cae5126_descriptions, R.array.Audioplayer_1614844373_718cae5126_track_types);
    }

    static void access$3300(Audioplayer_1614844373_718cae5126 activity, AudioItem item, ResolvedStream stream) {
        activity.startPlayback(item, stream);
    }

    static void access$5100(Audioplayer_1614844373_718cae5126 activity) {
        activity.updateTrackInfoViews();
    }

    static void access$5300(Audioplayer_1614844373_718cae5126 activity) {
        activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoYear = "";
        activity.infoComment = activity.infoLocation = "";
    }

    static void access$5500(Audioplayer_1614844373_718cae5126 activity) {
        activity.dismissProgress();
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
        streamErrorMessage = null;
        StreamResolver.resolve(this, item, new Audioplayer_1614844373_718cae5126$16(this, item), () -> {
            dismissProgress();
            if (streamErrorMessage != null) {
                showStatus(streamErrorMessage);
            }
        });
    }

    @Override
    Runnable trackInfoTask(final AudioItem item, MediaMetadataRetriever tags) {
        final TrackInfo info = TrackInfo.read(tags);
        return () -> new Audioplayer_1614844373_718cae5126$17(this, item).onTrackInfo(info);
    }

    @Override
    Runnable urlTrackInfoTask(AudioItem item) {
        return new Audioplayer_1614844373_718cae5126$18(this, item);
    }

    @Override
    Runnable trackInfoErrorTask() {
        return new Audioplayer_1614844373_718cae5126$19(this);
    }

    @Override
    final void updateTrackInfoViews() {
        setTrackInfoText(R.string.track_info_1614844373_718cae5126,
                infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }
}
