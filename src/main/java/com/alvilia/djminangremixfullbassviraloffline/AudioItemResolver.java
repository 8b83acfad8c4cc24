package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Resolves a track on a worker thread into what MediaPlayer plays: a bundled asset that opens, or
 * the URL. The callback, and then done, run on the main thread; a track that can't be resolved
 * is reported with code -1 and a message.
 */
class AudioItemResolver extends AsyncTask<AudioItem, Void, AudioItemResult> {
    interface Callback {
        void onResult(AudioItemResult result);
        void onError(String error, int errorCode);
    }

    private final Context context;
    private final Callback callback;
    private final Runnable done;
    private String error;

    AudioItemResolver(Context context, Callback callback, Runnable done) {
        // Holds the application context, so the task keeps no reference to an activity after it is
        // gone.
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.done = done;
    }

    @Override
    protected AudioItemResult doInBackground(AudioItem... items) {
        AudioItem item = items[0];
        if (item.isUrl()) {
            // URLs are passed on unchecked. Only assets are tested here.
            return new AudioItemResult(item.location, false);
        }
        try {
            // Opening the descriptor only checks that the asset can be opened. It is closed at
            // once, and AudioService opens it again to play.
            context.getAssets().openFd(item.location).close();
            return new AudioItemResult(item.location, true);
        } catch (IOException e) {
            // Set on the worker thread and read in onPostExecute, which AsyncTask runs after
            // doInBackground returns.
            error = context.getString(R.string.unable_to_play_track, item.title);
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioItemResult result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(error, -1);
        }
        // Runs after either callback, so the caller can always end its progress state.
        done.run();
    }
}
