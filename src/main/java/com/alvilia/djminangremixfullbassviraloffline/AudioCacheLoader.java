/*
 * Reads a saved cache file on a worker thread, registers the map it yields with AudioCacheService
 * under that file name, and answers with LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers it with AudioCacheService: LOADED, FILE_NOT_FOUND
 * or ERROR.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            reply("LOADED", intent);
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file is told apart from a
            // damaged one.
            reply("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply("ERROR", intent);
        }
    }
}
