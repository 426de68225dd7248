/*
 * Keeps a map of audio cache entries keyed by source URI, downloads missing audio into a private
 * folder, and saves, reloads or merges that map through helper services, reporting each step as an
 * in-process broadcast. Work arrives as start intents in onStartCommand or as calls to the public
 * methods through the binder. It is handed to FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater, whose results come back as local broadcasts to four inner receivers
 * registered in onCreate. The active map is cacheMap, named by currentFileName, and startSaver
 * puts maps into the static cacheMaps registry by file name before each save. pendingUris and
 * activeDownloads track the downloads that hold the foreground notification; when the last one
 * ends, the map is saved if changed and the notification is removed.
 */
package com.raltemex.sholawathabibsyechoffline;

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
 * Clients either send intents whose action selects a command, or bind and call the public final
 * methods directly. Asynchronous outcomes reach listeners only as local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheContract {
    /**
     * Static, so it outlives any one service instance while the process lives. putCacheMap creates
     * it lazily as a ConcurrentHashMap, which rejects null keys and values; that is why a null map
     * is removed instead of stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that raised the foreground notification through queueDownload. Result
     * handlers lower it for downloads they count as tracked or in the active cache. When it falls
     * to zero or below, it is clamped to 0, the map is saved if changed, and the foreground
     * notification is removed.
     */
    private int activeDownloads;

    /**
     * Created lazily by trackDownload and set back to null whenever it empties, so every reader
     * null-checks it. Being a set, it holds each URI once, however often that URI is tracked.
     */
    private Set<String> pendingUris;//URI dari file yang masih/sedang akan didownload 

    /**
     * Assigned in onCreate. Every broadcast this service sends or receives goes through it, so
     * none of them leave the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null until onCreate registers it and becomes null again after
     * onDestroy unregisters it, so the null checks in both methods keep registration and
     * unregistration paired.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to each map that becomes active. A successful delete becomes a DELETED broadcast with
     * key and path; a failed one becomes an ERROR broadcast whose message names the path that
     * could not be removed.
     */
    private AudioCacheMap.CacheDeleteCallback mapListener = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleteFinished(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the instance is constructed, before onCreate runs; onCreate keeps it unless it is
     * null or AudioCacheMap.EMPTY. onDestroy sets it to null, after which every accessor below
     * falls back to its default value.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);

    /**
     * Name of the cache file the active map belongs to. SAVE_CACHE or LOAD_CACHE without a
     * FILENAME extra falls back to it. While it is empty, such requests do nothing, because
     * startSaver and startLoader ignore empty names.
     */
    String currentFileName = "";
    /**
     * startSaver refuses a second save of the same name while it is set. AudioCacheSaverReceiver
     * accepts a result only when the result's name matches it, and then clears it.
     */
    private String savingFileName;/*File yang sekarang disimpan*/
    /**
     * startLoader ignores a request for the same name while it is set. It is cleared by a plain
     * LOADED that activates the map, and by CANCELLED, FILE_NOT_FOUND or ERROR results that match
     * it.
     */
    private String loadingFileName;/*File yang sekarang sedang dimuat*/
    /**
     * Each saver result with a matching name starts this load through startLoader and then clears
     * it. startLoader also clears it when it starts that same name directly.
     */
    private String pendingFileName = "";/*File cache file yang nanti bakal dimuat*/

    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private AudioCacheStatusListener statusListener;
    /**
     * Installed as the status listener of whichever map is active. Stamping changeTimestamp first
     * makes hasUnsavedChanges true after any status change, so a later saveIfChanged or
     * ONLY_IF_CHANGED save writes the map. The broadcast carries the status as its enum name and
     * the URI under the FILE extra.
     */
    private AudioCacheStatusListener cacheItemListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheItemStatus status) {
            changeTimestamp = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.appmaker.sholawathabibsyechoffline.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.appmaker.sholawathabibsyechoffline.extra.STATUS", status.name());
            i.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FILE", uri);
            broadcastManager.sendBroadcast(i);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Millisecond clock values. Changes count as unsaved only while changeTimestamp is newer than
     * saveTimestamp. A save counts from saveStartTimestamp, when it was started, so changes made
     * while it runs stay unsaved.
     */
    private long changeTimestamp, saveTimestamp, saveStartTimestamp;

    /**
     * Runs once per service instance, before any command. Helper statics come first, then the
     * notification channel, then the active map and its listener; the four receivers are
     * registered last, once the map they update exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // These statics of helper classes keep the application context and the folder <files
        // dir>/audio for the rest of the process, not only for this instance.
        NetworkChecker.context = getApplicationContext();
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio").getAbsolutePath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26). The id "audio_cache" must
        // equal the one getNotificationBuilder uses. The channel is low importance, has no lights,
        // vibration or badge, and is hidden on the lock screen.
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
        // The instance initializer already built a map, so this only replaces a null or the shared
        // AudioCacheMap.EMPTY sentinel with a fresh map carrying the delete callback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
        }
        // Without this listener, status changes would neither be broadcast nor stamp
        // changeTimestamp.
        cacheMap.statusListener = cacheItemListener;
        if (downloaderReceiver == null) {
            // Filter for FileDownloader results (downloaded, downloading, progress, cancelled and
            // error), all handled by FileDownloaderReceiver.
            IntentFilter i = new IntentFilter("com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.DOWNLOADED");
            i.addAction("com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.DOWNLOADING");
            i.addAction("com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.PROGRESS");
            i.addAction("com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.CANCELLED");
            i.addAction("com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver,
                        i);
            }
        }
        if (saverReceiver == null) {
            IntentFilter i = new IntentFilter("com.appmaker.sholawathabibsyechoffline.AudioCacheSaver.broadcast.SAVED");
            i.addAction("com.appmaker.sholawathabibsyechoffline.AudioCacheSaver.broadcast.CANCELLED");
            i.addAction("com.appmaker.sholawathabibsyechoffline.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver,
                        i);
                // Reset together with registration so a stale name cannot block the first save;
                // the loader section below does the same for loadingFileName.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.appmaker.sholawathabibsyechoffline.AudioCacheLoader.broadcast.LOADED");
            i.addAction("com.appmaker.sholawathabibsyechoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            i.addAction("com.appmaker.sholawathabibsyechoffline.AudioCacheLoader.broadcast.CANCELLED");
            i.addAction("com.appmaker.sholawathabibsyechoffline.AudioCacheLoader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver,
                        i);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Updater results arrive for downloads that FileDownloaderReceiver hands to
            // AudioCacheUpdater, namely those queued while another cache file was current.
            IntentFilter i = new IntentFilter("com.appmaker.sholawathabibsyechoffline.AudioCacheUpdater.broadcast.SAVED");
            i.addAction("com.appmaker.sholawathabibsyechoffline.AudioCacheUpdater.broadcast.CANCELLED");
            i.addAction("com.appmaker.sholawathabibsyechoffline.AudioCacheUpdater.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        i);
            }
        }
    }

    /**
     * Dispatches on the intent's action, which must be non-null because it is dereferenced at
     * once. START_NOT_STICKY means the system does not recreate the service just to redeliver
     * these commands after killing it. START, SET_ITEM and unknown actions do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.appmaker.sholawathabibsyechoffline.AudioCache.action.START")) {
            //Aksi yang dilakukan waktu service dijalankan. Idealnya dari fungsi onCreate()

        } else if (action.equals("com.appmaker.sholawathabibsyechoffline.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to currentFileName. If both are empty, the
            // name stays empty or null and saveCache does nothing.
            String fileName = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED true, the save runs only when changeTimestamp is newer than
            // saveTimestamp; when it is false or absent, the map is saved regardless.
            boolean saveChangedOnly = intent.getBooleanExtra("com.appmaker.sholawathabibsyechoffline.extra.ONLY_IF_CHANGED", false);
            if (!saveChangedOnly || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.appmaker.sholawathabibsyechoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // No change check applies here; startLoader skips a name that is already loading.
            startLoader(fileName);
        } else if (action.equals("com.appmaker.sholawathabibsyechoffline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.appmaker.sholawathabibsyechoffline.AudioCache.action.DOWNLOAD")) {
            // FROM_URI selects the entry, and OVERWRITE skips the already-cached check in
            // queueDownload. AUTOPLAY_INTENT is a PendingIntent the receivers send after a
            // successful download when AUTOPLAY is true. queueDownload's result is dropped, so
            // senders learn the outcome only from broadcasts.
            String fromUri = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.appmaker.sholawathabibsyechoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.appmaker.sholawathabibsyechoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.appmaker.sholawathabibsyechoffline.extra.AUTOPLAY_INTENT");
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.appmaker.sholawathabibsyechoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FROM_URI");
            // Deletion reports back through DELETED or ERROR broadcasts; a URI not flagged as
            // cached is ignored.
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each queued download increments the count and re-posts the same notification id, so several
     * downloads share one foreground notification instead of stacking several.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Simpan cache hanya jika ada perubahan yang belum disimpan ke file
     */
    private void saveIfChanged() {
        // Called when the last tracked download ends and from onDestroy. It saves the active map
        // under currentFileName only when changeTimestamp is newer than saveTimestamp.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Simpan cache ke disk
     *
     * @param fileName Nama file
     */
    final void saveCache(String fileName) {
        // Saves the active map under any given name, with no change check; used for SAVE_CACHE.
        startSaver(fileName, cacheMap);
    }

    /**
     * Jalankan AudioCacheSaver untuk menyimpan map ke disk
     *
     * @param fileName Map mana yang akan disimpan
     * @param map      Map yang UDAH DILOAD
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        // Three guards apply: a non-empty name, a map, and no save of the same name already in
        // flight. A repeat request for that name while its save runs is dropped, not queued.
        // Starting a different name replaces savingFileName, so results of the earlier save no
        // longer match in AudioCacheSaverReceiver and are ignored.
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent saver = new Intent(this, AudioCacheSaver.class);
                    // Only the name travels in the intent, so the map is first registered under
                    // that name in cacheMaps, replacing any map already there.
                    putCacheMap(fileName, map);
                    saver.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    // Recorded before the saver starts. Example: a change is stamped at 1000, the
                    // save starts at 1200, another change comes at 1300, and SAVED arrives at
                    // 1500. saveTimestamp becomes 1200, which is below 1300, so hasUnsavedChanges
                    // still reports the later change.
                    saveStartTimestamp = System.currentTimeMillis();
                    // On Android 8.0 and later this starts the saver as a foreground service,
                    // which must then call startForeground within a few seconds; on older versions
                    // it is a plain startService.
                    ContextCompat.startForegroundService(this, saver);
                }
            }
        }
    }

    /**
     * Jalankan AudioCacheLoader untuk memuat map dari disk
     *
     * @param fileName Map mana yang akan dimuat
     */
    final void startLoader(String fileName) {
        // Empty names and the name already loading are ignored. The name stays in loadingFileName
        // until a matching loader result clears it.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loader);

                // Clearing the pending name here stops the saver receivers from starting the same
                // load again once the current save ends.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * An empty name is ignored. A null map removes the entry, so passing null unregisters a cache
     * file.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or for a name with no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Tukar ke cache map fileName
     *
     * @param fileName Nama file
     * @param load     Gabungkan cache aktif ke map tujuan
     */
    final void switchCache(String fileName, boolean load) {
        // If no map is registered under fileName, a fresh empty map becomes active at once, is
        // registered, and the loader is started for that name; the previous active map is not
        // merged in that case. Otherwise the registered map takes over the listeners, optionally
        // absorbs the active map through mergeFrom, and becomes active. In both cases fileName
        // becomes currentFileName, which AudioCacheLoaderReceiver later compares with a plain
        // load's name.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapListener);
            cacheMap.statusListener = cacheItemListener;
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // The listeners move to the map about to become active, so delete results and status
            // changes are reported for that map.
            map.deleteCallback = mapListener;
            map.statusListener = cacheItemListener;
            // Merging is skipped when the registered map is already the active instance.
            if (load && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /*Apakah sudah ada perubahan sejak disimpan?*/
    private boolean hasUnsavedChanges() {
        // The comparison is strict, so equal stamps count as saved. All three stamps start at 0,
        // so a fresh instance reports no changes until a status change or a load stamps
        // changeTimestamp.
        return changeTimestamp > saveTimestamp;
    }

    /**
     * Creates the set lazily; adding a URI already present changes nothing.
     */
    private void trackDownload(String fromUri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(fromUri);
    }

    /**
     * Returns false for a null URI or when nothing is tracked.
     */
    final boolean isTrackedDownload(String fromUri) {
        if (pendingUris != null) {
            if (fromUri != null && pendingUris.contains(fromUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mulai download file kalau belum didownload ke folder cache.
     *
     * @param fromUri Alamat file yang didownload
     * @return Benar jika file sudah ada di folder cache atau mulai didownload,
     * salah jika download tidak bisa dimulai
     */
    public final boolean requestDownload(String fromUri) {
        // Shorthand for queueDownload with no overwrite, no autoplay and no autoplay intent; the
        // result is queueDownload's.
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so whatever was last set on it, such as content text or progress,
     * carries into the next build. queueDownload resets the text to empty before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(
                                    getString(R.string.status_downloading)
                            )
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true without new work when the URI is already tracked or its cached file still
     * exists, and true after starting a download. Returns false when there is no active map, the
     * URI is null or empty, or NetworkChecker reports no network. A successful start raises
     * activeDownloads, marks the entry QUEUED, assigns its file name and tracks the URI.
     */
    public final boolean queueDownload(String fromUri, boolean overwrite,
                                       boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URI already in flight stops here, so it neither starts another
        // download nor raises activeDownloads again.
        if (isTrackedDownload(fromUri)) {
            return true;
        }

        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0) {

            if (!overwrite) {
                // The cached flag alone is not trusted: if the file at the recorded path is gone,
                // the code falls through and downloads it again. When the file exists, the entry
                // is set to READY and ALREADY_IN_CACHE carries the path.
                if (cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }
            }

            if (NetworkChecker.isAvailable()) {
                // Only a download that starts holds the notification, since only its result lowers
                // the counter again.
                Notification n =
                        getNotificationBuilder()
                                .setContentText("")
                                .build();
                showForegroundNotification(n);
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                // mkdirs creates the cache folder and any missing parents, and does nothing when
                // the folder exists; its result is not checked.
                File cacheDir = new File(cacheMap.getCacheDirectory());
                cacheDir.mkdirs();
                // The file name is stored on the entry before the intent is built, so getPath
                // below yields the target path for TO_PATH.
                String fileName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FROM_URI", fromUri);
                download.putExtra("com.appmaker.sholawathabibsyechoffline.extra.TO_PATH", cacheMap.getPath(fromUri));
                download.putExtra("com.appmaker.sholawathabibsyechoffline.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.appmaker.sholawathabibsyechoffline.extra.AUTOPLAY", autoplay);
                // Records which cache file was current at queue time. FileDownloaderReceiver
                // compares it with currentFileName to decide whether the active map owns the
                // result or AudioCacheUpdater must update another file.
                download.putExtra("com.appmaker.sholawathabibsyechoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                download.putExtra("com.appmaker.sholawathabibsyechoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("com.appmaker.sholawathabibsyechoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                download.putExtra(
                        "com.appmaker.sholawathabibsyechoffline.extra.OVERWRITE",
                        false);
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                download.putStringArrayListExtra("com.appmaker.sholawathabibsyechoffline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimes);
                // Started as a plain service; its results come back as FileDownloader broadcasts
                // to FileDownloaderReceiver.
                startService(download);
                // From here on, repeat requests for this URI return early through
                // isTrackedDownload.
                trackDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the cached file of fromUri, a cache key. Returns true whenever the entry is
     * flagged cached, even if its path is empty and nothing is deleted. A missing file only clears
     * the flag, synchronously.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {

                    if (new File(path).exists()) {
                        // The delete runs as an asynchronous FileDeleteTask. Only on success is
                        // the entry unflagged and set to READY, and through cacheItemListener that
                        // also stamps the change for the next save. On failure the flag stays set
                        // and an ERROR broadcast names the path.
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onFinished(boolean success) {
                                        if (success) {
                                            cacheMap.setCached(fromUri, false);
                                            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {

                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        task.execute(path);
                    } else {
                        // With no file to delete, the flag is cleared and the status reset at
                        // once, and no DELETED broadcast is sent.
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    }

                }
                return true;
            }
        }
        return false;
    }

    /**
     * These accessors delegate to the active map and fall back to an empty string, false or
     * CacheItem.empty() when cacheMap is null, as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isItemLoaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isItemCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * The setters do nothing at all when there is no active map.
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, flag);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemProgressStatus(String fromUri,
                                            int progress, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }


    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final String getItemFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }

    /**
     * Unregisters the receivers first, then saves if changed, then detaches the listeners and
     * drops the active map. savingFileName is cleared before saveIfChanged, so a save left in
     * flight cannot block this last one. startSaver registers the map in the static cacheMaps,
     * where it stays reachable after cacheMap is nulled here. Because the saver receiver is
     * already unregistered, this save's result does not move saveTimestamp.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(
                    downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(
                    saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(
                    loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // Detached so a map still held in cacheMaps no longer calls back into this destroyed
            // instance.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when new clients bind after all earlier
     * clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast helpers below follow one pattern: an AudioCache action, CATEGORY_DEFAULT, and
     * the URI or file name, plus a path where there is one, as extras. DOWNLOADED is also sent for
     * downloads finished through AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.appmaker.sholawathabibsyechoffline.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FROM_URI", fromUri);
        i.putExtra("com.appmaker.sholawathabibsyechoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.appmaker.sholawathabibsyechoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FROM_URI", fromUri);
        i.putExtra("com.appmaker.sholawathabibsyechoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after a plain load activates the map, or after a merge load.
     */
    final void broadcastLoaded(String fileName) {
        Intent b = new Intent();
        b.setAction("com.appmaker.sholawathabibsyechoffline.AudioCache.broadcast.LOADED");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(b);
    }

    final void broadcastCancelled(String fileName) {
        Intent b = new Intent();
        b.setAction("com.appmaker.sholawathabibsyechoffline.AudioCache.broadcast.CANCELLED");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(b);
    }

    final void broadcastDeleted(String key, String path) {
        Intent b = new Intent();
        b.setAction("com.appmaker.sholawathabibsyechoffline.AudioCache.broadcast.DELETED");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FROM_URI", key);
        b.putExtra("com.appmaker.sholawathabibsyechoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(b);
    }

    /**
     * Sends a generic error: FILE is empty and no ERROR_MESSAGE is set, so listeners cannot tell
     * which file failed. broadcastErrorMessage below fills in both.
     */
    final void broadcastError() {
        Intent b = new Intent();
        b.setAction("com.appmaker.sholawathabibsyechoffline.AudioCache.broadcast.ERROR");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(b);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent b = new Intent();
        b.setAction("com.appmaker.sholawathabibsyechoffline.AudioCache.broadcast.ERROR");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.appmaker.sholawathabibsyechoffline.extra.ERROR_MESSAGE", message);
        b.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FILE", fileName);
        broadcastManager.sendBroadcast(b);
    }

    /**
     * Records "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences. Empty names are skipped, and apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    String key = "notfound_" + fileName;
                    ed.putBoolean(key, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Each event first works out inActiveCache, which is true when the download was queued under
     * the cache file that is still current. Events for other files still touch the active map if
     * it holds an item for the URI, and a finished one is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String key = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.AUDIO_CACHE_FILENAME");
            boolean inActiveCache = (key != null && key.equals(currentFileName));

            if ("com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A DOWNLOADING event for another file, whose URI the active map does not
                    // hold, is dropped entirely.
                    if (!inActiveCache) {
                        if (!cacheMap.hasItem(fromUri)) {
                            return;
                        }
                    }
                    String toPath = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Tracks the URI again so later events and requests see it as in flight; if
                    // queueDownload already tracked it, the set does not change.
                    trackDownload(fromUri);
                    Intent b = new Intent();
                    b.setAction("com.appmaker.sholawathabibsyechoffline.AudioCache.broadcast.DOWNLOADING");
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FROM_URI", fromUri);
                    b.putExtra("com.appmaker.sholawathabibsyechoffline.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(b);
                }
            } else if ("com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FROM_URI");
                String toPath;
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the entry cached and DOWNLOADED, sends the autoplay PendingIntent when
                    // AUTOPLAY is true, untracks the URI, broadcasts DOWNLOADED and releases its
                    // share of activeDownloads.
                    if (inActiveCache || cacheMap.hasItem(fromUri)) {
                        toPath = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);

                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.appmaker.sholawathabibsyechoffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.appmaker.sholawathabibsyechoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // send throws CanceledException when the PendingIntent has
                                    // been cancelled; the exception is ignored and handling goes
                                    // on.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }

                        // Computed before the URI is removed below, because isTrackedDownload
                        // would be false afterwards and the count would not drop for this
                        // download.
                        boolean counted = inActiveCache || isTrackedDownload(fromUri);
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        // Example: two queued downloads give activeDownloads 2. The first result
                        // lowers it to 1 and keeps the notification. The second lowers it to 0,
                        // which saves the map if changed and calls stopForeground(true), removing
                        // the notification.
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the block above already handled the URI through an item
                    // in the active map. By then the URI is untracked, so the updater's later
                    // SAVED result only broadcasts DOWNLOADED again, without lowering
                    // activeDownloads a second time.
                    if (!inActiveCache) {
                        // Cache lain (bukan yang aktif) diperbarui lewat AudioCacheUpdater
                        toPath = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.TO_PATH");
                        if (key != null && key.length() > 0 && fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent i = new Intent("com.appmaker.sholawathabibsyechoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first, so the three explicit
                                // extras below overwrite any extras with the same keys.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.appmaker.sholawathabibsyechoffline.extra.AUDIO_CACHE_FILENAME", key);
                            i.putExtra("com.appmaker.sholawathabibsyechoffline.extra.KEY", fromUri);
                            i.putExtra("com.appmaker.sholawathabibsyechoffline.extra.PATH", toPath);
                            // Like the saver, the updater is started as a foreground service on
                            // Android 8.0 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (inActiveCache || cacheMap.hasItem(fromUri)) {
                        // Missing byte counts default to 0; with both at 0, setProgress(0, 0,
                        // false) shows no progress bar.
                        long progressBytes = intent.getLongExtra("com.appmaker.sholawathabibsyechoffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.appmaker.sholawathabibsyechoffline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.TO_PATH");
                        // The text is the part of TO_PATH after the last '/', or after the last
                        // '\' when there is no '/', or else the whole path. For example,
                        // "/files/audio/a1.mp3" gives "a1.mp3". A null path leaves the text empty.
                        String downloadingFileName = "";
                        if (toPath != null) {
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                downloadingFileName = toPath.substring(lastSlash + 1);
                            } else {
                                downloadingFileName = toPath;
                            }
                        }
                        // The (int) casts keep only the low 32 bits of each byte count.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(downloadingFileName)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place; with several downloads running, the latest
                        // progress event decides what it shows.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The entry becomes CANCELLED only when the download belongs to the active
                    // cache file or the active map holds the URI.
                    if (inActiveCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    }
                    // Released even when the active map lacks the URI, as for a download queued
                    // under another cache file.
                    if (inActiveCache || isTrackedDownload(fromUri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.appmaker.sholawathabibsyechoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // An error with a message is reported through broadcastErrorMessage, keyed by
                    // the URI; without a message a generic ERROR is sent. The count is released by
                    // the same rule as for a cancel.
                    if (inActiveCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    if (inActiveCache || isTrackedDownload(fromUri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A result counts only when its name matches savingFileName, so results of superseded saves
     * are ignored. All three outcomes clear savingFileName and start any pending load. Only SAVED
     * moves saveTimestamp, so after CANCELLED or ERROR the map still counts as changed and a later
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.appmaker.sholawathabibsyechoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    saveTimestamp = saveStartTimestamp;
                    Intent b = new Intent();
                    b.setAction("com.appmaker.sholawathabibsyechoffline.AudioCache.broadcast.SAVED");
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(b);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoader clears pendingFileName only when it actually starts that
                        // name. Clearing it here as well drops the pending request even when the
                        // loader skipped it because the name was already loading.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.appmaker.sholawathabibsyechoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.appmaker.sholawathabibsyechoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A plain load activates the loaded map only when its name is still
     * currentFileName. A MERGE_AND_DELETE load of another file folds the active map into that
     * file's registered map, makes it the active map under currentFileName, deletes the other file
     * and marks it not found. Failures of merge loads are recorded as not found or ignored, and
     * never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.appmaker.sholawathabibsyechoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean loaded = false;
                    if (intent.getBooleanExtra("com.appmaker.sholawathabibsyechoffline.extra.MERGE_AND_DELETE", false)) {
                        if (fileName != null && fileName.length() > 0) {
                            if (!fileName.equals(currentFileName)) {
                                // If no map is registered for that name, nothing happens: loaded
                                // stays false and no broadcast is sent.
                                AudioCacheMap map = getCacheMap(fileName);
                                if (map != null) {
                                    map.deleteCallback = mapListener;
                                    map.statusListener = cacheItemListener;
                                    if (map != cacheMap) {
                                        if (cacheMap != null) {
                                            map.mergeFrom(cacheMap);
                                        }
                                    }
                                    // Registering it again under currentFileName makes the next
                                    // save of the current file write the merged map.
                                    cacheMap = map;

                                    /*Update map untuk currentFileName*/
                                    putCacheMap(currentFileName, cacheMap);

                                    /*Hapus file*/
                                    File file = getFileStreamPath(fileName);
                                    String path = file.getAbsolutePath();
                                    // The file of that name in the app's private files folder, as
                                    // resolved by getFileStreamPath, is deleted asynchronously if
                                    // present; the completion callback does nothing.
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(
                                                new FileDeleteTask.FileDeleteCallback() {
                                                    @Override
                                                    public void onFinished(boolean success) {

                                                    }
                                                }
                                        );
                                        task.execute(path);
                                    }

                                    // The name is marked not found and dropped from cacheMaps even
                                    // when there was no file to delete.
                                    markNotFound(AudioCacheService.this, fileName);
                                    /*Hapus map dari cacheMaps kalau perlu*/
                                    if (fileName != null && fileName.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(fileName);
                                        }
                                    }

                                    // Stamped so the merged map counts as unsaved and the next
                                    // saveIfChanged writes it under currentFileName.
                                    changeTimestamp = System.currentTimeMillis();
                                    broadcastLoaded(fileName);
                                    return;
                                }
                            }
                        }
                    } else {
                        // Aktifkan cache HANYA jika fileName sama dengan currentFileName
                        if (fileName.equals(currentFileName)) {
                            // Here fileName equals currentFileName, so switchCache merges the
                            // active map into the registered one when they differ. If nothing is
                            // registered, switchCache creates an empty map, and its startLoader
                            // call is skipped because loadingFileName still holds this name until
                            // it is cleared below.
                            switchCache(fileName, true);

                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            loaded = true;
                            // Stamped so the merged result counts as unsaved.
                            changeTimestamp = System.currentTimeMillis();
                        }
                    }
                    // A plain load for a name that is no longer current leaves loaded false, so no
                    // broadcast is sent and loadingFileName keeps that name.
                    if (loaded) {
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.appmaker.sholawathabibsyechoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.appmaker.sholawathabibsyechoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME");
                // For a merge load, the missing name is only recorded in preferences. For a plain
                // load matching loadingFileName, a generic error is broadcast and the name
                // cleared.
                if (intent.getBooleanExtra("com.appmaker.sholawathabibsyechoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.appmaker.sholawathabibsyechoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.FILENAME");
                // Errors from merge loads are ignored here.
                if (!intent.getBooleanExtra("com.appmaker.sholawathabibsyechoffline.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * queued under another cache file. A URI is still tracked here only when the active map had no
     * item for it, and only then is its share of activeDownloads released here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.appmaker.sholawathabibsyechoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.PATH");
                    // Autoplay is read from this result's own extras, because downloads the active
                    // map did not hold skip the autoplay step in FileDownloaderReceiver.
                    if (intent.getBooleanExtra("com.appmaker.sholawathabibsyechoffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.appmaker.sholawathabibsyechoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    if (isTrackedDownload(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the URI was tracked; only a
                        // tracked URI also lowers the count.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.appmaker.sholawathabibsyechoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results send no broadcast of their own; they only release a
                // tracked URI and its share of the count.
                String key = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isTrackedDownload(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.appmaker.sholawathabibsyechoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.appmaker.sholawathabibsyechoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isTrackedDownload(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fixed at 1024 and passed as the first constructor argument of every AudioCacheMap this
     * service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }
}
