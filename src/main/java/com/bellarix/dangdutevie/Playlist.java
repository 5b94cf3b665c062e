package com.bellarix.dangdutevie;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, its shuffle order and its shuffle and repeat
 * modes. The track order shown never changes; shuffle only changes the order in which advance and
 * previous visit the tracks.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track finished. */
    public enum MoveReason { MANUAL, AUTOMATIC }

    /** Where the playlist comes from: built from the screen's track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** The owning screen's class name; sent as the PLAYLIST_ID extra. */
    public String id;
    /** For example "Audio611178/playlist_1052667_910703_611178". */
    public String name;
    /** The asset sub-folder of the asset tracks: the part of name before its last '/'. */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    public String description;
    public String author;
    public String imageUrl;
    public String url;
    public String category;
    public String version;

    /** When set, the Expander uses these instead of the arrays it is given. */
    public String[] filesOverride;
    public String[] titlesOverride;
    public String[] descriptionsOverride;
    public String[] trackTypesOverride;

    private final List<AudioItem> items;
    /** Play order: order[position] is an index into items. */
    private int[] order;
    /** Whether order has been shuffled; a playlist switched to SHUFFLE is shuffled on its first move. */
    private boolean shuffled;
    private int currentIndex = -1;

    private static final Random random = new Random();

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<>(items);
        int slash = name == null ? -1 : name.lastIndexOf('/');
        this.folder = slash > 0 ? name.substring(0, slash) : "";
        this.order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Whether the screen's tracks need its playlist manager: true when a track is a remote
     * playlist (.m3u/.pls) to be fetched and expanded.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            String file = i < files.length ? files[i] : null;
            if (AudioItem.TrackType.fromString(types[i], file) == AudioItem.TrackType.REMOTE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlist keeps no state shared between instances, so there is nothing that can disagree:
     * always true.
     */
    public static boolean checkConsistency() {
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item || items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        if (url == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist (same id and name), for example a reloaded copy. */
    public boolean matches(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** This very object. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** The same tracks visited in the same order, so shuffling one would shuffle the other. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int p = 0; p < order.length; p++) {
            if (!items.get(order[p]).isSame(other.items.get(other.order[p]))) {
                return false;
            }
        }
        return true;
    }

    /** New random play order, starting at the current track if there is one. */
    public void shuffle() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            list.add(i);
        }
        Collections.shuffle(list, random);
        if (isValidIndex(currentIndex)) {
            list.remove(Integer.valueOf(currentIndex));
            list.add(0, currentIndex);
        }
        for (int p = 0; p < order.length; p++) {
            order[p] = list.get(p);
        }
        shuffled = true;
    }

    /**
     * Moves to the next track: the next in the play order while shuffled, otherwise the next
     * index. A finished track (AUTOMATIC) stays current under ONE_TRACK. Past the end it wraps
     * only under ALL_TRACKS. With no current track it starts at the first. Returns false when there
     * is no track to move to (the current track is unchanged).
     */
    public boolean advance(MoveReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason != MoveReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        shuffleIfNeeded();
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in the same order as advance. Before the first it wraps only
     * under ALL_TRACKS. With no current track it starts at the first. Returns false when there is
     * no track to move to.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        shuffleIfNeeded();
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private void shuffleIfNeeded() {
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) {
                return p;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String at(String[] array, int i) {
        return array != null && i < array.length ? array[i] : "";
    }

    /**
     * Builds a playlist on the calling thread: the template that a screen hands to its manager,
     * or, from the screen's track arrays, a playlist with no remote playlist to expand.
     */
    public static class Builder {
        public String name;
        /** Becomes the playlist's id. */
        public String playlistId;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Adds the tracks of the four arrays; a remote playlist entry needs the Expander and is left out. */
        public Builder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(at(types, i), files[i]);
                if (type != null && type != AudioItem.TrackType.REMOTE_PLAYLIST) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, name, items);
            playlist.source = source;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's private files. Its timestamp is the
     * time the file was saved.
     */
    public static class Loader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = readAll(in);
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("bad playlist file " + filename, e);
            }
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist read by load, or null. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("source", p.source == null ? null : p.source.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("imageUrl", p.imageUrl);
            json.put("url", p.url);
            json.put("category", p.category);
            json.put("version", p.version);
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : p.order) {
                order.put(index);
            }
            json.put("order", order);
            json.put("shuffled", p.shuffled);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("url", item.url);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("type", item.type == null ? null : item.type.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String type = o.optString("type", null);
                AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                        o.optString("description", null), type == null ? null : AudioItem.TrackType.valueOf(type));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
            p.folder = json.optString("folder", p.folder);
            String source = json.optString("source", null);
            p.source = source == null ? null : PlaylistSource.valueOf(source);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.url = json.optString("url", null);
            p.category = json.optString("category", null);
            p.version = json.optString("version", null);
            JSONArray order = json.optJSONArray("order");
            if (order != null && order.length() == p.order.length) {
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
                p.shuffled = json.optBoolean("shuffled", false);
            }
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }

    /**
     * Builds a playlist from the four track arrays on the calling (worker) thread, fetching each
     * remote playlist (.m3u/.pls) over HTTP and adding its entries in its place. cancel() may be
     * called from another thread and stops it.
     */
    public static class Expander {
        public String description;
        public String author;
        public String imageUrl;
        public String url;
        public String category;
        public String version;
        public PlaylistSource source;
        public String[] filesOverride;
        public String[] titlesOverride;
        public String[] descriptionsOverride;
        public String[] trackTypesOverride;

        private final String id;
        private final String name;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private List<AudioItem> items;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /** Reads the tracks; a remote playlist that cannot be fetched makes build() return null. */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                files = filesOverride != null ? filesOverride : files;
                titles = titlesOverride != null ? titlesOverride : titles;
                descriptions = descriptionsOverride != null ? descriptionsOverride : descriptions;
                types = trackTypesOverride != null ? trackTypesOverride : types;
                List<AudioItem> result = new ArrayList<>();
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(at(types, i), files[i]);
                    if (type == AudioItem.TrackType.REMOTE_PLAYLIST) {
                        result.addAll(fetchEntries(files[i], at(titles, i), at(descriptions, i)));
                    } else if (type != null) {
                        result.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                if (!cancelled) {
                    items = result;
                }
            } catch (IOException e) {
                if (!cancelled) {
                    e.printStackTrace();
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** The expanded playlist, or null when expand failed or was cancelled. */
        public Playlist build() {
            if (cancelled || items == null) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.url = url;
            playlist.category = category;
            playlist.version = version;
            playlist.source = source;
            playlist.filesOverride = filesOverride;
            playlist.titlesOverride = titlesOverride;
            playlist.descriptionsOverride = descriptionsOverride;
            playlist.trackTypesOverride = trackTypesOverride;
            return playlist;
        }

        private List<AudioItem> fetchEntries(String playlistUrl, String title, String description) throws IOException {
            URL base = new URL(playlistUrl);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            connection = c;
            String text;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + playlistUrl);
                }
                try (InputStream in = c.getInputStream()) {
                    text = readAll(in);
                }
            } finally {
                connection = null;
                c.disconnect();
            }
            List<AudioItem> entries = new ArrayList<>();
            String[] lines = text.split("\r?\n|\r");
            boolean pls = lines.length > 0 && lines[0].trim().equalsIgnoreCase("[playlist]");
            if (pls) {
                // FileN=, TitleN=, LengthN= (-1 for a stream), numbered from 1.
                List<String[]> fields = new ArrayList<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        fields.add(new String[] {line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim()});
                    }
                }
                for (int n = 1; ; n++) {
                    String file = field(fields, "file" + n);
                    if (file == null) {
                        break;
                    }
                    String entryTitle = field(fields, "title" + n);
                    String length = field(fields, "length" + n);
                    entries.add(entry(base, file, entryTitle, "-1".equals(length), title, description));
                }
            } else {
                // #EXTINF:length,title before an entry; length -1 marks a stream.
                String entryTitle = null;
                boolean live = false;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring("#EXTINF:".length());
                        int comma = info.indexOf(',');
                        String length = comma >= 0 ? info.substring(0, comma).trim() : info.trim();
                        entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                        live = length.startsWith("-");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(entry(base, line, entryTitle, live, title, description));
                        entryTitle = null;
                        live = false;
                    }
                }
            }
            return entries;
        }

        private static AudioItem entry(URL base, String file, String entryTitle, boolean live,
                String title, String description) throws IOException {
            String entryUrl = new URL(base, file).toString();
            String itemTitle = entryTitle != null && entryTitle.length() > 0 ? entryTitle : title;
            return new AudioItem(entryUrl, itemTitle, description,
                    live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE_FILE);
        }

        private static String field(List<String[]> fields, String key) {
            for (String[] f : fields) {
                if (f[0].equals(key)) {
                    return f[1];
                }
            }
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
