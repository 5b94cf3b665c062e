package com.bellarix.dangdutevie;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset track, url is a path relative to the playlist's asset
 * folder; otherwise it is an http(s) URL of a file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is, as named by the words in the R.array.*_track_types arrays.
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE_FILE("remote"),
        LIVE_STREAM("live"),
        /** A remote .m3u or .pls file; the playlist manager fetches it and adds its entries. */
        REMOTE_PLAYLIST("playlist");

        public final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track-type word. A "remote" file whose path ends in .m3u or .pls is a remote
         * playlist too. Returns null for an unknown word.
         */
        public static TrackType fromString(String word, String file) {
            TrackType result = null;
            for (TrackType t : values()) {
                if (t.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    result = t;
                }
            }
            if (result == REMOTE_FILE && file != null && isPlaylistFile(file)) {
                result = REMOTE_PLAYLIST;
            }
            return result;
        }

        static boolean isPlaylistFile(String file) {
            String path = file.toLowerCase();
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            return path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls");
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same as no track: all text null, an asset type. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Anything not in the app's assets: a remote file or a live stream. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** A remote file that can be downloaded for offline play (not a live stream). */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** The same track: same location and kind. */
    public boolean isSame(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && type == other.type;
    }

    /** Two nulls are the same; a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a == b || a.isSame(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String url = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(url, title, description, type == null ? null : TrackType.valueOf(type));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
