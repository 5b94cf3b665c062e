package com.bellarix.dangdutevie;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the map registered with AudioCacheService for FILENAME to that file in the app's private
 * files, one request at a time, and broadcasts SAVED or ERROR with the FILENAME. It is started as
 * a foreground service and stays in the foreground until its last request is done.
 */
public class AudioCacheSaver extends Service {

    static final String
        BROADCAST_SAVED = "com.example.dangdutevie.AudioCacheSaver.broadcast.SAVED",
        BROADCAST_ERROR = "com.example.dangdutevie.AudioCacheSaver.broadcast.ERROR";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Requests not finished yet; main thread only. */
    private int jobs;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The notification channel is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_saver_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());

        jobs++;
        executor.execute(() -> {
            save(intent);
            mainHandler.post(() -> {
                jobs--;
                if (jobs == 0) {
                    stopForeground(true);
                    stopSelf();
                }
            });
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void save(Intent request) {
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
