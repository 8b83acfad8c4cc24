/*
 * Records KEY as downloaded to PATH in the cache named AUDIO_CACHE_FILENAME, registering that
 * cache from its file first when none is registered, then writes it back and answers SAVED or
 * ERROR.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the current one, and writes it back: SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // No file means nothing is recorded yet, so start empty; a damaged file goes
                    // to ERROR without registering anything.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                AudioCacheService.registerCache(fileName, cache);
            }
            // Set before the status so a status listener already sees isCached true; a new key may
            // trim the oldest items and delete their files.
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setAvailable(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.write(this, fileName);
            reply("SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", intent);
        }
    }
}
