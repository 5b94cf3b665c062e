package com.bellarix.dangdutevie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info: the lookup and metadata tasks, then each screen's Track info. */
@RunWith(Enclosed.class)
public class TrackInfoTest {

    /** Replies to path on server with status and body, counting the requests. */
    static AtomicInteger serve(HttpServer server, String path, int status, byte[] body) {
        // A new counter comes with each registration, so a test that replaces a handler counts
        // only the requests made after the replacement.
        AtomicInteger requests = new AtomicInteger();
        try {
            // removeContext throws IllegalArgumentException when nothing is registered at path;
            // removing first lets a test replace a handler already on the server.
            server.removeContext(path);
        } catch (IllegalArgumentException e) {
            // not served yet
        }
        // The handler runs on the server's own thread, which is why the count is an AtomicInteger
        // read later from the test thread.
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            // For HttpServer a length of 0 means chunked encoding and -1 means no body, so an
            // empty body is sent as -1.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            // Closing the response body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return requests;
    }

    /**
     * Polls up to 1000 times at 10 ms, about 10 seconds in all, idling the main looper each time
     * so that results the tasks post to the main thread get delivered.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) {
            fail("timed out");
        }
        // Runs whatever was posted in the same pass that made the condition true, such as dialog
        // updates that follow the listener call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An ID3v2 tag of the given version holding the frames (id, encoding byte, text bytes). */
    static byte[] id3(int version, Object... frames) throws IOException {
        // Each frame is a 4-byte id, a 4-byte size and 2 flag bytes, then the encoding byte and
        // the text; the size counts the encoding byte, so Latin-1 "Artis" gives 5 + 1 = 6.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 3) {
            byte[] text = (byte[]) frames[i + 2];
            int size = text.length + 1;
            body.write(((String) frames[i]).getBytes(StandardCharsets.ISO_8859_1));
            // Version 4 frame sizes are sync-safe and version 3 sizes are plain big-endian; they
            // differ only from 128 up, e.g. 203 gives {0,0,1,75} versus {0,0,0,203}.
            body.write(version == 4 ? syncSafe(size) : new byte[] {
                    (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
            // The two flag bytes stay zero; the cast chain unboxes the Integer and narrows it to
            // the encoding byte.
            body.write(new byte[] {0, 0, (byte) (int) (Integer) frames[i + 1]});
            body.write(text);
        }
        body.write(new byte[16]); // padding
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Tag header: "ID3", major version, revision 0, no flags.
        file.write(new byte[] {'I', 'D', '3', (byte) version, 0, 0});
        // The tag size excludes the 10-byte header and includes the padding, so a reader that
        // honours it lands exactly on the bytes written next.
        file.write(syncSafe(body.size()));
        body.writeTo(file);
        file.write(new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64}); // audio follows
        return file.toByteArray();
    }

    /**
     * Keeps 7 bits per byte with the high bit always clear, which covers sizes up to 2^28 - 1; 203
     * = 1*128 + 75 becomes {0,0,1,75}.
     */
    private static byte[] syncSafe(int n) {
        return new byte[] {(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f),
                (byte) (n & 0x7f)};
    }

    private static byte[] latin1(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The tasks' own rules, against servers on 127.0.0.1. */
    @RunWith(RobolectricTestRunner.class)
    public static class Tasks {
        /**
         * Each server started by a test, so that all of them are stopped after it.
         */
        private final List<HttpServer> servers = new ArrayList<>();

        @After
        public void stopServers() {
            for (HttpServer server : servers) {
                // A delay of 0 closes the server at once, without waiting for open exchanges.
                server.stop(0);
            }
        }

        /** Serves body with the given status at path; returns the server's base URL. */
        private String serve(String path, int status, byte[] body) throws IOException {
            // Port 0 lets the system pick a free port, which getAddress reports once bound.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            TrackInfoTest.serve(server, path, status, body);
            server.start();
            servers.add(server);
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        /** Records what a task reports through each kind of listener. */
        static class Recorder implements BackgroundTask.Listener, ShoutcastInfoTask.DownloadListener,
                MetadataListener {
            final List<String> calls = new ArrayList<>();
            ShoutcastInfo info;
            String data;
            String[] tags;
            TrackInfo track;
            boolean finished;

            @Override public void onReceivedData(String data) { this.data = data; calls.add("data"); }
            @Override public void onSuccess(Object result) { calls.add("success"); }
            @Override public void onError(int msgResId) { calls.add("error " + msgResId); }
            @Override public void receiveShoutcastInfo(ShoutcastInfo info) { this.info = info; }
            @Override public void onTrackInfo(String title, String artist, String album, String year) {
                tags = new String[] {title, artist, album, year};
            }
            @Override public void onFinished(String error) {
                // A null error stands for success, anything else for failure.
                calls.add(error == null ? "finished" : "failed");
                finished = true;
            }
            @Override public void onResult(ShoutcastInfo info) { this.info = info; finished = true; }
            /**
             * Records the URL together with the code, so a test can see that the failing request
             * was the one it asked for.
             */
            @Override public void onFailure(String url, int code) { calls.add(url + " " + code); }
            @Override public void onTrackInfo(TrackInfo track) { this.track = track; finished = true; }
        }

        @Test
        public void lookupReadsTheStatusLineOfTheStreamServersStatusPage() throws Exception {
            // The page is served at /7.html while the task is given base + "/;stream.mp3", so the
            // test shows the status page is found from the stream's host. Six numbers precede the
            // title, which itself holds a comma and an escaped ampersand.
            String base = serve("/7.html", 200, ("<html><body>12,1,40,100,9,128,Band &amp; Co - Song, live"
                    + "</body></html>").getBytes(StandardCharsets.UTF_8));
            Recorder r = new Recorder();
            new ShoutcastInfoTask((BackgroundTask.Listener) r).execute(base + "/;stream.mp3");
            await(() -> r.finished);

            // BackgroundTask.Listener hears of the raw page, then success, then the end.
            assertEquals(List.of("data", "success", "finished"), r.calls);
            ShoutcastInfo info = r.info;
            // The six numbers land in order in currentListeners, online, peakListeners,
            // maxListeners, uniqueListeners and bitrate.
            assertEquals(List.of(12, 1, 40, 100, 9, 128), List.of(info.currentListeners, info.online,
                    info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
            assertEquals("Band & Co - Song, live", info.getTitle());
            // Audio611178 parses the page it receives itself.
            assertEquals(128, ShoutcastInfo.parse(r.data).bitrate);
            // A page without the status line parses to the shared empty instance, compared by
            // identity.
            assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<html><body>busy</body></html>"));
        }

        @Test
        public void aFailedLookupReportsItsCodeThenNoStreamDetails() throws Exception {
            int closedPort;
            // The socket is closed at once, so connecting to that port afterwards is refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            String unreachable = "http://127.0.0.1:" + closedPort + "/stream";
            String noStatus = serve("/7.html", 200, latin1("<html><body>Not here</body></html>")) + "/s";
            String busy = serve("/7.html", 503, new byte[0]) + "/s";

            String[] urls = {unreachable, noStatus, busy};
            // An HTTP error is reported with its own status (503), the other two cases with the
            // task's own constants.
            int[] codes = {ShoutcastInfoTask.ERROR_UNREACHABLE, ShoutcastInfoTask.ERROR_NO_STATUS, 503};
            for (int i = 0; i < urls.length; i++) {
                Recorder r = new Recorder();
                // Through a DownloadListener only onFailure enters calls, while onResult still
                // delivers the empty info and ends the wait.
                new ShoutcastInfoTask((ShoutcastInfoTask.DownloadListener) r).execute(urls[i]);
                await(() -> r.finished);
                assertEquals(List.of(urls[i] + " " + codes[i]), r.calls);
                assertSame(ShoutcastInfo.empty(), r.info);
            }
            // The screens' own listeners hear of a failure through onError and onFinished.
            Recorder r = new Recorder();
            new ShoutcastInfoTask((BackgroundTask.Listener) r).execute(unreachable);
            await(() -> r.finished);
            assertEquals(List.of("error " + R.string.unable_to_get_track_info, "failed"), r.calls);
            assertSame(ShoutcastInfo.empty(), r.info);
        }

        @Test
        public void aRemoteFilesTagsAreReadFromTheStartOfTheFileOverHttp() throws Exception {
            // 40 copies of "Lagu " plus "é" are 201 characters, 202 bytes in UTF-8, so the frame
            // size of 203 is over 127 and the sync-safe encoding matters.
            String longTitle = "Lagu ".repeat(40) + "é";
            // Encodings 3, 0 and 1 carry UTF-8, Latin-1 and UTF-16, which Java writes with a
            // byte-order mark; the TDRC date "2019-05-01" must come back as the year "2019".
            String base = serve("/v4.mp3", 200, id3(4,
                    "TIT2", 3, longTitle.getBytes(StandardCharsets.UTF_8),
                    "TPE1", 0, latin1("Artis"),
                    "TALB", 1, "Album ü".getBytes(StandardCharsets.UTF_16),
                    "TDRC", 0, latin1("2019-05-01")));
            Recorder r = new Recorder();
            new HttpMetadataTask((MetadataListener) r).execute(base + "/v4.mp3");
            await(() -> r.finished);
            assertEquals(List.of(longTitle, "Artis", "Album ü", "2019"),
                    Arrays.asList(r.track.title, r.track.artist, r.track.album, r.track.year));

            // In the version 3 tag the title becomes 402 bytes of UTF-16BE, frame size 403 =
            // {0,0,1,147} in plain big-endian, and the year comes from TYER.
            String v3 = serve("/v3.mp3", 200, id3(3, "TYER", 0, latin1("1999"),
                    "TIT2", 2, longTitle.getBytes(StandardCharsets.UTF_16BE))) + "/v3.mp3";
            Recorder r3 = new Recorder();
            new HttpMetadataTask((BackgroundTask.Listener) r3).execute(v3);
            await(() -> r3.finished);
            // Frames that are absent come back as null, not as empty strings.
            assertEquals(Arrays.asList(longTitle, null, null, "1999"), Arrays.asList(r3.tags));
            // info is only set by receiveShoutcastInfo or onResult, so the task passed the empty
            // info on to this listener.
            assertSame(ShoutcastInfo.empty(), r3.info);

            // A 404 with no body: the MetadataListener gets no track, and the
            // BackgroundTask.Listener gets an error, four null tags and a failed end.
            String missing = serve("/gone.mp3", 404, new byte[0]) + "/gone.mp3";
            Recorder r404 = new Recorder();
            new HttpMetadataTask((MetadataListener) r404).execute(missing);
            await(() -> r404.finished);
            assertNull(r404.track);
            Recorder rFail = new Recorder();
            new HttpMetadataTask((BackgroundTask.Listener) rFail).execute(missing);
            await(() -> rFail.finished);
            assertEquals(List.of("error " + R.string.unable_to_get_track_info, "failed"), rFail.calls);
            assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(rFail.tags));
        }
    }

    /** Track info from each screen's context menu, with the remote tracks served on this machine. */
    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Screens {
        /**
         * Each parameter is the simple name of an activity class in this package, loaded by
         * reflection in open.
         */
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> screens() {
            return Arrays.asList(new Object[][] {{"Audio611178"}, {"Audio611180"}, {"Audio611181"},
                    {"Audio611183"}});
        }

        private final String screen;
        private Host host;
        private ActivityController<? extends Activity> controller;
        private Activity activity;
        private AudioItem asset;
        private AudioItem remote;
        private AudioItem live;

        public Screens(String screen) {
            this.screen = screen;
        }

        @Before
        public void open() throws Exception {
            host = new Host();
            controller = Robolectric.buildActivity(
                    Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class))
                    .setup();
            activity = controller.get();
            // The expandable screens load their playlist through their manager.
            host.runServices();
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
                    .getAdapter();
            // Walking backwards means the last assignment of each kind is the lowest position, so
            // asset, live and remote each hold the first such item in playlist order.
            for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
                AudioItem item = adapter.getItem(i);
                if (item.isAsset()) {
                    asset = item;
                } else if (item.type.isLiveStream()) {
                    live = item;
                } else {
                    remote = item;
                }
            }
        }

        @After
        public void close() {
            // Takes the activity through pause, stop and destroy before stopping the host.
            controller.pause().stop().destroy();
            host.stop();
        }

        private int position(AudioItem item) {
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
                    .getAdapter();
            // No upper bound: the loop relies on item being in the adapter.
            for (int i = 0; ; i++) {
                if (adapter.getItem(i) == item) {
                    return i;
                }
            }
        }

        /**
         * Picks Track info for item; returns the info dialog, or null when none followed. Android
         * prepares a managed dialog on every showDialog, Robolectric's ShadowActivity only when it
         * creates one (and its removeDialog just forgets the dialog), so a finished info dialog is
         * dismissed and dropped first, and the lookup has ended once dialog 3 is dropped.
         */
        private Dialog trackInfo(AudioItem item) throws InterruptedException {
            Dialog old = shadowOf(activity).getDialogById(2);
            if (old != null) {
                old.dismiss();
                activity.removeDialog(2);
            }
            // A menu item whose id is the item's playlist position, in group 6.
            RoboMenuItem menuItem = new RoboMenuItem(position(item));
            menuItem.setGroupId(6);
            assertTrue(activity.onContextItemSelected(menuItem));
            // Selecting the item shows the progress dialog straight away, before any lookup
            // result.
            assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
            await(() -> shadowOf(activity).getDialogById(3) == null);
            Dialog dialog = shadowOf(activity).getDialogById(2);
            // Null when the screen reported the outcome some other way, for instance by a toast,
            // instead of showing the info dialog.
            return dialog != null && dialog.isShowing() ? dialog : null;
        }

        /** The text of a visible view in dialog, null for a hidden one. */
        private static String text(Dialog dialog, int id) {
            TextView view = dialog.findViewById(id);
            // Any visibility other than VISIBLE, INVISIBLE as well as GONE, counts as hidden.
            return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }

        private boolean is(String... screens) {
            return Arrays.asList(screens).contains(screen);
        }

        @Test
        public void anAssetARemoteFileAndALiveStreamShowTheirInfo() throws Exception {
            // Maps a file descriptor to a key built from its offset, so metadata registered under
            // "asset@" plus the asset's start offset is what the shadow retriever returns for that
            // asset.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            try (AssetFileDescriptor afd = activity.getAssets().openFd(screen + "/" + asset.url)) {
                String key = "asset@" + afd.getStartOffset();
                ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag A");
                ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Evie");
            }
            Dialog dialog = trackInfo(asset);
            // Only Audio611183 shows a file's tags; the others show the playlist's title.
            assertEquals(is("Audio611183") ? "Tag A" : asset.title, text(dialog, R.id.title_text));
            assertEquals(is("Audio611183") ? "Evie" : null, text(dialog, R.id.artist_text));
            assertEquals(asset.description, text(dialog, R.id.description_text));
            dialog.dismiss();

            // Replaces the handler for the remote file on the Host's server with an ID3 tag; the
            // counter shows the file is fetched exactly once per lookup.
            AtomicInteger fileRequests = serve(host.server, "/audio/tone_g5.ogg", 200,
                    id3(4, "TIT2", 0, latin1("Tag G"), "TALB", 0, latin1("Album G")));
            dialog = trackInfo(remote);
            assertEquals(1, fileRequests.get());
            assertEquals(is("Audio611183") ? "Tag G" : remote.title, text(dialog, R.id.title_text));
            assertEquals(is("Audio611183") ? "Album G" : null, text(dialog, R.id.album_text));
            assertEquals(remote.description, text(dialog, R.id.description_text));
            dialog.dismiss();

            dialog = trackInfo(live);
            // The live item shows its title, a blank line and the stream's current title, with the
            // status as one line per field and listeners shown with their unique count in
            // brackets.
            assertEquals(live.title + "\n\nEvening dangdut", text(dialog, R.id.title_text));
            assertEquals("Online\nListeners: 3 (4 unique)\nPeak listeners: 5\nMaximum listeners: 100\nBitrate: 128 kbps",
                    text(dialog, R.id.shoutcast_text));
            assertEquals(live.description, text(dialog, R.id.description_text));
        }

        @Test
        public void aFailedLookupIsRememberedAndTheNextRequestSkipsIt() throws Exception {
            // A status page without the status line makes the first lookup fail; the counter then
            // proves that the second lookup sends no request.
            AtomicInteger statusRequests = serve(host.server, "/7.html", 200,
                    latin1("<html><body>Not here</body></html>"));
            Dialog dialog = trackInfo(live);
            // Audio611180 reports the failure in a toast, the others show the info without status.
            if (is("Audio611180")) {
                assertNull(dialog);
                assertEquals(activity.getString(R.string.unable_to_get_track_info),
                        ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(live.title, text(dialog, R.id.title_text));
                assertNull(text(dialog, R.id.shoutcast_text));
                dialog.dismiss();
            }
            dialog = trackInfo(live);
            assertEquals(live.title, text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals(1, statusRequests.get());
        }

        @Test
        public void aMissingAssetOrItemEndsAsTheScreenSays() throws Exception {
            // Pointing the asset at a file the assets do not hold makes the lookup fail.
            asset.url = "missing.ogg";
            Dialog dialog = trackInfo(asset);
            if (is("Audio611178")) {
                assertNull(dialog);
                assertEquals(activity.getString(R.string.error_requesting_metadata, asset.title),
                        ShadowToast.getTextOfLatestToast());
            } else if (is("Audio611180")) {
                assertNull(dialog);
                assertNull(ShadowToast.getLatestToast());
            } else {
                assertEquals(asset.title, text(dialog, R.id.title_text));
                assertEquals(asset.description, text(dialog, R.id.description_text));
                dialog.dismiss();
            }

            // The progress dialog without an item to look up (e.g. restored after its lookup ended).
            ShadowToast.reset();
            // Shows the progress dialog with no lookup pending; only Audio611178 answers with a
            // toast naming no track.
            activity.showDialog(3);
            await(() -> shadowOf(activity).getDialogById(3) == null);
            assertEquals(is("Audio611178")
                    ? activity.getString(R.string.error_requesting_metadata, activity.getString(R.string.no_track))
                    : null, ShadowToast.getTextOfLatestToast());
        }

        @Test
        public void aLookupPendingAtARotationRunsAgainBeforeThePlaylistHasLoaded() throws Exception {
            // Starts a lookup and recreates the activity without waiting for the result.
            RoboMenuItem menuItem = new RoboMenuItem(position(asset));
            menuItem.setGroupId(6);
            assertTrue(activity.onContextItemSelected(menuItem));
            controller.recreate();
            activity = controller.get();
            // As the platform does, the progress dialog comes back before the manager has loaded
            // the playlist.
            activity.showDialog(3);
            await(() -> shadowOf(activity).getDialogById(3) == null);
            assertEquals(asset.description, text(shadowOf(activity).getDialogById(2), R.id.description_text));
        }

        @Test
        public void theInfoDialogOutlivesARotation() throws Exception {
            Dialog dialog = trackInfo(live);
            String title = text(dialog, R.id.title_text);
            String status = text(dialog, R.id.shoutcast_text);

            controller.recreate();
            activity = controller.get();
            // Lets the recreated screen load its playlist again before the dialog is restored.
            host.runServices();
            // Android re-creates and prepares a managed dialog from the saved state; Robolectric's
            // ShadowActivity keeps no managed dialogs, so the test does what the platform would.
            assertTrue(activity.showDialog(2, null));
            Dialog restored = shadowOf(activity).getDialogById(2);
            // The restored dialog is a new instance whose title and status texts must match those
            // shown before the rotation.
            assertFalse(restored == dialog);
            assertEquals(title, text(restored, R.id.title_text));
            assertEquals(status, text(restored, R.id.shoutcast_text));
        }
    }
}
