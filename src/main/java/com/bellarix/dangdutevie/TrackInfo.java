package com.bellarix.dangdutevie;

/**
 * The tags read from a track file. Any field is null when the file does not carry it.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
