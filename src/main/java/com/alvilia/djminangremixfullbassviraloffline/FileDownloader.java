package com.alvilia.djminangremixfullbassviraloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Handles one download intent at a time on the worker thread; cancel requests arrive through
 * onStartCommand on the main thread, which is why the shared state below is volatile.
 */
public class FileDownloader extends IntentService {
    /**
     * If true, then the service has been cancelled.
     * Downloads should be cancelled ASAP
     */
    private volatile boolean cancelled;
    /**
     * Identify the download in progress, so a CANCEL intent can be matched against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    volatile DownloadProgress progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads and saves the specified uri to the local file system.
     *
     * @param uri                    The resource uri to fetch
     * @param toPath                 The filesystem path to save to. This can be an absolute file name
     *                               or a directory. If a directory, then the filename will be obtained
     *                               from the uri.
     * @param acceptHeader           Optional: If specified, an Accept header will be added to the
     *                               request with a value equal to this string.
     * @param unacceptableMimeTypes  Optional: Passed on to the download
     * @param overwrite              If file exists, overwrite it. Otherwise the existing file is returned.
     * @param originalIntent         Optional: Originating intent, which will be appended to and re-broadcast
     *                               for reporting purposes
     * @return Returns a File object representing the downloaded resource, or null if an error occurred
     * or aborted.
     */
    private File downloadToFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                boolean overwrite, Intent originalIntent) {

        if (uri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the uri; a non-directory path is used
        // as given, whether or not it exists yet.
        if (toFile.isDirectory()) {
            // Determine output filename from uri
            String guessedFileName = URLUtil.guessFileName(uri, null, null);
            if (guessedFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, guessedFileName);
        }

        // Without overwrite, an existing file counts as a finished download and no request or
        // broadcast is made.
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            // Acquire lock
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally fully drops the lock
                // even if acquire was called more than once.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Begin download
            String path = toFile.getAbsolutePath();
            Intent broadcastIntent; // Used to broadcast result

            // Send pre-download broadcast message
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                broadcastIntent.putExtras(originalIntent.getExtras());
            broadcastIntent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI", uri);
            broadcastIntent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TO_PATH", path);
            // The DOWNLOADING broadcast goes out before any bytes move, so receivers see it ahead
            // of any PROGRESS or result broadcast.
            broadcastManager.sendBroadcast(broadcastIntent);

            // Create progress listener that will broadcast progress of download
            progressListener = new DownloadProgress(uri, new Intent(originalIntent));

            Downloads.download(uri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(uri, e.getMessage(), originalIntent);
        } finally {
            // Runs on success, failure and cancellation alike; the isHeld check covers the case
            // where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        // Reached only after an IOException, once the ERROR broadcast has gone out.
        return null;
    }

    /**
     * Broadcasts that the download was cancelled.
     *
     * @param uri              The uri that was cancelled
     * @param originalIntent   Optional: Originating intent, which will be appended to and re-broadcast
     *                         for reporting purposes
     */
    private void sendCancelled(String uri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras(Intent) takes a cancel intent that carries no extras at all.
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts that a fatal error occurred.
     *
     * @param uri              The uri that had the problem
     * @param error            Localized error message
     * @param originalIntent   Optional: Originating intent, which will be appended to and re-broadcast
     *                         for reporting purposes
     */
    private void sendError(String uri, String error, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so that a transfer still running stops at its next progress callback,
        // and the outcome is then reported as cancelled rather than as a success.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops by start id.
        if ("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Get intent parameters
        fromUri = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.alvilia.djminangremixfullbassviraloffline.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite is on unless the caller turns it off.
        boolean overwriteExisting = intent.getBooleanExtra("com.alvilia.djminangremixfullbassviraloffline.extra.OVERWRITE", true);

        // Missing parameters are reported as an ERROR broadcast, not thrown, so the sender still
        // gets a result.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadToFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);
        // Cancellation takes priority: even a file that finished downloading is reported as
        // CANCELLED once the flag is set. A null result without cancellation means sendError
        // already ran, so nothing more is sent.
        if (cancelled)
            sendCancelled(fromUri, intent);
        else if (downloadedFile != null) {
            // Broadcast success event
            String toPathCompleted = downloadedFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TO_PATH", toPathCompleted);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TIMESTAMP", 0);
                // A zero timestamp on either side always matches. Otherwise only a cancel at least
                // as new as the running download applies, e.g. cancel 1000 vs running 900 cancels,
                // 800 vs 900 does not.
                boolean cancelThisDownload = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                // A null FROM_URI cancels whatever is running. An empty one never matches
                // anything.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelThisDownload)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent is queued as usual for onHandleIntent, which skips the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts download progress to main thread
     */
    final class DownloadProgress implements Downloads.ProgressCallback {
        /**
         * Used for progress reporting
         */
        private long totalBytes;
        private Intent originalIntent;
        private String fromUri;
        volatile boolean cancelled;

        DownloadProgress(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Buffer size: 5% of the file size, but at least 2 MB
        @Override
        public final int getBufferSize() {
            // For example, 100 MB total gives 5 MB, while 10 MB total gives 0.5 MB, so the 2 MB
            // floor applies. Before setTotalBytes is called, totalBytes is 0 and the floor is
            // used.
            return Math.max(1024 * 1024 * 2, (int) (0.05 * totalBytes));
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (cancelled)
                return true;
            Intent intent = new Intent();
            intent.setAction("com.alvilia.djminangremixfullbassviraloffline.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.FROM_URI", fromUri);
            intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.PROGRESS_BYTES", progressBytes);
            intent.putExtra("com.alvilia.djminangremixfullbassviraloffline.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(intent);
            // Returning true tells the download to stop; the flag is read again in case it was set
            // while the broadcast was being built.
            return cancelled;
        }
    }
}
