package com.bellarix.dangdutevie;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by delegating each query and setter to cacheMap; bound clients
 * reach these methods through the binder from onBind, while started callers use the ACTION_
 * intents.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Handles the replies of AudioCacheLoader. A reply carrying EXTRA_MERGE_AND_DELETE concerns a
     * file being folded into the current map through mergeCacheFile; any other reply concerns a
     * load started by startLoader and is matched against currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dangdutevie.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // A missing or empty name ends handling, so such a LOADED reply changes nothing.
                final String wantedFile = intent.getStringExtra(EXTRA_FILENAME);
                if (wantedFile != null && wantedFile.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        //
                        // fetched cache file to be merged and deleted
                        //
                        boolean deletingMergedFile = false;
                        // Merging the current file into itself is skipped, and so is a name with
                        // no registered map; in both cases deletingMergedFile stays false and
                        // nothing is broadcast.
                        if (! wantedFile.equals(currentFile)) {
                            AudioCacheMap fileToMerge = getCacheMap(wantedFile);
                            if (fileToMerge != null) {
                                // The fetched map takes this service's delete callback and status
                                // listener because it becomes cacheMap a few steps below.
                                fileToMerge.deleteCallback = deleteCallback;
                                fileToMerge.statusListener = statusListener;
                                // merge is called on the fetched map with the current map as
                                // argument, then the fetched map replaces cacheMap and is
                                // registered under currentFile, so the current name now resolves
                                // to the combined map. With no current map, or when both are the
                                // same object, no merge runs; registerMap ignores an empty
                                // currentFile.
                                if (fileToMerge != cacheMap && cacheMap != null) {
                                    fileToMerge.merge(cacheMap);
                                }
                                cacheMap = fileToMerge;
                                registerMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is removed asynchronously by
                                // FileDeleter, and DeleteCompletionListener drops the result.
                                File fileToDelete = getFileStreamPath(wantedFile);
                                final String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    new FileDeleter(new DeleteCompletionListener(AudioCacheService.this, path))
                                        .execute(new String[]{path});
                                }

                                // Marking the name as not found makes later mergeCacheFile calls
                                // for it skip the loader, and removing it from the registry stops
                                // getCacheMap from returning the combined map under the merged
                                // file's name.
                                markNotFound(AudioCacheService.this, wantedFile);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(wantedFile);
                                }
                                deletingMergedFile = true;
                            }
                        }

                        // Stamping lastChangeTime makes hasChangedSinceSave true, so the next
                        // saveCurrentIfChanged writes the combined map under the current file.
                        if (deletingMergedFile) {
                            //
                            // new cache loaded; broadcast
                            //
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(wantedFile);
                        }
                    } else {
                        //
                        // new cache file loaded; switch to it and broadcast
                        //
                        if (wantedFile.equals(currentFile)) {
                            // switchTo with mapExists true adopts the map registered for this name
                            // and, when that is another object than cacheMap, calls merge on it
                            // with the map used so far. If nothing is registered, switchTo builds
                            // a fresh map and calls startLoader, which returns early when
                            // loadingFile still holds this name, because loadingFile is cleared
                            // only further down.
                            switchTo(wantedFile, true);
                            // A load queued for this same name is now done, so the queue slot is
                            // freed.
                            if (wantedFile.equals(queuedFile)) {
                                queuedFile = "";
                            }

                            // The loaded map counts as changed from here until the next SAVED
                            // reply moves lastSaveTime past this stamp.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(wantedFile);

                            // Clearing loadingFile only after the broadcast means a later
                            // startLoader for the same name starts a new load instead of returning
                            // early.
                            loadingFile = "";
                        } else if (wantedFile.equals(loadingFile)) {
                            // A file left while it loaded is done loading too, so a later request
                            // for it starts a new load.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.example.dangdutevie.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the load in flight is reported; cancels for any other name are
                // ignored and leave loadingFile as it is.
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.example.dangdutevie.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge, the missing file is recorded through markNotFound so mergeCacheFile
                // stops asking for it; markNotFound records nothing for a null or empty name.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    //
                    // fetched cache file to be merged and deleted
                    //
                    markNotFound(AudioCacheService.this, file);
                } else {
                    //
                    // requested new cache file not found
                    //
                    if (file != null && file.equals(loadingFile)) {
                        // broadcastError sends BROADCAST_ERROR with an empty EXTRA_FILE, so
                        // listeners learn that a load failed but not which file; clearing
                        // loadingFile lets the same name be requested again.
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.example.dangdutevie.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // A failed merge load is not marked as not found, so a later mergeCacheFile for
                // the same name asks the loader again.
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    //
                    // fetched cache file to be merged and deleted
                    //
                    // nothing to do here
                } else {
                    //
                    // error encountered when retrieving new cache file
                    //
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the replies of AudioCacheSaver. A reply counts only when its name matches
     * savingFile; each of the three outcomes clears savingFile and then starts the load held in
     * queuedFile, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dangdutevie.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Stamping lastSaveTime makes hasChangedSinceSave false until a later change moves
                // lastChangeTime past it; for example a change at 1000 ms followed by this save at
                // 1200 ms leaves nothing to save.
                if (file != null && file.equals(savingFile)) {
                    //
                    // cache saved; broadcast
                    //
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFile = "";

                    // A load queued while the save ran starts only now, after savingFile is
                    // cleared; startLoader clears queuedFile itself when it runs, and the
                    // assignment after it also covers the case where startLoader returned early.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        //
                        // begin loading queued cache file
                        //
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }

            if ("com.example.dangdutevie.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save leaves lastSaveTime untouched, so hasChangedSinceSave stays
                // true and the next saveCurrentIfChanged tries again.
                if (file != null && file.equals(savingFile)) {
                    //
                    // saving cancelled; broadcast
                    //
                    broadcastCancelled(file);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        //
                        // begin loading queued cache file
                        //
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.example.dangdutevie.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // As with a cancel, lastSaveTime is kept, so the map still counts as unsaved and a
                // later save attempt is not suppressed.
                if (file != null && file.equals(savingFile)) {
                    //
                    // error encountered when requesting saving; broadcast
                    //
                    broadcastError();

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        //
                        // begin loading queued cache file
                        //
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the replies of FileDownloader. A reply is applied to the current map when it names
     * currentFile as its cache file or when the current map tracks the URI; DOWNLOADED replies
     * naming another cache file are also handed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // startDownload stores currentFile under this extra when it starts a download, so
            // comparing it with currentFile tells whether the reply belongs to the map in use now;
            // a reply without the extra never counts as current.
            String audioCacheFile =
                intent.getStringExtra("com.example.dangdutevie.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = audioCacheFile != null &&
                audioCacheFile.equals(currentFile);

            // This branch has no return; the checks that follow compare other action names, so
            // control falls through them without effect.
            if ("com.example.dangdutevie.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                // A null or empty URI is ignored. isCurrentFile is tested first, so isTracked is
                // consulted only for replies naming another cache file.
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrentFile || cacheMap.isTracked(fromURI))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                    // pendingDownloads is a set, so a URI already added by startDownload is held
                    // only once.
                    addPendingDownload(fromURI);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromURI);
                    broadcast.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            //
            // file has been downloaded; update cache info and broadcast
            //
            if ("com.example.dangdutevie.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromURI)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setRetained(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);

                        // The PendingIntent passed to startDownload is sent only after the entry
                        // is marked retained and DOWNLOADED; if its target is gone, the exception
                        // is caught and nothing else happens.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone; nothing to start
                                }
                            }
                        }

                        // Pending state is read before the URI leaves the set; a reply naming the
                        // current file counts as pending even when the URI was not in the set. An
                        // emptied set is reset to null, and addPendingDownload recreates it when
                        // needed.
                        boolean wasAPendingDownload = isPendingDownload(fromURI) ||
                            isCurrentFile;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, toPath);

                        // activeDownloads is clamped at zero, so extra completions cannot drive it
                        // negative; with one active download and two completions counted here, the
                        // first brings it to 0 and the second goes to -1 and is set back to 0.
                        // Reaching zero saves the current map if it changed and removes the
                        // notification through stopForeground(true).
                        if (wasAPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is forwarded to AudioCacheUpdater
                    // even when the current map also tracks the URI; AudioCacheUpdaterReceiver
                    // handles the broadcasts named after that updater.
                    if (! isCurrentFile) {
                        //
                        // also, send new file cache updates (if needed) to AudioCacheUpdater
                        //
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three strings must be non-empty, otherwise no update request is
                        // sent.
                        if (audioCacheFile != null && ! audioCacheFile.isEmpty() &&
                                fromURI != null && ! fromURI.isEmpty() &&
                                toPath != null && ! toPath.isEmpty()) {
                            Intent set = new Intent(
                                "com.example.dangdutevie.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the reply is copied first, so the three explicit
                                // puts that follow override any extra with the same name.
                                set.putExtras(intent.getExtras());
                            }
                            set.putExtra("com.example.dangdutevie.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            set.putExtra(EXTRA_KEY, fromURI);
                            set.putExtra(EXTRA_PATH, toPath);
                            // ContextCompat calls startForegroundService on API 26 and later and
                            // startService on earlier releases.
                            ContextCompat.startForegroundService(AudioCacheService.this, set);
                        }
                    }
                }
                return;
            }

            //
            // info about download progress; update download progress
            //
            if ("com.example.dangdutevie.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromURI)) {
                        long progress = intent.getLongExtra("com.example.dangdutevie.extra.PROGRESS_BYTES", 0);
                        long bytes = intent.getLongExtra("com.example.dangdutevie.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The notification shows only the file name: the text after the last '/',
                        // or after the last '\' when the path has no '/', or the whole path when
                        // it has neither; for example /data/cache/song.mp3 gives song.mp3. A null
                        // path leaves the text empty.
                        String path = "";
                        if (toPath != null) {
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                path = toPath.substring(lastSlash + 1);
                            } else {
                                path = toPath;
                            }
                        }

                        // The shared builder keeps the text and progress set here for later
                        // builds; setProgress takes TOTAL_BYTES as the maximum and PROGRESS_BYTES
                        // as the current value, both cast to int, and both default to 0 when
                        // missing.
                        Notification notification =
                            getDownloadNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) bytes, (int) progress, false)
                                .build();

                        // Posting under the same id that startForeground uses updates the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            //
            // download has been cancelled; update cache info
            //
            if ("com.example.dangdutevie.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromURI)) {
                        // Only a reply naming the current file, or a URI still pending, releases a
                        // slot in activeDownloads; a cancel for a URI tracked from another cache
                        // file only changes its status.
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.CANCELLED);

                        if (isCurrentFile || isPendingDownload(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }

                    }
                }
                return;
            }

            //
            // info about error when downloading; update cache info and broadcast
            //
            if ("com.example.dangdutevie.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.CacheState.ERROR);

                        // A non-empty message from FileDownloader is forwarded in EXTRA_FILE,
                        // whereas broadcastErrorFor puts its message in EXTRA_ERROR_MESSAGE;
                        // without a message, broadcastError sends an empty EXTRA_FILE.
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILE, error);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        // The slot release matches the cancel branch, so a failed download also
                        // lets the service save and leave the foreground once no download is
                        // counted.
                        if (isCurrentFile || isPendingDownload(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the replies of AudioCacheUpdater for downloads recorded in another cache file. A
     * reply without a key is dropped; a key still in pendingDownloads releases its download slot
     * the same way FileDownloaderReceiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //
            // AudioCacheUpdater saved a non-current cache item or replaced an existing one
            //
            if ("com.example.dangdutevie.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra(EXTRA_PATH);

                //
                // see if there's an autoplay
                //
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    // Autoplay is checked here too because the DOWNLOADED branch of
                    // FileDownloaderReceiver sends the PendingIntent only for replies it applies
                    // to the current map.
                    PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                            // the autoplay target is gone; nothing to start
                        }
                    }
                }

                //
                // completed downloading a file? update download stats
                //
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // A pending key gets the same treatment as a finished download: removal from
                    // the set, a DOWNLOADED broadcast and the release of its slot.
                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                    // Returning here keeps the DOWNLOADED broadcast below from being sent a second
                    // time for the same key.
                    return;
                }

                //
                // if this is a cache info process executed on a non-current cache file, just broadcast
                //
                broadcastDownloaded(key, path);
                return;
            }

            //
            // AudioCacheUpdater was asked to save a non-current file but it was cancelled
            //
            if ("com.example.dangdutevie.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }

                //
                // completed downloading a file? update download stats
                //
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // No broadcast is sent for a cancelled update; only the download count moves,
                    // and reaching zero saves and leaves the foreground as in the other branches.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
                return;
            }

            //
            // AudioCacheUpdater couldn't save a non-current cache item or replace an existing one
            //
            if ("com.example.dangdutevie.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }

                //
                // completed downloading a file? update download stats
                //
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // As with a cancel, an update error sends no broadcast of its own and only
                    // releases the pending slot.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Action names accepted by onStartCommand, broadcast actions this service sends through
     * LocalBroadcastManager, and extra keys shared by requests and replies. The receivers match
     * the other services' replies on literal action names, not on these constants.
     */
    public static final String
        ACTION_START = "com.example.dangdutevie.AudioCache.action.START",
        ACTION_SAVE_CACHE = "com.example.dangdutevie.AudioCache.action.SAVE_CACHE",
        ACTION_LOAD_CACHE = "com.example.dangdutevie.AudioCache.action.LOAD_CACHE",
        ACTION_SET_ITEM = "com.example.dangdutevie.AudioCache.action.SET_ITEM",
        ACTION_DOWNLOAD = "com.example.dangdutevie.AudioCache.action.DOWNLOAD",
        ACTION_DELETE = "com.example.dangdutevie.AudioCache.action.DELETE",
        BROADCAST_SAVED = "com.example.dangdutevie.AudioCache.broadcast.SAVED",
        BROADCAST_CANCELLED =
            "com.example.dangdutevie.AudioCache.broadcast.CANCELLED",
        BROADCAST_LOADED = "com.example.dangdutevie.AudioCache.broadcast.LOADED",
        BROADCAST_ERROR = "com.example.dangdutevie.AudioCache.broadcast.ERROR",
        BROADCAST_DOWNLOADING = "com.example.dangdutevie.AudioCache.broadcast.DOWNLOADING",
        BROADCAST_DOWNLOADED = "com.example.dangdutevie.AudioCache.broadcast.DOWNLOADED",
        BROADCAST_DELETED = "com.example.dangdutevie.AudioCache.broadcast.DELETED",
        BROADCAST_ALREADY_IN_CACHE = "com.example.dangdutevie.AudioCache.broadcast.ALREADY_IN_CACHE",
        EXTRA_FILENAME = "com.example.dangdutevie.extra.FILENAME",
        EXTRA_KEY = "com.example.dangdutevie.extra.KEY",
        EXTRA_FILE = "com.example.dangdutevie.extra.FILE",
        EXTRA_FROM_URI = "com.example.dangdutevie.extra.FROM_URI",
        EXTRA_TO_PATH = "com.example.dangdutevie.extra.TO_PATH",
        EXTRA_PATH = "com.example.dangdutevie.extra.PATH",
        EXTRA_STATUS = "com.example.dangdutevie.extra.STATUS",
        EXTRA_ERROR_MESSAGE = "com.example.dangdutevie.extra.ERROR_MESSAGE",
        EXTRA_OVERWRITE = "com.example.dangdutevie.extra.OVERWRITE",
        EXTRA_AUTOPLAY = "com.example.dangdutevie.extra.AUTOPLAY",
        EXTRA_AUTOPLAY_INTENT = "com.example.dangdutevie.extra.AUTOPLAY_INTENT",
        EXTRA_ONLY_IF_CHANGED = "com.example.dangdutevie.extra.ONLY_IF_CHANGED",
        EXTRA_MERGE_AND_DELETE = "com.example.dangdutevie.extra.MERGE_AND_DELETE";

    /**
     * Registry of maps by cache-file name; being static, it outlives a single service instance. It
     * stays null until registerMap first runs with a non-empty name and then holds a
     * ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;

    /**
     * The same id creates the channel in onCreate and builds the download notification, so both
     * uses must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";

    /**
     * currentFile names the file whose map is cacheMap; savingFile and loadingFile name the save
     * and the load in flight, or are empty when none runs; queuedFile names a load to start after
     * the running save ends. savingFile and loadingFile start as null and become empty strings in
     * onCreate once their receivers are registered.
     */
    private String currentFile = "",
        savingFile, loadingFile, queuedFile = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs of downloads this service is waiting on; the field is null whenever the set would be
     * empty, so every reader tests for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * lastChangeTime is stamped by status changes and completed loads, lastSaveTime by a confirmed
     * save, both in milliseconds; both start at 0, so nothing counts as changed until the first
     * stamp.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Number of downloads counted by startDownload that have not reported an end; the receivers
     * keep it at zero or above, and reaching zero ends the foreground state.
     */
    private int activeDownloads;

    /**
     * Given to every map this service adopts: a successful deletion is broadcast as
     * BROADCAST_DELETED, a failed one as BROADCAST_ERROR with the key in EXTRA_FILE and a
     * formatted message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in source order, so deleteCallback above is already set here, while
     * statusListener, declared further down, is still null; onCreate attaches the listener
     * afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * A null or empty name is ignored; a null map removes the name's entry instead of storing
     * null, which a ConcurrentHashMap rejects.
     */
    public static void registerMap(String file, AudioCacheMap map) {
        if (file == null || file.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            if (cacheMaps == null) {
                return;
            }
        }

        if (map != null) {
            cacheMaps.put(file, map);
        } else {
            cacheMaps.remove(file);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name; switchTo and the loader receiver treat null as no map yet.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file == null || file.length() <= 0) {
            return null;
        }

        if (cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(file);
    }

    /**
     * Records in this service's private preferences, under notfound_ followed by the file name,
     * that a merge source is missing or already merged; mergeCacheFile reads the same key. apply
     * writes asynchronously, and a null or empty name records nothing.
     */
    private static final void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every broadcast this service sends, and every reply its receivers get, passes through this
     * app-local manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Optional extra listener; statusListener forwards each status change to it after the
     * broadcast, when it is set.
     */
    private AudioCacheStatusListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance, through which clients call the
        // AudioCacheManager methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager has to be set before the receivers below are registered and before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        AudioCacheMap.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from API 26 on; this one is low importance, hidden on the lock screen,
        // without badge, lights or vibration, and it has to exist before startForeground posts on
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_AUDIO_CACHE,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing map, or one equal to AudioCacheMap.EMPTY, is replaced with a fresh map wired
        // to deleteCallback before the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilters =
                new IntentFilter("com.example.dangdutevie.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilters.addAction("com.example.dangdutevie.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilters.addAction("com.example.dangdutevie.FileDownloader.broadcast.PROGRESS");
            downloaderFilters.addAction("com.example.dangdutevie.FileDownloader.broadcast.CANCELLED");
            downloaderFilters.addAction("com.example.dangdutevie.FileDownloader.broadcast.ERROR");
            downloaderFilters.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilters);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilters =
                new IntentFilter("com.example.dangdutevie.AudioCacheSaver.broadcast.SAVED");
            saverFilters.addAction("com.example.dangdutevie.AudioCacheSaver.broadcast.CANCELLED");
            saverFilters.addAction("com.example.dangdutevie.AudioCacheSaver.broadcast.ERROR");
            saverFilters.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilters);
                // savingFile and loadingFile are reset when their receivers go live, so no save or
                // load counts as in flight when the service starts.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilters =
                new IntentFilter("com.example.dangdutevie.AudioCacheLoader.broadcast.LOADED");
            loaderFilters.addAction("com.example.dangdutevie.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilters.addAction("com.example.dangdutevie.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilters.addAction("com.example.dangdutevie.AudioCacheLoader.broadcast.ERROR");
            loaderFilters.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilters);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilters =
                new IntentFilter("com.example.dangdutevie.AudioCacheUpdater.broadcast.SAVED");
            updaterFilters.addAction("com.example.dangdutevie.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilters.addAction("com.example.dangdutevie.AudioCacheUpdater.broadcast.ERROR");
            updaterFilters.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilters);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late reply changes state while the service shuts
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The pending save runs before cacheMap is cleared, since startSaver returns early on a
        // null map.
        saveCurrentIfChanged();

        // The map can stay reachable through the static registry after this service ends, so its
        // listener and delete callback are cleared and no longer point at this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every action returns START_NOT_STICKY, so the system does not recreate the service with a
     * null intent after killing it; ACTION_START and ACTION_SET_ITEM only bring the service up.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            return START_NOT_STICKY;
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // A save without a name falls back to currentFile; with neither, saveCache passes an
            // empty or null name to startSaver and nothing happens.
            if ((file == null || file.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            // With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless a change is newer than
            // the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (! onlyIfChanged || hasChangedSinceSave()) {
                saveCache(file);
            }
            return START_NOT_STICKY;
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // A load without a name falls back to currentFile in the same way; startLoader ignores
            // a name that is still empty.
            if ((file == null || file.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            startLoader(file);
            return START_NOT_STICKY;
        } else if (ACTION_SET_ITEM.equals(action)) {
            return START_NOT_STICKY;
        } else if (ACTION_DOWNLOAD.equals(action)) {
            // The extras go straight to startDownload; a missing URI makes it return false, and
            // that result is not used here.
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            startDownload(fromURI, overwrite, autoplay, pi);
            return START_NOT_STICKY;
        } else if (ACTION_DELETE.equals(action)) {
            // The boolean result of deleteCached is not used; outcomes reach listeners only as
            // DELETED or ERROR broadcasts.
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * True only when the last change is strictly later than the last confirmed save: a change at
     * 1500 ms after a save at 1200 ms gives true, equal times give false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current file's map only when it has unsaved changes; startSaver drops the request
     * if that file is already being saved.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Guards against an empty name, a null map, and a save of the same name already in flight; a
     * save of another name replaces savingFile, so only the newest save's reply is acted on.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file == null || file.length() <= 0) {
            return;
        }
        if (map == null) {
            return;
        }
        if (file.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The map is registered under the name before the saver starts, so getCacheMap(file)
        // returns this map from then on.
        registerMap(file, map);

        intent.putExtra(EXTRA_FILENAME, file);
        // savingFile is set before the service starts, so the saver receiver can match the reply
        // against it.
        savingFile = file;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A file other than the current one is saved from its own registered map; with no current file
     * yet, the map in use is saved under the given name.
     */
    private void saveCache(String file) {
        // For example, with currentFile a: saveCache(a) saves cacheMap, saveCache(b) saves the map
        // registered as b, and if none is registered startSaver gets null and does nothing.
        startSaver(file, currentFile.length() == 0 || currentFile.equals(file)
            ? cacheMap : getCacheMap(file));
    }

    /**
     * Repeating the name of the load in flight does nothing, while another name replaces
     * loadingFile, after which CANCELLED, FILE_NOT_FOUND and ERROR replies for the earlier name
     * are ignored.
     */
    final void startLoader(String file) {
        if (file == null || file.length() <= 0) {
            return;
        }
        if (file.equals(loadingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, file);

        // loadingFile is set before the service starts, so the loader receiver can match the reply
        // against it.
        loadingFile = file;

        startService(intent);

        //
        // if we got here by loading the last file scheduled for loading, forget
        // that one
        //
        if (file.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Asks the loader to merge the given cache file into the current one and delete it,
     * unless it was already marked as not found or is the current file.
     */
    public final void mergeCacheFile(String file) {
        // The name must not be null; an empty name does nothing.
        if (file.length() > 0) {
            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (prefs != null) {
                    // Reads the flag markNotFound writes, so a file already found missing, or
                    // already merged and deleted, is not requested again.
                    notFound = prefs.getBoolean("notfound_" + file, false);
                }
            }

            if (! notFound && ! file.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, file);
                // Replies carrying EXTRA_MERGE_AND_DELETE take the merge branches of
                // AudioCacheLoaderReceiver; loadingFile is not set here, so a merge never blocks
                // startLoader.
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    @Override
    public final void setCurrentFile(String file) {
        // Empty names are ignored, and so is the current file while a map exists.
        if (file.length() <= 0) {
            return;
        }

        // With a map in place and current file a, switching to b first registers and saves a's
        // map, then switchTo(b, false) adopts b's registered map without merging, or creates a
        // fresh map and loads b. With no current file yet, switchTo(file, true) merges what was
        // collected so far into the file's registered map, if one exists. With no map at all, the
        // same-name check is skipped.
        if (cacheMap != null) {
            if (file.equals(currentFile)) {
                return;
            }

            if (currentFile != null && currentFile.length() > 0) {
                registerMap(currentFile, cacheMap);
                saveCache(currentFile);
            } else {
                switchTo(file, true);
                return;
            }
        }

        switchTo(file, false);
    }

    /**
     * Null-safe membership test; false while the set is null, that is while nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final boolean download(String key) {
        // Starts a download without overwriting, autoplay or a PendingIntent; the return value is
        // that of startDownload.
        return startDownload(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        if (cacheMap == null) {
            return;
        }
        if (key == null || key.length() <= 0) {
            return;
        }

        // Only a queued or running download is cancelled; any other state sends nothing. The
        // CANCEL request carries currentFile under the same extra that FileDownloaderReceiver
        // compares with currentFile.
        CacheItem.CacheState status = cacheMap.getStatus(key);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent service = new Intent("com.example.dangdutevie.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
            service.putExtra(EXTRA_FROM_URI, key);
            service.putExtra("com.example.dangdutevie.extra.TIMESTAMP", System.currentTimeMillis());
            service.putExtra("com.example.dangdutevie.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(service);
        }
    }

    @Override
    public final boolean deleteCached(final String key) {
        // Returns false when nothing can be deleted: no map, an empty key, NetworkState not ready,
        // or a key that is not cached. A cached key without a path returns true with no change.
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }

        if (! NetworkState.isReady()) {
            return false;
        }

        if (! cacheMap.isCached(key)) {
            return false;
        }

        final String path = cacheMap.getFilePath(key);
        if (path == null || path.length() <= 0) {
            return true;
        }

        // An existing file is removed asynchronously, and only a successful delete sets the entry
        // to not retained and READY and broadcasts BROADCAST_DELETED; a missing file resets the
        // entry at once without a broadcast. Either way true means the request was accepted, not
        // that a file is already gone.
        if (new File(path).exists()) {
            FileDeleter deleter = new FileDeleter(
                new FileDeleter.DeleteResultListener() {
                    @Override
                    public void onFinished(boolean success) {
                        if (success) {
                            cacheMap.setRetained(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);

                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorFor(key,
                                getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });

            deleter.execute(path);
        } else {
            cacheMap.setRetained(key, false);
            cacheMap.setStatus(key, CacheItem.CacheState.READY);
        }

        return true;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // Queries fall back to CacheItem.empty(), false or an empty path when no map is set, as
        // after onDestroy.
        if (cacheMap != null) {
            return cacheMap.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public final void setProgress(String key, int progress) {
        // Setters do nothing while no map is set.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setRetained(String key, boolean retained) {
        if (cacheMap != null) {
            cacheMap.setRetained(key, retained);
        }
    }

    final void broadcastLoaded(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends BROADCAST_ERROR with an empty EXTRA_FILE and no message, for failures not tied to one
     * key.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The message goes in EXTRA_ERROR_MESSAGE and the key in EXTRA_FILE, so a listener can tell
     * which entry failed.
     */
    final void broadcastErrorFor(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses EXTRA_FROM_URI and EXTRA_TO_PATH, the same extras as broadcastDeleted and
     * BROADCAST_ALREADY_IN_CACHE, so listeners read all three results the same way.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);

        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);

        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Without a registered map a fresh one is created, registered and loaded; otherwise the
     * registered map is adopted and takes this service's callbacks, and when mapExists is true and
     * it is another object, merge is called on it with the map in use. currentFile is set last,
     * after cacheMap is in place.
     */
    private void switchTo(String file, boolean mapExists) {
        AudioCacheMap newMap = getCacheMap(file);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            registerMap(file, cacheMap);
            startLoader(file);
        } else {
            newMap.deleteCallback = deleteCallback;
            newMap.statusListener = statusListener;
            if (mapExists && cacheMap != null) {
                if (newMap != cacheMap) {
                    newMap.merge(cacheMap);
                }
            }
            cacheMap = newMap;
        }

        currentFile = file;
    }

    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        // Built once and reused for every download notification; callers set the content text each
        // time because the builder keeps the last value it was given.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), NOTIFICATION_CHANNEL_AUDIO_CACHE)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Recreates the set after the receivers have reset it to null on emptying.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns true when the key is already pending, a download was started, or the file is already
     * cached and present; false for a missing map or key, or when a download is needed but
     * NetworkState is not ready, in which case the status is left unchanged.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent
            pi) {
        // A key already pending is not requested again and is not counted a second time in
        // activeDownloads.
        if (isPendingDownload(key)) {
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            // A download is needed when overwrite is set, the key is not cached, or its recorded
            // file is missing on disk; the file check runs only for a cached key, since the
            // condition stops at the first true operand.
            if (overwrite || ! cacheMap.isCached(key) ||
                    ! new File(cacheMap.getFilePath(key)).exists()) {
                if (NetworkState.isReady()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

                    // The cache directory is created first, and a fresh path from makeFilePath is
                    // stored for the key and then sent as the download target.
                    new File(cacheMap.getDirectory()).mkdirs();
                    String path = cacheMap.makeFilePath(key);
                    cacheMap.setFilePath(key, path);

                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra(EXTRA_FROM_URI, key);
                    downloader.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
                    downloader.putExtra("com.example.dangdutevie.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
                    downloader.putExtra("com.example.dangdutevie.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloader.putExtra("com.example.dangdutevie.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pi != null) {
                        downloader.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
                    }
                    downloader.putExtra(EXTRA_OVERWRITE, overwrite);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloader.putStringArrayListExtra(
                        "com.example.dangdutevie.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // Counted, and the service put in the foreground, only for a download that
                    // starts.
                    Notification notification =
                        getDownloadNotificationBuilder()
                            .setContentText("")
                            .build();
                    activeDownloads++;
                    // startForeground runs before the downloader service starts, so the service is
                    // already in the foreground while the download runs; the key joins
                    // pendingDownloads only after the request is sent.
                    startForeground(R.id.audio_download_notification, notification);

                    startService(downloader);

                    addPendingDownload(key);

                    return true;
                }
            } else {
                // A file already present is reported as BROADCAST_ALREADY_IN_CACHE with its path,
                // and its status is set to READY.
                cacheMap.setStatus(key, CacheItem.CacheState.READY);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FROM_URI, key);

                broadcast.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
                broadcastManager.sendBroadcast(broadcast);

                return true;
            }
        }

        return false;
    }

    /**
     * Attached to every map this service adopts. Each status change stamps lastChangeTime, which
     * makes the next saveCurrentIfChanged write the map, then broadcasts BROADCAST_STATUS_CHANGE
     * with the status name and the key in EXTRA_FILE, and finally forwards the change to listener.
     */
    private AudioCacheManager.AudioCacheStatusListener statusListener =
        new AudioCacheManager.AudioCacheStatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState status) {
                lastChangeTime = System.currentTimeMillis();

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_STATUS_CHANGE);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILE, key);
                broadcastManager.sendBroadcast(broadcast);

                if (listener != null) {
                    listener.onStatusChanged(key, status);
                }
            }
        };

    /**
     * Declared after its first use, which is allowed for a static constant.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.example.dangdutevie.AudioCache.broadcast.STATUS_CHANGE";
}
