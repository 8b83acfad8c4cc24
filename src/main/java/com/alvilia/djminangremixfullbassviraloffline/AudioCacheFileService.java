package com.alvilia.djminangremixfullbassviraloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The services that read and write cache files for AudioCacheService on a worker thread, each
 * replying with a local broadcast that echoes the extras of its request.
 */
abstract class AudioCacheFileService extends IntentService {
    /**
     * This prefix starts every request and reply extra key. reply copies the keys unchanged, so
     * the sender's keys come back as they were sent.
     */
    static final String EXTRA = "com.alvilia.djminangremixfullbassviraloffline.extra.";

    private final String name;
    /** Whether AudioCacheService starts it with startForegroundService. */
    private final boolean foreground;

    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        this.name = name;
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops it. Background services skip the notification.
        if (foreground) {
            startForeground(R.id.audio_cache_file_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** Sends com.alvilia.djminangremixfullbassviraloffline.NAME.broadcast.ACTION with the request's extras. */
    final void reply(String action, Intent request) {
        Intent intent = new Intent("com.alvilia.djminangremixfullbassviraloffline." + name + ".broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so a receiver can match a reply to its request
        // by FILENAME or KEY.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
