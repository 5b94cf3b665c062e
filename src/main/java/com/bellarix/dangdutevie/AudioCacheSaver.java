package com.bellarix.dangdutevie;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService for FILENAME to that file in the app's private
 * files, one request at a time, and broadcasts SAVED or ERROR with the FILENAME. It is started as
 * a foreground service and stays in the foreground until its last request is done.
 */
public class AudioCacheSaver extends IntentService {

    static final String
        BROADCAST_SAVED = "com.example.dangdutevie.AudioCacheSaver.broadcast.SAVED",
        BROADCAST_ERROR = "com.example.dangdutevie.AudioCacheSaver.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification channel is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_saver_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String file = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        if (map != null) {
            try {
                map.write(getFileStreamPath(file));
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                action = BROADCAST_ERROR;
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcast);
    }
}
