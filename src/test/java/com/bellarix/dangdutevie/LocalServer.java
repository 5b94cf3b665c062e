package com.bellarix.dangdutevie;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the remote servers (stream host, HTTP files, remote playlists). Serves, on
 * 127.0.0.1:8089, what the track arrays name on localhost:8089: the remote playlists
 * (/playlists/*.m3u), a remote audio file (/audio/tone_g5.ogg) and the live stream's status page
 * (/7.html). Tests and the start (AppStart) use it; a test may add or replace contexts.
 */
public final class LocalServer {

    public static final String M3U = "#EXTM3U\n#EXTINF:2,Remote G5\nhttp://localhost:8089/audio/tone_g5.ogg\n"
            + "#EXTINF:-1,Remote radio\nhttp://localhost:8089/live/radio\n";
    /** The stream server's status line: listeners, online, peak, max, unique, bitrate, title. */
    public static final String STATUS_PAGE = "<html><body>3,1,5,100,4,128,Evening dangdut</body></html>";

    private LocalServer() {
    }

    /** Starts the server; another run on this machine may hold the port for a moment. */
    public static HttpServer start() throws Exception {
        HttpServer server = null;
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            } catch (BindException e) {
                if (tries > 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        serve(server, "/playlists/", "audio/x-mpegurl", M3U.getBytes(StandardCharsets.UTF_8));
        serve(server, "/audio/tone_g5.ogg", "audio/ogg",
                Files.readAllBytes(Paths.get("src/main/assets/Audio611180/tone_e5.ogg")));
        serve(server, "/7.html", "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
        server.start();
        return server;
    }

    public static void serve(HttpServer server, String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException e) {
                // the client stopped reading
            }
        });
    }
}
