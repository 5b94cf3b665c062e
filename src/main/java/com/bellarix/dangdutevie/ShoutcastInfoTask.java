package com.bellarix.dangdutevie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream's status: fetches the status page (/7.html) of the server the stream
 * URL names and parses it into a ShoutcastInfo.
 */
final class ShoutcastInfoTask extends BackgroundTask<String> {
    /** Failure code: the status page could not be reached or read. */
    static final int ERROR_UNREACHABLE = -1;
    /** Failure code: the server answered, but not with a status line. */
    static final int ERROR_NO_STATUS = -3;

    /** Receives a lookup's result; after a failure, onResult follows with ShoutcastInfo.empty(). */
    interface DownloadListener {
        void onResult(ShoutcastInfo info);

        /**
         * @param url  the stream URL that was looked up
         * @param code ERROR_UNREACHABLE, ERROR_NO_STATUS, or the HTTP status the page came with
         */
        void onFailure(String url, int code);
    }

    private final DownloadListener downloadListener;
    private String url;

    ShoutcastInfoTask(Listener listener) {
        super(listener);
        this.downloadListener = null;
    }

    ShoutcastInfoTask(DownloadListener downloadListener) {
        super(new Listener() {
        });
        this.downloadListener = downloadListener;
    }

    @Override
    protected Result doInBackground(String... urls) {
        url = urls[0];
        Result result = new Result();
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return result.fail("HTTP " + code + ": " + page, code);
                }
                String text = read(connection, page);
                ShoutcastInfo info = ShoutcastInfo.parse(text);
                if (info == ShoutcastInfo.empty()) {
                    return result.fail("No status line: " + page, ERROR_NO_STATUS);
                }
                result.data = text;
                result.info = info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            result.fail(e.toString(), ERROR_UNREACHABLE);
        }
        return result;
    }

    /** Reads the page, publishing the progress against its announced length. */
    private String read(HttpURLConnection connection, URL page) throws IOException {
        int length = connection.getContentLength();
        InputStream in = connection.getInputStream();
        // Known once the response has come: a redirect means the page came from another address.
        int redirected = connection.getURL().toString().equals(page.toString()) ? 0 : 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                if (length > 0) {
                    publishProgress(Math.min(100, out.size() * 100 / length), redirected);
                }
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    void deliver(Result result) {
        if (downloadListener != null) {
            if (result.error != null) {
                downloadListener.onFailure(url, result.code);
            }
            downloadListener.onResult(result.info);
        }
    }
}
