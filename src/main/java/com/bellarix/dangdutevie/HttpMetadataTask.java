/*
 * On the worker thread, doInBackground opens the URL, rejects any non-2xx status and parses the
 * leading tag into a TrackInfo, using the title, or "", as the result's data.
 * BackgroundTask.onPostExecute then calls deliver, which passes the tags through deliverTags to
 * the Listener and to the MetadataListener if one was given. The two constructors choose which of
 * the two receives them.
 */
package com.bellarix.dangdutevie;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the tags of a remote track over HTTP. Only the start of the file is fetched: the ID3v2
 * tag (versions 2.3 and 2.4) that leads it. A file without such a tag has no tags, which is not a
 * failure; an HTTP error status or a failed connection is.
 */
final class HttpMetadataTask extends BackgroundTask<String> {
    private final MetadataListener metadataListener;

    HttpMetadataTask(Listener listener) {
        super(listener);
        this.metadataListener = null;
    }

    HttpMetadataTask(MetadataListener metadataListener) {
        // An empty Listener whose default methods do nothing, so only the MetadataListener sees
        // results.
        super(new Listener() {
        });
        this.metadataListener = metadataListener;
    }

    @Override
    protected Result doInBackground(String... urls) {
        Result result = new Result();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                int code = connection.getResponseCode();
                // For example 204 passes, while 301 gives 3 and fails, carrying 301 as the code.
                if (code / 100 != 2) {
                    return result.fail("HTTP " + code + ": " + urls[0], code);
                }
                result.track = readTag(new DataInputStream(
                        new BufferedInputStream(connection.getInputStream())));
                // Success always gives onReceivedData a non-null string.
                result.data = result.track.title != null ? result.track.title : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Code -1 marks a failure that has no HTTP status.
            result.fail(e.toString(), -1);
        }
        return result;
    }

    @Override
    void deliver(Result result) {
        deliverTags(result, metadataListener);
    }

    private static TrackInfo readTag(DataInputStream in) throws IOException {
        byte[] header = new byte[10];
        try {
            // A body shorter than 10 bytes has no tag; this is a result, not a failure.
            in.readFully(header);
        } catch (EOFException e) {
            return new TrackInfo(null, null, null, null);
        }
        // Header bytes: "ID3" at 0 to 2, the major version at 3, the flags at 5 and the size at 6
        // to 9.
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3 || version > 4) {
            return new TrackInfo(null, null, null, null);
        }
        // The size excludes the 10-byte header: bytes 00 00 02 01 give 2<<7 | 1 = 257.
        int size = syncSafe(header, 6);
        byte[] tag = new byte[size];
        // A body shorter than the declared size throws EOFException here, which makes the run a
        // failure.
        in.readFully(tag);
        int pos = 0;
        if ((header[5] & 0x40) != 0) {
            // An extended header comes first; in 2.4 its size counts itself, in 2.3 it does not.
            pos = version == 4 ? syncSafe(tag, 0) : bigEndian(tag, 0) + 4;
        }
        String title = null;
        String artist = null;
        String album = null;
        String year = null;
        // Stops at padding, whose first byte is 0, or when fewer than 10 bytes are left for a
        // frame header.
        while (pos + 10 <= size && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            // Bytes 00 00 01 00 read as 256 in 2.3 but as 128 in 2.4, where each byte carries 7
            // bits.
            int frameSize = version == 4 ? syncSafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            pos += 10;
            // A zero or overrunning frame size ends parsing, keeping the tags found so far.
            if (frameSize <= 0 || pos + frameSize > size) {
                break;
            }
            if ("TIT2".equals(id)) {
                title = text(tag, pos, frameSize);
            } else if ("TPE1".equals(id)) {
                artist = text(tag, pos, frameSize);
            } else if ("TALB".equals(id)) {
                album = text(tag, pos, frameSize);
            } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                // TDRC holds a timestamp such as 2019-05-01; its year is the first four digits.
                year = text(tag, pos, frameSize);
                if (year != null && year.length() > 4) {
                    year = year.substring(0, 4);
                }
            }
            pos += frameSize;
        }
        return new TrackInfo(title, artist, album, year);
    }

    /** A text frame: an encoding byte, then the text; only its first value is kept. */
    private static String text(byte[] tag, int pos, int length) {
        Charset charset;
        // Encoding 0 (and any unknown value) is Latin-1; 1 is UTF-16 with a byte-order mark, which
        // the UTF_16 decoder consumes.
        switch (tag[pos]) {
            case 1:
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
                break;
        }
        String text = new String(tag, pos + 1, length - 1, charset);
        // Cutting at the first NUL drops a terminator and any further values.
        int end = text.indexOf('\0');
        if (end >= 0) {
            text = text.substring(0, end);
        }
        // An empty frame counts as absent.
        return text.length() > 0 ? text : null;
    }

    /**
     * Each byte holds 7 bits, giving a 28-bit value.
     */
    private static int syncSafe(byte[] b, int pos) {
        return (b[pos] & 0x7f) << 21 | (b[pos + 1] & 0x7f) << 14 | (b[pos + 2] & 0x7f) << 7
                | (b[pos + 3] & 0x7f);
    }

    /**
     * A plain 32-bit value, used for 2.3 frame and extended-header sizes.
     */
    private static int bigEndian(byte[] b, int pos) {
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8
                | (b[pos + 3] & 0xff);
    }
}
