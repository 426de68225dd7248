package com.raltemex.sholawathabibsyechoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link IntentService} that writes the map AudioCacheService holds under FILENAME to the app's
 * private file of that name. Each request is answered with SAVED, CANCELLED or ERROR, carrying the
 * request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy, so a request not yet written is reported cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (cancelled) {
            broadcast(this, BROADCAST_CANCELLED, intent);
        } else if (map == null) {
            broadcast(this, BROADCAST_ERROR, intent);
        } else {
            try {
                write(this, fileName, map);
                broadcast(this, BROADCAST_SAVED, intent);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                broadcast(this, BROADCAST_ERROR, intent);
            }
        }
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        String json = map.toJson();
        try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    /**
     * Notification of the saver and the updater, on the channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * Sends a local broadcast that carries all extras of the request.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    public static final String BROADCAST_SAVED = "com.appmaker.sholawathabibsyechoffline.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.appmaker.sholawathabibsyechoffline.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.appmaker.sholawathabibsyechoffline.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.appmaker.sholawathabibsyechoffline.extra.FILENAME";
}
