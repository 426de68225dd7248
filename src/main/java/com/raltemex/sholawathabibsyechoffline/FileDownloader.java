/*
 * Downloads one URI at a time to a file on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent checks the start extras, then downloadFile resolves the
 * target file, holds a Wi-Fi lock and runs DownloadManager.download with a ProgressListener, which
 * broadcasts progress and returns the cancel flag. Cancel requests are handled in onStartCommand
 * on the main thread, which sets the volatile cancelled flag on the service and on the current
 * listener while the worker thread runs. Every broadcast copies the extras of the request that
 * caused it, so receivers can match it to their request.
 */
package com.raltemex.sholawathabibsyechoffline;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Replaced by a new listener for each download; cancel and onDestroy set its flag so the
     * running transfer sees the cancel.
     */
    ProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Written by the worker thread for each download and read on the main thread by onStartCommand
     * to match cancel requests, hence volatile.
     */
    private volatile String sourceUri;
    private volatile boolean cancelled;
    private volatile long lastTimestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Makes a running download see a cancel at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, before the intent is queued, so a cancel takes effect while the worker
        // thread is still busy with a download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel older than the current download is ignored, e.g. download stamped
                    // 1000 and cancel stamped 900; a zero stamp on either side always passes.
                    boolean timestampOk = timestamp == 0 || lastTimestamp == 0 || timestamp >= lastTimestamp;
                    // A null URI cancels whatever is running; an empty URI never matches; any
                    // other URI must equal the current source. The broadcast reports the current
                    // source, which is null if nothing has started yet.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri) && timestampOk)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(this.sourceUri, intent);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     **/
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so that the service stops
        // once the queue is empty.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel stops only the running download, so each download starts uncancelled.
        cancelled = false;
        // Kept in the field, not only locally, so onStartCommand can compare cancel requests
        // against it.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing target file is overwritten.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(
                sourceUri,
                toPath,
                acceptHeader,
                unacceptableMimeTypes,
                overwrite,
                intent);
        // Checked before the result, so a cancelled download reports CANCELLED and never
        // DOWNLOADED, even if a file was returned.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        // Null means downloadFile has already sent an error broadcast, so nothing more is sent.
        if (file == null) {
            return;
        }

        String toFilePath = file.getAbsolutePath();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_FILE_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toFilePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Resolves the target file, then downloads into it while holding a Wi-Fi lock. Returns the
     * file on success or when it is kept without downloading, and returns null after an
     * IOException. Other exceptions, such as the IllegalArgumentException below, reach the caller.
     */
    private File downloadFile(
            String sourceUri,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent intent) {
        if (sourceUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        if (file.isDirectory()) {
            // A directory target gets a name guessed from the URI, e.g. a URI ending in song.mp3
            // into a directory gives a file named song.mp3 inside it.
            String fileName = URLUtil.guessFileName(sourceUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(file, fileName);
            }
        }
        // An existing file that may not be overwritten counts as done: no DOWNLOADING broadcast
        // and no network access.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toFilePath = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_FILE_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toFilePath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            progressListener = new ProgressListener(sourceUri, new Intent(intent));
            // Blocks the worker thread until the transfer ends; progress and cancel checks come
            // through progressListener.
            DownloadManager.download(sourceUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes the error text that receivers get.
            broadcastError(sourceUri, e.getMessage(), intent);
        } finally {
            // Runs on every path, including exceptions, so the lock is never left held after the
            // download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    final class ProgressListener implements DownloadManager.ProgressCallback {
        private String sourceUri;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        ProgressListener(String sourceUri, Intent intent) {
            this.sourceUri = sourceUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total, but never below 2 MiB: 100,000,000 bytes gives 5,000,000, while 10
            // MB or an unset total of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // A cancel that came before this listener was created is only in the service's flag.
            cancelled |= FileDownloader.this.cancelled;
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_FILE_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }
    }

    private void broadcastCancelled(String sourceUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_FILE_DOWNLOAD_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when present, so a request without extras still yields a
        // broadcast with the URI.
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String sourceUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_FILE_DOWNLOAD_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent to the service as an intent action; it is acted on in onStartCommand and skipped in
     * onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.appmaker.sholawathabibsyechoffline.FileDownloader.action.CANCEL";

    /**
     * Action names of the local broadcasts, sent through LocalBroadcastManager and so delivered
     * only inside this app.
     */
    public static final String BROADCAST_FILE_DOWNLOADING = "com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_FILE_DOWNLOADED = "com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_FILE_PROGRESS = "com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_FILE_DOWNLOAD_CANCELLED = "com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_FILE_DOWNLOAD_ERROR = "com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.ERROR";

    /**
     * Extra keys used both in requests to the service and in the broadcasts it sends.
     */
    public static final String EXTRA_FROM_URI = "com.appmaker.sholawathabibsyechoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.appmaker.sholawathabibsyechoffline.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.appmaker.sholawathabibsyechoffline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.appmaker.sholawathabibsyechoffline.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.appmaker.sholawathabibsyechoffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.appmaker.sholawathabibsyechoffline.extra.TIMESTAMP";

    public static final String EXTRA_ACCEPT_HEADER = "com.appmaker.sholawathabibsyechoffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.appmaker.sholawathabibsyechoffline.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.appmaker.sholawathabibsyechoffline.extra.OVERWRITE";
}
