/*
 * Runs an Android service that keeps one AudioCacheMap as the current cache of downloaded audio.
 * It hands downloads, saves and loads to the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services, and turns their local broadcasts back into cache status changes and
 * into its own broadcasts for clients. Requests arrive either as onStartCommand actions or as
 * direct calls through the binder and the CacheController methods. A started download raises
 * foregroundCount and enters pendingDownloads; its finish broadcasts remove it and lower the
 * count, and at zero the cache is saved if changed and the service leaves the foreground. Saves
 * and loads are tracked by savingFileName and loadingFileName so that only replies for the file in
 * flight are acted on, and a static registry lets a cache be found by its file name.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches audio files. Keeps the cache currently in use in memory and persists it to a file.
 */
public class AudioCacheService extends Service implements CacheController {

    /** Reports the outcome of deleting cached files */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        // Handed to each AudioCacheMap this service creates or makes current. A successful delete
        // becomes a DELETED broadcast with the url and file. A failed one becomes an ERROR
        // broadcast carrying a localized message that names the file.
        @Override public final void onFileDeleted(String url, String file, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, file);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /** The cache currently in use */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /** The name of the file in currentCache */
    private String currentFileName = "";

    /** The externally registered listener, if any */
    private CacheController.CacheStatusListener externalListener;

    /** Broadcaster for sending service events */
    LocalBroadcastManager broadcastManager;

    /**
     * A listener for CacheItem.CacheStatus changes. Records the change time and broadcasts each
     * change as it occurs.
     */
    private CacheController.CacheStatusListener cacheStatusListener = new CacheController.CacheStatusListener() {
        // Updating lastChangeTime first is what marks the cache as needing a save, because
        // needsSave compares it with lastSaveTime. The broadcast carries the status as its enum
        // name and the item key as the FILE extra. The external listener, when one is set, is told
        // only after the broadcast has gone out.
        @Override public final void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.alvilia.djminangremixfullbassviraloffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.STATUS", newStatus.name());
            intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /** Default initial storage space for AudioCacheMap */
    static int getDefaultCacheSize() {
        // Used for each new AudioCacheMap made here: in the field initializer, in onCreate and in
        // setCurrentCache when no cache is registered for a name.
        return 1024;
    }

    /** The next cache to load from disk if still needed */
    private String queuedFileName = "";

    /**
     * Registry of Caches by name
     */
    private static Map<String, AudioCacheMap> cachesByFileName;

    /**
     * Associates the specified AudioCacheMap with the specified file name. Each file may have only
     * one cache associated with it.
     *
     * @param fileName A non-null, non-empty string containing the name of the file
     * @param cache A non-null newly loaded or saved Cache object to associate with fileName, or
     *              null to remove the previously registered Cache for the file
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // Null or empty names are ignored without any error, so the registry never holds an empty
        // key. The map is created on the first valid call, and getCache treats a map that has not
        // been created yet as empty.
        if (fileName != null && fileName.length() > 0) {
            if (cachesByFileName == null) {
                cachesByFileName = new ConcurrentHashMap<>();
            }
            // A null cache removes the entry. Apart from the direct remove in the loader
            // receiver's merge branch, this is the only way an entry leaves the registry.
            if (cache != null) {
                cachesByFileName.put(fileName, cache);
            } else {
                cachesByFileName.remove(fileName);
            }
        }
    }

    /**
     * Cache that is already in memory for fileName, if any
     * @param fileName A unique file name
     * @return null if no Cache found, otherwise the requested Cache
     */
    public static AudioCacheMap getCache(String fileName) {
        // Returns null for a null or empty name, for a name that was never registered, and before
        // the first registration.
        if (fileName != null && fileName.length() > 0 && cachesByFileName != null) {
            return cachesByFileName.get(fileName);
        }
        return null;
    }

    /**
     * Marks fileName as not found so we don't keep trying to load files that don't exist
     *
     * @param context The Service context
     * @param fileName The name of the file requested
     */
    private static void markNotFound(Context context, String fileName) {
        // The flag is stored as "notfound_" plus the file name in the private "AudioCacheService"
        // preferences, and mergeCache reads that same key before asking for a load. apply writes
        // the change asynchronously, so the call returns before the value reaches disk.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /** The FileDownloaderReceiver instance that's registered for receiving broadcasts */
    private FileDownloaderReceiver downloaderReceiver;

    /** Receives broadcasts from FileDownloader */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent carries a single action, so only one branch acts, even though the
            // DOWNLOADING branch does not return. Every branch needs a non-empty FROM_URI. A
            // broadcast for another cache file is still handled when the current cache holds that
            // url.
            String action = intent.getAction();
            boolean isCurrent = false;

            // Broadcasts for the cache file currently in use are always handled
            String fileName = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                isCurrent = true;
            }

            // The DOWNLOADING status goes into the cache, and through cacheStatusListener, before
            // the url is recorded and clients are told. Adding a url that enqueueDownload already
            // recorded has no effect, because pendingDownloads is a set.
            if ("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentCache.hasItem(url)) {
                        String path = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TO_PATH");
                        currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(url);
                        broadcastDownloading(url, path);
                    }
                }
            }

            if ("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean updateUi = false;
                String url = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentCache.hasItem(url)) {
                        String path = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TO_PATH");
                        // Availability is set before the DOWNLOADED status, so that listeners
                        // reacting to the status change find the item already marked available.
                        currentCache.setAvailable(url, true);
                        currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        // If an autoplay action has been provided in the Intent, send it now
                        if (intent.getBooleanExtra("com.alvilia.djminangremixfullbassviraloffline.extra.AUTOPLAY", false)) {
                            // The autoplay PendingIntent fires only when the AUTOPLAY flag is
                            // true. A PendingIntent that has been cancelled is skipped without a
                            // report.
                            PendingIntent pendingAutoplay = intent.getParcelableExtra("com.alvilia.djminangremixfullbassviraloffline.extra.AUTOPLAY_INTENT");
                            if (pendingAutoplay != null) {
                                try {
                                    pendingAutoplay.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Only downloads this service started hold a foreground request
                        updateUi = isCurrent || isDownloading(url);

                        // We want to remove it from the set of pending downloads no matter what.

                        if (pendingDownloads != null) {
                            // The url is removed only after updateUi has been computed, because
                            // isDownloading reads this same set. An empty set is dropped back to
                            // null, which isDownloading treats as no downloads.
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Notify clients
                        broadcastDownloaded(url, path);

                        if (updateUi) {
                            // Example: two downloads started give foregroundCount 2. The first
                            // DOWNLOADED lowers it to 1 and the notification stays. The second
                            // lowers it to 0, starts a save if the cache changed and calls
                            // stopForeground(true), which also removes the notification.
                            foregroundCount--;

                            // Once the last foreground request ends, save the cache and leave the
                            // foreground.

                            if (foregroundCount <= 0) {
                                // Clamping at zero keeps an unmatched finish broadcast from
                                // leaving the count negative.
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The downloading cache isn't the current one, so AudioCacheUpdater records
                    // the downloaded file in that cache's file.

                    if (! isCurrent) {
                        // The handoff needs the cache file name, the url and the path all
                        // non-empty. The original extras are copied first so that AUTOPLAY and
                        // AUTOPLAY_INTENT travel along, and the file name, KEY and PATH are then
                        // set on top of them.
                        String path = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent downloadedIntent = new Intent("com.alvilia.djminangremixfullbassviraloffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                downloadedIntent.putExtras(intent.getExtras());
                            }
                            downloadedIntent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.AUDIO_CACHE_FILENAME", fileName);
                            downloadedIntent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.KEY", url);
                            downloadedIntent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.PATH", path);

                            // ContextCompat.startForegroundService uses startForegroundService on
                            // Android 8 and later, so the updater can be started while the app is
                            // in the background, and falls back to startService on older versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                        }
                    }
                }
                return;
            }

            // Progress only refreshes the notification. It changes neither the item status nor
            // foregroundCount.
            if ("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentCache.hasItem(url)) {
                        long progressBytes = intent.getLongExtra("com.alvilia.djminangremixfullbassviraloffline.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TO_PATH");
                        String displayName = "";
                        if (path != null && path.length() > 0) {
                            // The display name is the text after the last '/' or, when there is
                            // none, after the last '\\'. For example "dir/song.mp3" shows
                            // "song.mp3", and a path with neither separator is shown whole.
                            int idx = path.lastIndexOf('/');
                            if (idx < 0) {
                                idx = path.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                displayName = path.substring(idx + 1);
                            } else {
                                displayName = path;
                            }
                        }
                        // The builder is shared, so the text and progress set here stay on it for
                        // later builds. Both byte counts are cast to int, so counts above
                        // Integer.MAX_VALUE wrap around.
                        Notification note = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the id that startForeground used replaces the foreground
                        // notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
                return;
            }

            // The CANCELLED status is recorded for any url this cache is concerned with. The
            // pending entry and the foreground request are released only for the current file or
            // for a url this service is tracking.
            if ("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentCache.hasItem(url)) {
                        currentCache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrent || isDownloading(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // A non-empty downloader message is sent in the FILE extra of this service's ERROR
            // broadcast, in place of a url. Without a message, broadcastError sends an empty FILE.
            if ("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentCache.hasItem(url)) {
                        currentCache.setStatus(url, CacheItem.CacheStatus.ERROR);
                        String error = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.alvilia.djminangremixfullbassviraloffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILE", error);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // The foreground request is released just as in the cancelled branch, so a
                        // failed download does not keep the service in the foreground.
                        if (isCurrent || isDownloading(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /** The AudioCacheUpdaterReceiver instance that's registered for receiving broadcasts */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** Receives broadcasts from AudioCacheUpdater */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the replies of AudioCacheUpdater, which records downloads finished on behalf
            // of a cache file other than the current one. The url arrives in the KEY extra, not in
            // FROM_URI.
            String action = intent.getAction();

            if ("com.alvilia.djminangremixfullbassviraloffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.PATH");

                    // Autoplay fires only once the download has been recorded in its cache file.
                    if (intent.getBooleanExtra("com.alvilia.djminangremixfullbassviraloffline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingAutoplay = intent.getParcelableExtra("com.alvilia.djminangremixfullbassviraloffline.extra.AUTOPLAY_INTENT");
                        if (pendingAutoplay != null) {
                            try {
                                pendingAutoplay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a url still in pendingDownloads releases a foreground request. Clients
                    // get the DOWNLOADED broadcast either way.
                    if (isDownloading(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
                return;
            }

            if ("com.alvilia.djminangremixfullbassviraloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.KEY");
                // A cancelled or failed update sends nothing to clients. It only releases the
                // foreground bookkeeping for a tracked url.
                if (url != null && url.length() > 0 && isDownloading(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.alvilia.djminangremixfullbassviraloffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.KEY");
                if (url != null && url.length() > 0 && isDownloading(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /** The AudioCacheSaverReceiver instance that's registered for receiving broadcasts */
    private AudioCacheSaverReceiver saverReceiver;

    /** The name of the file that AudioCacheSaver is currently writing, or "" or null */
    private String savingFileName;

    /** Receives broadcasts from AudioCacheSaver and then loads the queued cache file, if any */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies that name any file other than savingFileName are ignored, so a stale reply
            // cannot clear the marker of a newer save. All three outcomes clear the marker and
            // then start the queued load, if there is one.
            String action = intent.getAction();

            if ("com.alvilia.djminangremixfullbassviraloffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime takes the time the save started, not the time it ended.
                    // Example: a save starts at 1000, a change comes at 1005 and SAVED arrives at
                    // 1010. lastSaveTime becomes 1000 and 1005 > 1000, so needsSave stays true and
                    // the next saveIfChanged writes again.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.alvilia.djminangremixfullbassviraloffline.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(saved);
                    // Clearing the marker before loading lets startSaver accept this same file
                    // name again.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            // A cancelled save leaves lastSaveTime unchanged, so needsSave keeps reporting the
            // unsaved changes.
            if ("com.alvilia.djminangremixfullbassviraloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            // A failed save also leaves lastSaveTime unchanged. Clients get only the default
            // error, without the file name.
            if ("com.alvilia.djminangremixfullbassviraloffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /** The AudioCacheLoaderReceiver instance that's registered for fielding AudioCacheLoader broadcasts */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** The name of the file that AudioCacheLoader is currently reading, or "" or null */
    private String loadingFileName;

    /** Receives broadcasts from AudioCacheLoader */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alvilia.djminangremixfullbassviraloffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // This branch handles loads started by mergeCache. It acts only when fileName
                    // differs from currentFileName and getCache finds a cache registered under
                    // that name; otherwise nothing happens.
                    if (intent.getBooleanExtra("com.alvilia.djminangremixfullbassviraloffline.extra.MERGE_AND_DELETE", false)) {

                        // Merge the loaded cache with currentCache, make it the current one and
                        // delete its file.

                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = AudioCacheService.getCache(fileName);
                            if (cache != null) {
                                // The loaded cache takes over this service's listeners and absorbs
                                // the current entries. It then becomes current, but is registered
                                // under currentFileName, so the next save writes the merged data
                                // into the current file.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheStatusListener;
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                registerCache(currentFileName, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and the
                                // result of that deletion is ignored.
                                File rogue = getFileStreamPath(fileName);
                                String roguePath = rogue.getAbsolutePath();
                                if (rogue.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override public void onResult(boolean success) { }
                                    });
                                    task.execute(new String[]{roguePath});
                                }

                                // Don't try to load the merged file again

                                markNotFound(AudioCacheService.this, fileName);

                                // With the registry entry dropped, the merged cache can be found
                                // only under currentFileName.
                                if (fileName != null && fileName.length() > 0 && cachesByFileName != null) {
                                    cachesByFileName.remove(fileName);
                                }

                                // Notify the UI that the cache contents have changed
                                lastChangeTime = System.currentTimeMillis();
                                // Because lastChangeTime was just set, needsSave is true and the
                                // merged data reaches currentFileName at the next saveIfChanged.
                                // The broadcast names the merged file, not the current one.
                                broadcastLoaded(fileName);
                            }
                        }
                        return;
                    }

                    // A plain load counts only for the current file. If the loaded cache is
                    // registered under fileName and differs from currentCache, setCurrentCache
                    // with deleteIfMerged true merges the in-memory entries into it and makes it
                    // current.
                    if (fileName.equals(currentFileName)) {
                        setCurrentCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.alvilia.djminangremixfullbassviraloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME");
                // Like the saver replies, a cancellation counts only when it names the file
                // recorded in loadingFileName.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.alvilia.djminangremixfullbassviraloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME");
                // For a merge load, a missing file is only flagged through markNotFound and no
                // client broadcast is sent. Otherwise an error is broadcast if it was the file
                // being loaded.
                if (intent.getBooleanExtra("com.alvilia.djminangremixfullbassviraloffline.extra.MERGE_AND_DELETE", false)) {

                    // If we tried to load a non-existent file, mark it in the internal prefs
                    markNotFound(AudioCacheService.this, fileName);

                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.alvilia.djminangremixfullbassviraloffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME");
                // Errors from merge loads are dropped. Other errors are reported only for the file
                // being loaded, which is then cleared so the same name can be requested again.
                if (!intent.getBooleanExtra("com.alvilia.djminangremixfullbassviraloffline.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /** The time that the cache was last modified relative to wall-clock time */
    private long lastChangeTime;

    /** The time that the cache was last saved relative to wall-clock time */
    private long lastSaveTime;

    /** When the running save started: changes after it may be missing from the saved file */
    private long saveStartTime;

    /** Returns a binder that gives clients access to this service */
    @Override public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    /** Saves the current cache if it has changed since it was last saved */
    private void saveIfChanged() {
        // needsSave compares wall-clock times, so a change in the same millisecond as the last
        // save's start counts as saved.
        if (needsSave()) {
            // Saves always target currentFileName. While that name is empty, startSaver does
            // nothing, so an unnamed cache is never written by this path.
            startSaver(currentFileName, currentCache);
        }
    }

    /** Informs clients that an item already in cache caused a download request to be ignored */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djminangremixfullbassviraloffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI", url);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /** True if the current cache data has changed since it was last saved */
    private boolean needsSave() {
        // Example: a change at 2000 after a save that started at 1500 gives 2000 > 1500, so a save
        // is needed. Both fields start at 0, so a new service needs no save until something
        // changes.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Holds the urls whose finish should release a foreground request. It is null rather than
     * empty when there are none, and isDownloading treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;

    /** The notification builder used for displaying download progress, etc. to the user */
    private NotificationCompat.Builder notificationBuilder;

    /** Creates the actual base AudioCache download notification builder */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once, on the "audio_cache" channel that onCreate creates on Android 8 and later.
        // It is reused for the foreground start and for every progress update. setOnlyAlertOnce
        // keeps repeated progress notifications silent after the first.
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /** Makes sure the cache data being managed is saved to permanent storage */
    private void saveCache(String fileName) {
        // Unlike saveIfChanged, this saves without checking needsSave, to the given name rather
        // than always to currentFileName, and it always passes currentCache.
        startSaver(fileName, currentCache);
    }

    /**
     * Passes cache to AudioCacheSaver for writing to fileName in a background service.
     *
     * @param fileName The unique filename to associate with cache
     * @param cache The cache data to persist
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        // A second save for the file already being written is skipped, not queued. A save for a
        // different name replaces savingFileName, so replies for the earlier save are then
        // ignored. The intent carries only the file name, and the cache is registered under that
        // name so getCache can find it.
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && ! fileName.equals(savingFileName)) {
                Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                saver.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Recorded before the saver starts, so any change made after this moment is newer
                // than the lastSaveTime that a successful save will set.
                saveStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(AudioCacheService.this, saver);
            }
        }
    }

    /** Adds the specified url to the set of pending downloads */
    private void addPendingDownload(String url) {
        // The set is created on first use and set back to null by the receivers when it empties.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /** Starts loading fileName on a background thread */
    final void loadFile(String fileName) {
        // A request for the file already loading is dropped. Any other name replaces
        // loadingFileName, so the cancelled, not-found and error replies for the earlier load are
        // then ignored.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loader);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Makes the cache registered under fileName current and attaches this service's listeners to
     * it. Example: setCurrentFile("b") while "b" is not in memory registers an empty cache as "b",
     * starts loading "b" and sets currentFileName to "b". The LOADED reply for "b" then passes the
     * currentFileName check.
     */
    private void setCurrentCache(String fileName, boolean deleteIfMerged) {
        AudioCacheMap cache = getCache(fileName);

        // A cache that isn't in memory yet is created empty and loaded from its file.

        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);

            loadFile(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // deleteIfMerged true carries the entries of the cache being replaced into the new
            // one. The false used by setCurrentFile, after saving the old cache, only switches.
            if (deleteIfMerged && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Assigned in onCreate and used to create the channel and to post progress updates.
     */
    private NotificationManager notificationManager;

    /**
     * Increments the foreground service count and starts the service in the foreground
     */
    private void startForegroundNotification(Notification note) {
        // Each call must be matched by exactly one finish branch that lowers foregroundCount.
        // Repeated startForeground calls with the same id update the single foreground
        // notification.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, note);
    }

    /** Counter used to make sure there's a matching stop for each foreground service start */
    private int foregroundCount;

    /** Sets up the notification channel, the current cache and the broadcast receivers */
    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create a NotificationChannel if needed -- it doesn't exist until Android 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a cache, so a new one is created here only for
        // null or NONE.
        if (currentCache == null || currentCache == AudioCacheMap.NONE) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // The initializer's cache has no status listener. Without this line, status changes would
        // produce no STATUS_CHANGE broadcasts.
        currentCache.statusListener = cacheStatusListener;

        // Listen to the service that downloads the cached files.

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // All receivers use local broadcasts with the DEFAULT category, matching the
                // category that the broadcasts sent by this service carry.
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Hook up the service that writes the Cache data to file storage.

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.alvilia.djminangremixfullbassviraloffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.alvilia.djminangremixfullbassviraloffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.alvilia.djminangremixfullbassviraloffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Both in-flight markers start empty, so the first save or load of any name is
                // accepted.
                savingFileName = "";
            }
        }

        // Hook up the service that loads the Cache data from local storage.

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.alvilia.djminangremixfullbassviraloffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.alvilia.djminangremixfullbassviraloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.alvilia.djminangremixfullbassviraloffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.alvilia.djminangremixfullbassviraloffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        // Hook up the service that records downloaded files in other cache files.

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.alvilia.djminangremixfullbassviraloffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.alvilia.djminangremixfullbassviraloffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.alvilia.djminangremixfullbassviraloffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /** Unregisters the receivers, saves a changed cache and releases the current cache */
    @Override public void onDestroy() {
        // The receivers are unregistered first, so replies to saves, loads or downloads still
        // running are no longer handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before currentCache is cleared, because startSaver reads currentCache. The
        // reply to this last save reaches no receiver of this instance.
        saveIfChanged();

        // Detaching the listeners stops a cache that stays in the static registry from calling
        // back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the cache actions sent to this service
     *
     * @param intent The intent carrying the action and its extras
     * @param flags Unused
     * @param startId Unused
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction is used without a null check, so every start must carry an action. Unknown
        // actions are ignored. Every path returns START_NOT_STICKY, so the system does not restart
        // the service to redeliver work after killing it.
        String action = intent.getAction();
        if (action.equals("com.alvilia.djminangremixfullbassviraloffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save is forced. With it, the save happens only when
            // needsSave reports changes.
            if (!intent.getBooleanExtra("com.alvilia.djminangremixfullbassviraloffline.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                saveCache(fileName);
            }
            return START_NOT_STICKY;
        }

        if (action.equals("com.alvilia.djminangremixfullbassviraloffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME");
            // Same fallback as for saving. loadFile then ignores an empty name and a name already
            // loading.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
            return START_NOT_STICKY;
        }

        if (action.equals("com.alvilia.djminangremixfullbassviraloffline.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.alvilia.djminangremixfullbassviraloffline.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI");
            // A missing AUTOPLAY_INTENT comes back as null and is simply not forwarded to the
            // downloader.
            boolean overwrite = intent.getBooleanExtra("com.alvilia.djminangremixfullbassviraloffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alvilia.djminangremixfullbassviraloffline.extra.AUTOPLAY", false);
            PendingIntent pendingAutoplay = intent.getParcelableExtra("com.alvilia.djminangremixfullbassviraloffline.extra.AUTOPLAY_INTENT");
            enqueueDownload(url, overwrite, autoplay, pendingAutoplay);
            return START_NOT_STICKY;
        }

        if (action.equals("com.alvilia.djminangremixfullbassviraloffline.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI");
            // The boolean result is dropped. Clients learn the outcome only from the DELETED or
            // ERROR broadcasts.
            deleteCachedFile(url);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * These CacheController methods forward to currentCache. Once onDestroy has set it to null,
     * they do nothing or return an empty result: "", false or CacheItem.empty().
     */
    public final void setSize(String url, int size) {
        if (currentCache != null) {
            currentCache.setSize(url, size);
        }
    }
    public final void setProgress(String url, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgress(url, progress, status);
        }
    }
    public final void setStatus(String url, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(url, status);
        }
    }

    public final CacheItem getItem(String url) {
        if (currentCache != null) {
            return currentCache.getItem(url);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String url) {
        if (currentCache != null) {
            return currentCache.hasItem(url);
        } else {
            return false;
        }
    }
    public final boolean isCached(String url) {
        if (currentCache != null) {
            return currentCache.isCached(url);
        } else {
            return false;
        }
    }

    public final String getFilePath(String url) {
        if (currentCache != null) {
            return currentCache.getFilePath(url);
        } else {
            return "";
        }
    }

    public final void setAvailable(String url, boolean available) {
        if (currentCache != null) {
            currentCache.setAvailable(url, available);
        }
    }
    public final String getItemFileName(String url) {
        if (currentCache != null) {
            return currentCache.getItemFileName(url);
        }
        return "";
    }

    /**
     * Each helper sends a DEFAULT-category local intent. The item helpers put the url under
     * FROM_URI and the path under TO_PATH, the same extras this service reads from FileDownloader
     * broadcasts.
     */
    final void broadcastDownloading(String url, String file) {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djminangremixfullbassviraloffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI", url);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djminangremixfullbassviraloffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI", url);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djminangremixfullbassviraloffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI", url);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /** Send out a default error message */
    final void broadcastError() {
        // Sends FILE as an empty string and adds no ERROR_MESSAGE extra.
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djminangremixfullbassviraloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /** Send out an error broadcast with a message for the given item */
    final void broadcastErrorMessage(String url, String message) {
        // Unlike the downloader-error branch, which puts its message in FILE, this puts the
        // message under ERROR_MESSAGE and the url under FILE.
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djminangremixfullbassviraloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /** Announce that the cache file fileName was loaded */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djminangremixfullbassviraloffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /** Announce that work on the cache file fileName was cancelled */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.alvilia.djminangremixfullbassviraloffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A plain download with no overwrite and no autoplay. It returns true when the url is already
     * downloading, already on disk or started now, and false when offline, when the url is null or
     * empty, or after onDestroy.
     */
    public final boolean downloadFile(String url) {
        return enqueueDownload(url, false, false, null);
    }

    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplay) {
        // An in-flight url returns true with no second request and no second foreground start, so
        // the count stays matched to pending entries. Null is never pending, and an empty url is
        // never added, so both fall through to the checks below.
        if (isDownloading(url)) {

            // The item is already being downloaded, returning early

            return true;
        }
        if (currentCache != null && url != null && url.length() > 0) {
            // A cached item whose file has vanished from disk falls through and is downloaded
            // again. With overwrite true, this check is skipped entirely.
            if (! overwrite && currentCache.isCached(url)) {

                // The file is already cached and still on disk, so there is nothing to download

                String path = currentCache.getFilePath(url);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(url, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // Offline requests change nothing, and the method returns false.
            if (NetworkUtils.isOnline()) {
                currentCache.setStatus(url, CacheItem.CacheStatus.QUEUED);

                File directory = new File(currentCache.getDirectory());
                // mkdirs also returns false when the directory already exists, so its result is
                // not used.
                directory.mkdirs();
                String tempPath = currentCache.getTempPath(url);
                // The temporary path is stored before the intent is built, and TO_PATH is then
                // read back through getFilePath.
                currentCache.setPath(url, tempPath);

                // Let FileDownloader fetch the file into the cache

                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI", url);
                downloader.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TO_PATH", currentCache.getFilePath(url));
                downloader.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.AUTOPLAY", autoplay);
                // If the current file changes before this download finishes, its broadcasts carry
                // the old name and isCurrent is false. The downloaded file is then recorded in
                // that old cache file through AudioCacheUpdater.
                downloader.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingAutoplay != null) {
                    downloader.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.AUTOPLAY_INTENT", pendingAutoplay);
                }

                // The downloader always gets OVERWRITE false. The overwrite argument only skips
                // the already-cached check above.
                downloader.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.OVERWRITE", false);

                // Reject HTML responses

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.alvilia.djminangremixfullbassviraloffline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                // The foreground request is made only for a download that starts, so the early
                // returns and the offline case hold none.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloader);

                // Make sure we recognize that this item is tied to its download for notification
                // purposes

                addPendingDownload(url);
                return true;
            }
        }

        return false;
    }

    final boolean isDownloading(String url) {
        // Returns false for a null url and when no downloads are pending.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final void cancelDownload(String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            // Only QUEUED or DOWNLOADING items send a cancel. This method changes no status and no
            // count itself; those change when a CANCELLED broadcast arrives.
            CacheItem.CacheStatus status = currentCache.getStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancel = new Intent("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI", url);
                cancel.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancel);
            }
        }
    }

    public final boolean deleteCachedFile(final String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            // Deletion needs NetworkUtils.isOnline() as well as a cached item. Otherwise the
            // method returns false and nothing changes. The cache is captured so the callback
            // updates the cache that held the item.
            if (NetworkUtils.isOnline() && currentCache.isCached(url)) {
                final String path = currentCache.getFilePath(url);
                // The callback may come after onDestroy has dropped currentCache.
                final AudioCacheMap cache = currentCache;
                // The method returns true once it gets past the check above, including when the
                // path is empty and nothing else happens.
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // When the file is on disk, a FileDeleteTask deletes it and the item is
                    // updated in the callback. When the file is already gone, the item is updated
                    // at once and no broadcast is sent.
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override public void onResult(boolean success) {
                                if (success) {
                                    cache.setAvailable(url, false);
                                    cache.setStatus(url, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(new String[]{path});
                    } else {
                        currentCache.setAvailable(url, false);
                        currentCache.setStatus(url, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final void mergeCache(String fileName) {
        // fileName must not be null, since length() is called on it. The load is sent with
        // MERGE_AND_DELETE true, so its LOADED reply takes the merge branch and a missing file is
        // flagged through markNotFound. loadingFileName is not set, so a merge load does not
        // displace the tracked load.
        if (fileName.length() > 0) {
            boolean notfound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean("notfound_" + fileName, false);
            }

            // Don't retry loading cache files that are known to be missing.

            if (! notfound) {

                // Merging the current cache into itself is skipped

                if (!fileName.equals(currentFileName)) {
                    Intent loader = new Intent(this, AudioCacheLoader.class);
                    loader.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FILENAME", fileName);
                    loader.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.MERGE_AND_DELETE", true);
                    startService(loader);
                }
            }
        }
    }

    /**
     * Same name: nothing happens. Unnamed current cache: it is merged into the named one.
     * Otherwise the old cache is registered and saved under its own name, and the switch happens
     * without merging. Example: going from "a" to "b" starts a save of "a", then makes "b"
     * current, loading it if it is not in memory. fileName must not be null.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {

            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {

                    // No change here, so don't do anything at all

                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {

                    // An unnamed current cache is merged into the new one

                    setCurrentCache(fileName, true);
                    return;
                }

                // Save the cache being replaced before switching

                registerCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }

            // Also reached when currentCache is null, as after onDestroy. In that case nothing is
            // saved or merged.
            setCurrentCache(fileName, false);
        }
    }
}
