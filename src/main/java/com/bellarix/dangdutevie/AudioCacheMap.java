package com.bellarix.dangdutevie;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URL. Screens change entries from their
 * background tasks and the saver reads them on its own thread, so every access is synchronized.
 * Downloaded files go to one directory in the app's private files.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static String directory = "";

    /**
     * Set by AudioCacheService on the maps it adopts. A map deletes no files itself; it only
     * carries the callback for its owner.
     */
    public DeleteCallback deleteCallback;
    public AudioCacheManager.AudioCacheStatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Sets the download directory from the app's private files; AudioCacheService calls it on
     * creation.
     */
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A name made from the key's hash and the URL's last path segment, in the download directory.
     */
    public String makeFilePath(String key) {
        String name = Integer.toHexString(key.hashCode());
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.length() > 0) {
            name += "-" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return new File(directory, name).getAbsolutePath();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.retained;
    }

    /**
     * A copy, so a caller reading it sees the entry as it was when fetched.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setFilePath(String key, String path) {
        entry(key).path = path;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Creates the entry if needed; a change is reported to the status listener.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.state != status;
            item.state = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /**
     * Creates the entry if needed; a change is reported to the status listener with the entry's
     * status, since it changes what is saved.
     */
    public void setRetained(String key, boolean retained) {
        boolean changed;
        CacheItem.CacheState status;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.retained != retained;
            item.retained = retained;
            status = item.state;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /**
     * Folds the other map's entries into this one. The other map's entry wins, except that a
     * downloaded copy this map keeps is not dropped for an entry without one.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> incoming = other.snapshot();
        synchronized (this) {
            for (CacheItem item : incoming) {
                CacheItem existing = items.get(item.cacheKey);
                if (existing != null && existing.retained && ! item.retained) {
                    item.retained = true;
                    item.path = existing.path;
                }
                items.put(item.cacheKey, item);
            }
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.cacheKey = key;
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState status) {
        AudioCacheManager.AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> list = new ArrayList<>();
        for (CacheItem item : items.values()) {
            list.add(item.copy());
        }
        return list;
    }

    /**
     * Reads a map written by write.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        JSONArray array = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("items");
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.cacheKey = json.getString("key");
            item.path = json.optString("path", "");
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.retained = json.optBoolean("retained");
            item.progress = json.optInt("progress");
            map.items.put(item.cacheKey, item);
        }
        return map;
    }

    /**
     * Writes the entries as JSON, through a temporary file that then replaces the file. Writes
     * are taken one at a time (the saver and the updater may write the same file), each with the
     * entries as they are when it starts.
     */
    void write(File file) throws IOException, JSONException {
        synchronized (AudioCacheMap.class) {
            JSONArray array = new JSONArray();
            for (CacheItem item : snapshot()) {
                JSONObject json = new JSONObject();
                json.put("key", item.cacheKey);
                json.put("path", item.path);
                json.put("state", item.state.name());
                json.put("retained", item.retained);
                json.put("progress", item.progress);
                array.put(json);
            }
            byte[] data = new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8);
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(data);
            }
            if (! temp.renameTo(file)) {
                temp.delete();
                throw new IOException("cannot replace " + file);
            }
        }
    }
}
