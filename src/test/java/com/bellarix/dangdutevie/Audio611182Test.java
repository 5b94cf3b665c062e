/*
 * Tests the Audio611182 screen as the launcher opens it: its fourth row, position 3, gives the
 * intent the screen is built from. setUp serves a one-entry playlist file and replaces the host's
 * /7.html handler with one that returns statusPage. Both handlers count their requests, so tests
 * can prove when the screen reuses saved or remembered results instead of asking again. The three
 * tests cover the playlist built and then reloaded at its saved row, playback driven from the
 * control bar and mirrored from AudioService, and the Track info dialog for a tagged file, a
 * stream's status, and a failed lookup.
 */
package com.bellarix.dangdutevie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screen Audio611182, opened from the launcher: its playlist through its manager, playback
 * through AudioService, and track info. Its track arrays name http://localhost:8089/..., served here.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio611182Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented on the server's thread, hence atomic; the first test expects 1 both before and
     * after the screen is reopened.
     */
    private final AtomicInteger playlistRequests = new AtomicInteger();
    /**
     * Counts lookups that reached the server; the track info test expects 2 after four lookups.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Volatile because the HTTP thread reads it while the test thread replaces it. Parsed as 3
     * current, online 1, peak 10, max 100, unique 2, bitrate 128 and the title "Artis - Lagu",
     * which the assertions below check.
     */
    private volatile String statusPage = "<html><body>3,1,10,100,2,128,Artis - Lagu</body></html>";
    private Host host;
    private AudioService service;
    private ActivityController<Audio611182> controller;
    private Audio611182 screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.server.createContext("/playlists/Audio611182.m3u", exchange -> {
            playlistRequests.incrementAndGet();
            // One entry with a path relative to the server; its title becomes the third row.
            reply(exchange, "#EXTM3U\n#EXTINF:3,Remote tone\n/audio/tone.ogg\n");
        });
        // The host already has a /7.html handler, since removeContext throws when none is bound,
        // and createContext rejects a path that is already taken.
        host.server.removeContext("/7.html");
        host.server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            reply(exchange, statusPage);
        });
        service = host.service(AudioService.class);
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric records the started activity without launching it, so the intent is taken
        // from the launcher and built by hand.
        list.performItemClick(null, 3, 3);
        controller = Robolectric.buildActivity(Audio611182.class, shadowOf(launcher).getNextStartedActivity())
                .setup();
        screen = controller.get();
        runServices();
    }

    @After
    public void tearDown() {
        // Its receivers leave the process-wide LocalBroadcastManager.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /**
     * The length sent is the UTF-8 byte count, which can differ from the string's length.
     */
    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void runServices() throws Exception {
        host.runServices();
    }

    /**
     * Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each round so
     * results posted from background threads get delivered.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) {
            fail("timed out");
        }
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so a row must be
     * scrolled into view first.
     */
    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * null means hidden, so assertNull checks visibility and "" checks an emptied but shown field.
     */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private LinearLayoutManager rows() {
        return (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
    }

    /**
     * The 300dp height keeps the three rows from all fitting completely, so the row scrolled to
     * can be told apart from the first row.
     */
    @Test
    @Config(qualifiers = "h300dp")
    public void thePlaylistIsExpandedFromTheArraysThenLoadedFromItsFileAtTheSamePosition() throws Exception {
        String[] titles = {"Tone F4", "Local radio", "Remote tone"};
        for (int i = 0; i < titles.length; i++) {
            rows().scrollToPosition(i);
            // Lets the scroll, the layout and the background playlist load finish before the row
            // is read.
            Host.idle(20);
            assertEquals(titles[i], text(row(i), android.R.id.text1));
        }
        assertEquals(1, playlistRequests.get());
        // Scrolling to row 2 leaves it as the first completely visible row; reopening must restore
        // this.
        assertEquals(2, rows().findFirstCompletelyVisibleItemPosition());

        // Opened again, the screen loads the saved playlist without expanding it, at the same row.
        Intent launch = screen.getIntent();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio611182.class, launch).setup();
        screen = controller.get();
        runServices();
        // The restored position must match the one saved when the first screen was destroyed.
        assertEquals(2, rows().findFirstCompletelyVisibleItemPosition());
        assertEquals("Remote tone", text(row(2), android.R.id.text1));
        // Still 1 request: the reopened screen read the saved playlist rather than fetching the
        // file again.
        assertEquals(1, playlistRequests.get());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio611182/tone_f4.ogg")) {
            // Gives the asset a duration of 65000 ms and a 10 ms preparation delay; 65000 ms is 65
            // s, so the total reads "1:05".
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(65000, 10));
        }
        View controls = screen.findViewById(R.id.music_controls);
        row(0).performClick();
        runServices();
        assertEquals("Tone F4", text(controls, R.id.track_title));
        assertEquals("1:05", text(controls, R.id.time_total));
        assertTrue(service.isPlaying());
        // Play and pause take turns in the bar, so while playing only pause is shown.
        assertFalse(controls.findViewById(R.id.play).isShown());

        controls.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(service.isPaused());
        assertTrue(controls.findViewById(R.id.play).isShown());
        // The time blinks while paused.
        View time = controls.findViewById(R.id.time_current);
        boolean shown = time.isShown();
        // Each 500 ms toggles the current time, and a second step restores the first state.
        Host.idle(500);
        assertEquals(!shown, time.isShown());
        Host.idle(500);
        assertEquals(shown, time.isShown());

        controls.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertTrue(time.isShown());
        controls.findViewById(R.id.stop).performClick();
        runServices();
        assertTrue(service.isStopped());
        assertTrue(controls.findViewById(R.id.play).isShown());
        // Stop empties the title but keeps the view visible, so text() gives "" and not null.
        assertEquals("", text(controls, R.id.track_title));
    }

    /** Picks Track info in a row's context menu; returns the dialog shown when the lookup ends. */
    private Dialog trackInfo(int position, BooleanSupplier done) throws InterruptedException {
        // The item's id carries the row position, and group 6 is the group the screen answers as
        // Track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
        // A progress dialog is up at once while the lookup runs in the background.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(done);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsATracksTagsAStreamsStatusOrAFailedLookupsToast() throws Exception {
        // Turns file-descriptor data sources into "asset@<offset>", so metadata registered under
        // the asset's start offset matches what the screen's retriever is given.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio611182/tone_f4.ogg")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Evie");
        }
        Dialog dialog = trackInfo(0, () -> ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals("Tone F4", text(info, R.id.title_text));
        assertEquals("Evie", text(info, R.id.artist_text));
        // A local file has no stream status, so that field is hidden.
        assertNull(text(info, R.id.shoutcast_text));
        dialog.dismiss();

        // The same dialog object is shown again, so waiting on dialog.isShowing() and reading info
        // from it both work.
        trackInfo(1, () -> dialog.isShowing());
        // The stream's own name, a blank line, then the title from the status line.
        assertEquals("Local radio\n\nArtis - Lagu", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status.startsWith(screen.getString(R.string.metadata_status_online) + "\n"
                + screen.getString(R.string.metadata_current_listeners, 3, 2) + "\n"));
        assertTrue(status.endsWith("\n" + screen.getString(R.string.metadata_bitrate, 128)));
        assertNull(text(info, R.id.artist_text));
        dialog.dismiss();

        // A status page without a status line: a toast, and the stream's next info has no lookup.
        statusPage = "<html><body>Not here</body></html>";
        // "Not here" has fewer than six comma fields, so the status parse fails and only a toast
        // appears.
        trackInfo(1, () -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The fourth lookup makes no request; the stream is shown by its name alone.
        trackInfo(1, () -> dialog.isShowing());
        assertEquals("Local radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(2, statusRequests.get());
    }
}
