package com.raltemex.sholawathabibsyechoffline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that records a finished download in a cache file other than the active
 * one: SET_DOWNLOADED marks KEY as cached at PATH in the file AUDIO_CACHE_FILENAME and saves it.
 * Each request is answered with SAVED, CANCELLED or ERROR, carrying the request's extras (KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set by onDestroy, so a request not yet written is reported cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Started with startForegroundService, so every start calls startForeground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        try {
            // The map held in memory is the newest. Without one the file is read, and without a
            // file a new map is started.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            if (cancelled) {
                AudioCacheSaver.broadcast(this, BROADCAST_CANCELLED, intent);
                return;
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            AudioCacheSaver.write(this, fileName, map);
            AudioCacheSaver.broadcast(this, BROADCAST_SAVED, intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, BROADCAST_ERROR, intent);
        }
    }

    public static final String ACTION_SET_DOWNLOADED = "com.appmaker.sholawathabibsyechoffline.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.appmaker.sholawathabibsyechoffline.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.appmaker.sholawathabibsyechoffline.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.appmaker.sholawathabibsyechoffline.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.appmaker.sholawathabibsyechoffline.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.appmaker.sholawathabibsyechoffline.extra.KEY";
    public static final String EXTRA_PATH = "com.appmaker.sholawathabibsyechoffline.extra.PATH";
}
