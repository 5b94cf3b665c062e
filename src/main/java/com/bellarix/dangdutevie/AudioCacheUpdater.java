package com.bellarix.dangdutevie;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the one AudioCacheService has in use. The map registered for that file is updated if
 * there is one, else the file is read (or a new map begun); the map is then written back. SAVED
 * carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT; ERROR carries KEY and PATH. It is started as a
 * foreground service and stays in the foreground until its last request is done.
 */
public class AudioCacheUpdater extends IntentService {

    static final String
        BROADCAST_SAVED = "com.example.dangdutevie.AudioCacheUpdater.broadcast.SAVED",
        BROADCAST_ERROR = "com.example.dangdutevie.AudioCacheUpdater.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification channel is the one AudioCacheService creates.
        startForeground(R.id.audio_cache_updater_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String file = request.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = request.getStringExtra(AudioCacheService.EXTRA_PATH);

        Intent broadcast = new Intent(BROADCAST_ERROR);
        try {
            File target = getFileStreamPath(file);
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                map = target.exists() ? AudioCacheMap.read(target) : new AudioCacheMap(null);
            }
            map.setFilePath(key, path);
            map.setRetained(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(target);

            broadcast = new Intent(BROADCAST_SAVED);
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                (PendingIntent) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // the ERROR broadcast made above goes out
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        broadcast.putExtra(AudioCacheService.EXTRA_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }
}
