/*
 * A queued IntentService: onStartCommand runs on the main thread and records each request in the
 * shared active and cancelled sets, then queues it. onHandleIntent runs the queued requests one at
 * a time on the worker thread. The worker checks those sets before it connects and after each
 * read, so a cancel, or the service's destruction, stops a download between buffers. Every path
 * through onHandleIntent ends in exactly one final broadcast built by the helpers at the end, and
 * then clears the request's URI from both sets.
 */
package com.bellarix.dangdutevie;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time in the order received, and
 * reports through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * Each broadcast carries the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and TIMESTAMP;
 * DOWNLOADED also its AUTOPLAY and AUTOPLAY_INTENT. The file is written next to TO_PATH and
 * renamed to it when complete. The CANCEL action cancels the queued or running download of
 * FROM_URI.
 */
public class FileDownloader extends IntentService {

    /**
     * A CANCEL intent needs only the FROM_URI extra; onHandleIntent ignores it once dequeued.
     */
    public static final String ACTION_CANCEL = "com.example.dangdutevie.FileDownloader.action.CANCEL";

    /**
     * PROGRESS_BYTES and TOTAL_BYTES are sent as longs; TOTAL_BYTES is 0 when the server gave no
     * length.
     */
    static final String
        BROADCAST_DOWNLOADING = "com.example.dangdutevie.FileDownloader.broadcast.DOWNLOADING",
        BROADCAST_PROGRESS = "com.example.dangdutevie.FileDownloader.broadcast.PROGRESS",
        BROADCAST_DOWNLOADED = "com.example.dangdutevie.FileDownloader.broadcast.DOWNLOADED",
        BROADCAST_CANCELLED = "com.example.dangdutevie.FileDownloader.broadcast.CANCELLED",
        BROADCAST_ERROR = "com.example.dangdutevie.FileDownloader.broadcast.ERROR",
        EXTRA_AUDIO_CACHE_FILENAME = "com.example.dangdutevie.extra.AUDIO_CACHE_FILENAME",
        EXTRA_TIMESTAMP = "com.example.dangdutevie.extra.TIMESTAMP",
        EXTRA_ACCEPT_HEADER = "com.example.dangdutevie.extra.ACCEPT_HEADER",
        EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.dangdutevie.extra.UNACCEPTABLE_MIME_TYPES",
        EXTRA_PROGRESS_BYTES = "com.example.dangdutevie.extra.PROGRESS_BYTES",
        EXTRA_TOTAL_BYTES = "com.example.dangdutevie.extra.TOTAL_BYTES";

    /** Least time between two PROGRESS broadcasts of a download. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** URIs queued or downloading, and those of them asked to cancel. */
    private final Set<String> active = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Both sets are written on the main thread and read on the worker, hence the concurrent maps;
     * a URI is added here only while it is in active.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any request is delivered, so the worker can always broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a CANCEL reaches the download the worker is running;
        // it is still queued, as a no-op, so that the service stops when the queue is empty.
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (active.contains(fromUri)) {
                cancelled.add(fromUri);
            }
        } else {
            active.add(fromUri);
        }
        // Hands the intent, CANCEL included, to the worker queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Marks every unfinished request as cancelled, so a download still running stops after its
        // current read and deletes its partial file.
        cancelled.addAll(active);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Data goes to the .part file first; only a complete file is renamed to TO_PATH, which is
        // what the existence check below relies on.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Cancelled while it waited in the queue: reported without any connection.
            if (cancelled.contains(fromUri)) {
                send(BROADCAST_CANCELLED, request);
                return;
            }
            // A file already at TO_PATH is complete, since downloads are renamed there only when
            // done; it is replaced only when OVERWRITE is set.
            if (target.exists() && ! request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                // No DOWNLOADING is sent on this path, only DOWNLOADED.
                sendDownloaded(request);
                return;
            }

            send(BROADCAST_DOWNLOADING, request);

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts; any other status, 206 included, becomes an ERROR such as "HTTP 404
            // Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg";
                // Locale.US keeps the lowercasing independent of the device language.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Compared exactly, so the listed types must be lowercase and without parameters.
                if (unacceptable != null && unacceptable.contains(type)) {
                    sendError(request, "Unacceptable content type " + type);
                    return;
                }
            }

            // getContentLength returns -1 when unknown; clamping makes it 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first chunk always broadcast PROGRESS, since now minus 0
            // exceeds the interval.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read and before writing, so a cancel takes effect within
                    // one 16 KiB buffer.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // With chunks arriving every 100 ms, about every fifth chunk sends PROGRESS;
                    // no PROGRESS is forced at the end, DOWNLOADED follows instead.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = broadcast(BROADCAST_PROGRESS, request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // Runs after try-with-resources has closed both streams, so the part file can be
            // deleted or renamed.
            if (cancelled.contains(fromUri)) {
                part.delete();
                send(BROADCAST_CANCELLED, request);
                return;
            }
            if (! part.renameTo(target)) {
                part.delete();
                sendError(request, "Cannot write " + target);
                return;
            }
            sendDownloaded(request);
        } catch (IOException e) {
            part.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every return above, so active holds only unfinished requests, and a stale
            // cancel cannot affect a later request for the same URI.
            active.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    private Intent broadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        // LocalBroadcastManager matches categories as IntentFilter does, so a receiver's filter
        // must list CATEGORY_DEFAULT to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI,
            request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH,
            request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // TIMESTAMP is 0 when the request had none.
        broadcast.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
        return broadcast;
    }

    private void send(String action, Intent request) {
        broadcastManager.sendBroadcast(broadcast(action, request));
    }

    /**
     * AUTOPLAY defaults to false; AUTOPLAY_INTENT is null when the request carried none.
     */
    private void sendDownloaded(Intent request) {
        Intent broadcast = broadcast(BROADCAST_DOWNLOADED, request);
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
            request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
            (PendingIntent) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(Intent request, String message) {
        Intent broadcast = broadcast(BROADCAST_ERROR, request);
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
