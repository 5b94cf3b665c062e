package com.bellarix.dangdutevie;

import android.text.Html;

/**
 * A live stream server's status, read from its status page. The page holds one comma-separated
 * line: current listeners, stream status (non-zero = online), peak listeners, max listeners,
 * unique listeners, bitrate and the title now playing, which may itself contain commas.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String title;

    private ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** No stream details. Always the same instance, so callers compare it by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the status line out of a status page, e.g.
     * {@code <html><body>3,1,10,100,2,128,Artist - Song</body></html>}. Gives empty() when the
     * page holds no such line.
     */
    static ShoutcastInfo parse(String page) {
        if (page == null) {
            return EMPTY;
        }
        String line = Html.fromHtml(page).toString().trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 6) {
            return EMPTY;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields.length > 6 ? fields[6].trim() : "");
    }

    /** The title now playing; "" when the server reports none. */
    String getTitle() {
        return title;
    }
}
