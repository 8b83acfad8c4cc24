package com.alvilia.djminangremixfullbassviraloffline;

import android.app.Application;

import java.io.File;

/**
 * The app: hands NetworkUtils its context and places the audio cache in the app's own storage.
 */
public class MusicApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service, so NetworkUtils and
        // AudioCacheMap are set before they are used.
        NetworkUtils.init(this);
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
    }
}
