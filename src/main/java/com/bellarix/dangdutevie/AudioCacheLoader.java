/*
 * Turns a load request into one local broadcast: a missing file gives FILE_NOT_FOUND, a file that
 * fails to read or parse gives ERROR, and a good read becomes LOADED. The service's worker thread
 * runs these steps, and receivers learn the outcome only from the broadcast's action.
 */
package com.bellarix.dangdutevie;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files, one request at a time. A map read
 * is registered with AudioCacheService.registerMap before LOADED goes out. Every broadcast
 * (LOADED, FILE_NOT_FOUND, ERROR) carries the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String
        BROADCAST_LOADED = "com.example.dangdutevie.AudioCacheLoader.broadcast.LOADED",
        BROADCAST_FILE_NOT_FOUND = "com.example.dangdutevie.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
        BROADCAST_ERROR = "com.example.dangdutevie.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before the worker thread handles any request, so onHandleIntent always has it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String file = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        File source = getFileStreamPath(file);
        if (! source.exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                // Registration happens only after read returns, so a failed read registers
                // nothing. IllegalArgumentException covers an unknown state name rejected by
                // CacheState.valueOf in read.
                AudioCacheService.registerMap(file, AudioCacheMap.read(source));
                action = BROADCAST_LOADED;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = BROADCAST_ERROR;
            }
        }

        Intent broadcast = new Intent(action);
        // Under Android's filter matching, a receiver's filter must list this category to get the
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        // A request without the flag passes false along.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
            request.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(broadcast);
    }
}
