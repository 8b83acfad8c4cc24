package com.alvilia.djminangremixfullbassviraloffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;

/**
 * The players' playback service: plays a bundled asset or a URL with a MediaPlayer, and keeps the
 * playlist it plays from in step with the playlist services.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.alvilia.djminangremixfullbassviraloffline.AudioService.action.PLAY";
    static final String EXTRA_LOCATION = "com.alvilia.djminangremixfullbassviraloffline.AudioService.extra.LOCATION";
    static final String EXTRA_IS_ASSET = "com.alvilia.djminangremixfullbassviraloffline.AudioService.extra.IS_ASSET";

    /** The playlist that playback follows; null until one is loaded. */
    static volatile Playlist playlist;

    MediaPlayer mediaPlayer;

    /** A playlist service loaded this playlist: play from it. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** A playlist service replaced this playlist by its expanded copy: let go of it. */
    static void onPlaylistExpanded(Playlist expanded) {
        // Compared by reference, so a newer playlist loaded in the meantime is kept.
        if (playlist == expanded) {
            playlist = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_LOCATION), intent.getBooleanExtra(EXTRA_IS_ASSET, false));
        }
        // Not restarted after being killed. The null check above still guards onStartCommand.
        return START_NOT_STICKY;
    }

    private void play(String location, boolean isAsset) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // Playback starts only when the asynchronous preparation finishes.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        } else {
            // reset returns a used player to the idle state that setDataSource needs.
            mediaPlayer.reset();
        }
        try {
            if (isAsset) {
                try (AssetFileDescriptor fd = getAssets().openFd(location)) {
                    // The descriptor may be closed once setDataSource returns. The player keeps
                    // what it needs.
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                mediaPlayer.setDataSource(location);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // Shows the location, an asset name or a URL, since the track title is not passed to
            // this service.
            Toast.makeText(this, getString(R.string.unable_to_play_track, location), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
