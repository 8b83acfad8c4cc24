/*
 * Writes the cache registered with AudioCacheService under FILENAME to that file on a worker
 * thread, as a foreground service, answering SAVED or ERROR.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService under FILENAME to that file: SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            if (cache == null) {
                // A missing registration is thrown as IOException so it takes the same ERROR reply
                // as a failed write.
                throw new IOException("No cache registered for " + fileName);
            }
            cache.write(this, fileName);
            reply("SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", intent);
        }
    }
}
