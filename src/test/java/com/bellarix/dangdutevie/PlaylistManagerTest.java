/*
 * Exercises the six playlist manager IntentServices through their action intents and checks the
 * broadcasts they send, the status they store and the playlist they hold. Each Pm record derives a
 * manager's action and extra prefixes from its class name and domain and carries references to its
 * static status, get and set helpers, so one test body can loop over all six. setUp starts the
 * local HTTP server with an extra context for the Audio611178 remote playlist, clears every
 * current playlist and registers one receiver for every broadcast name of every manager. handle
 * runs one intent and idles the main looper to deliver broadcasts; broadcasts returns their names
 * and empties the list.
 */
package com.bellarix.dangdutevie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The six playlist managers, each started by its own intents. The track arrays of the screens
 * name http://localhost:8089/..., so the remote playlist is served there.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String M3U = "#EXTM3U\n#EXTINF:2,Remote G5\n/audio/tone_g5.ogg\n"
            + "#EXTINF:-1,Radio two\nhttp://localhost:8089/live/radio2\n";
    /**
     * SAVE and LOAD share this name; the first test deletes the file after each manager.
     */
    private static final String FILE = "test_playlist.json";

    /** A manager: its class, its action and extra prefixes, and its static helpers. */
    private static final class Pm {
        final Class<? extends IntentService> type;
        final String action;
        final String extra;
        /**
         * readStatus for the first three managers, getStatus for the others; both take a context
         * and return a PlaylistStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Pm(Class<? extends IntentService> type, String domain, Function<ContextWrapper, PlaylistStatus> status,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.type = type;
            // For Audio611178_PlaylistManager with domain example this gives
            // com.example.dangdutevie.Audio611178.PlaylistManager., to which "action." or
            // "broadcast." and a name are appended.
            this.action = "com." + domain + ".dangdutevie." + type.getSimpleName().replace('_', '.') + ".";
            // Extras share one prefix per domain, such as
            // com.example.dangdutevie.PlaylistManager.extra.FILENAME.
            this.extra = "com." + domain + ".dangdutevie.PlaylistManager.extra.";
            this.status = status;
            this.current = current;
            this.setCurrent = setCurrent;
        }
    }

    /**
     * All but Audio611182 use the example domain; that one uses bellarix, so its actions and
     * extras differ in that word. Index 2 is Audio611180, 3 is Audio611181, 4 is Audio611182.
     */
    private static final Pm[] MANAGERS = {
        new Pm(Audio611175_PlaylistManager.class, "example", Audio611175_PlaylistManager::readStatus,
                Audio611175_PlaylistManager::getCurrentPlaylist, Audio611175_PlaylistManager::setCurrentPlaylist),
        new Pm(Audio611178_PlaylistManager.class, "example", Audio611178_PlaylistManager::readStatus,
                Audio611178_PlaylistManager::getCurrentPlaylist, Audio611178_PlaylistManager::setCurrentPlaylist),
        new Pm(Audio611180_PlaylistManager.class, "example", Audio611180_PlaylistManager::readStatus,
                Audio611180_PlaylistManager::getCurrentPlaylist, Audio611180_PlaylistManager::setCurrentPlaylist),
        new Pm(Audio611181_PlaylistManager.class, "example", Audio611181_PlaylistManager::getStatus,
                Audio611181_PlaylistManager::getCurrentPlaylist, Audio611181_PlaylistManager::setCurrentPlaylist),
        new Pm(Audio611182_PlaylistManager.class, "bellarix", Audio611182_PlaylistManager::getStatus,
                Audio611182_PlaylistManager::getCurrentPlaylist, Audio611182_PlaylistManager::setCurrentPlaylist),
        new Pm(Audio611183_PlaylistManager.class, "example", Audio611183_PlaylistManager::getStatus,
                Audio611183_PlaylistManager::getCurrentPlaylist, Audio611183_PlaylistManager::setCurrentPlaylist),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // HttpServer routes a request to the context with the longest matching path, so this one
        // serves the Audio611178 playlist while other paths under /playlists/ get LocalServer's
        // M3U.
        server.createContext("/playlists/Audio611178.m3u", exchange -> {
            byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Pm pm : MANAGERS) {
            // The current playlist is held behind static helpers and survives from one test to the
            // next, so each is cleared first.
            pm.setCurrent.accept(null);
            // Five names for each of six managers put thirty actions into one filter.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(pm.action + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private static Intent intent(Pm pm, String action) {
        // For example, the Audio611178 manager's SAVE is
        // com.example.dangdutevie.Audio611178.PlaylistManager.action.SAVE.
        return new Intent(pm.action + "action." + action);
    }

    private static Intent expand(Pm pm, String screen) {
        Context c = RuntimeEnvironment.getApplication();
        Intent i = intent(pm, "EXPAND");
        for (String kind : new String[] {"files", "titles", "descriptions", "types"}) {
            // Resource lookup by name, e.g. Audio611178_track_files; a missing array yields 0.
            int id = c.getResources().getIdentifier(screen + "_track_" + kind, "array", c.getPackageName());
            // Keys become FILES, TITLES, DESCRIPTIONS and TRACK_TYPES, each followed by _RES_ID.
            String key = kind.equals("types") ? "TRACK_TYPES" : kind.toUpperCase();
            i.putExtra(pm.extra + key + "_RES_ID", id);
        }
        return i.putExtra(pm.extra + "FILENAME", FILE);
    }

    private IntentServiceController<? extends IntentService> handle(Pm pm, Intent intent) {
        // handleIntent calls the service's onHandleIntent on this thread, so the work is done when
        // it returns.
        IntentServiceController<? extends IntentService> c =
                Robolectric.buildIntentService(pm.type, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so they reach received only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private List<String> broadcasts(Pm pm) {
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // Cuts the manager's action prefix and "broadcast." from each action, so every
            // received intent is read as pm's; clearing afterwards keeps managers from mixing.
            names.add(i.getAction().substring(pm.action.length() + "broadcast.".length()));
        }
        received.clear();
        return names;
    }

    private static Playlist template() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        // Its folder part, Audio611178, is the folder the expanded playlist is expected to report.
        builder.name = "Audio611178/playlist_1052667_910703_611178";
        builder.playlistId = "com.bellarix.dangdutevie.Audio611178";
        return builder.build();
    }

    /** EXPAND with the remote .m3u, SAVE, then LOAD of the saved file, for each manager. */
    @Test
    public void expandSaveAndLoadThroughEveryManager() {
        for (Pm pm : MANAGERS) {
            // EXPAND works on the current playlist, so a template with name and id is installed
            // first.
            pm.setCurrent.accept(template());
            handle(pm, expand(pm, "Audio611178"));
            assertEquals(pm.type.getSimpleName(), List.of("PLAYLIST_EXPANDED"), broadcasts(pm));
            assertEquals(PlaylistStatus.EXPANDED, pm.status.apply(app));
            Playlist expanded = pm.current.get();
            assertEquals("Audio611178", expanded.folder);
            // Four items: an asset and a live stream from the screen's arrays, then the two
            // entries of the served M3U.
            assertEquals(4, expanded.size());
            assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(0).type);
            assertTrue(expanded.getItem(1).type.isLiveStream());
            assertEquals("http://localhost:8089/audio/tone_g5.ogg", expanded.getItem(2).url);
            assertEquals("Remote G5", expanded.getItem(2).title);
            assertTrue(expanded.getItem(2).isDownloadable());
            assertTrue(expanded.getItem(3).type.isLiveStream());

            handle(pm, intent(pm, "SAVE").putExtra(pm.extra + "FILENAME", FILE));
            assertEquals(List.of("PLAYLIST_SAVED"), broadcasts(pm));
            assertEquals(PlaylistStatus.SAVED, pm.status.apply(app));
            assertTrue(new File(app.getFilesDir(), FILE).isFile());

            // With the current playlist cleared, only LOAD can set the one read below.
            pm.setCurrent.accept(null);
            handle(pm, intent(pm, "LOAD").putExtra(pm.extra + "FILENAME", FILE));
            assertEquals(List.of("PLAYLIST_LOADED"), broadcasts(pm));
            // A file just saved loads as FRESH.
            assertEquals(PlaylistStatus.FRESH, pm.status.apply(app));
            Playlist loaded = pm.current.get();
            assertEquals("com.bellarix.dangdutevie.Audio611178", loaded.id);
            assertEquals(4, loaded.size());
            assertEquals(expanded.getItem(3).url, loaded.getItem(3).url);
            assertTrue(loaded.hasSameOrder(expanded));
            new File(app.getFilesDir(), FILE).delete();
        }
    }

    /** A file saved two days ago is stale under the default age of one day; no file is NOT_FOUND. */
    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        Pm pm = MANAGERS[2];
        pm.setCurrent.accept(template());
        handle(pm, intent(pm, "SAVE").putExtra(pm.extra + "FILENAME", FILE));
        JSONObject json;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.openFileInput(FILE), StandardCharsets.UTF_8))) {
            // The saved file is one JSON line; only its timestamp changes.
            json = new JSONObject(in.readLine());
        }
        // 2 × 86,400,000 ms puts it two days back, past the one-day default age.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Drops the SAVE broadcast so received.get(0) below is the LOAD result.
        received.clear();
        pm.setCurrent.accept(null);
        handle(pm, intent(pm, "LOAD").putExtra(pm.extra + "FILENAME", FILE));
        assertEquals(PlaylistStatus.STALE, pm.status.apply(app));
        // Read before broadcasts(pm) empties received.
        assertEquals("STALE", received.get(0).getStringExtra(pm.extra + "STATUS"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts(pm));
        assertNull(pm.current.get());

        Pm other = MANAGERS[4];
        // A file never saved, under the bellarix manager.
        handle(other, intent(other, "LOAD").putExtra(other.extra + "FILENAME", "none.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, other.status.apply(app));
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(other.extra + "STATUS"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts(other));
    }

    /** An EXPAND after CANCEL ends in CANCELLED_EXPANDING with one ERROR, in every manager. */
    @Test
    public void expandAfterCancelIsCancelledOnce() {
        for (Pm pm : MANAGERS) {
            pm.setCurrent.accept(template());
            IntentServiceController<? extends IntentService> c =
                    Robolectric.buildIntentService(pm.type, expand(pm, "Audio611178")).create();
            // CANCEL goes through onStartCommand before the EXPAND intent is handled, so expansion
            // starts with the cancel already received.
            c.get().onStartCommand(intent(pm, "CANCEL"), 0, 1);
            c.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pm.type.getSimpleName(), PlaylistStatus.CANCELLED_EXPANDING, pm.status.apply(app));
            // Exactly one ERROR and no PLAYLIST_EXPANDED.
            assertEquals(pm.type.getSimpleName(), List.of("ERROR"), broadcasts(pm));
        }
    }

    /** A remote playlist that cannot be fetched fails the expansion. */
    @Test
    public void unreachableRemotePlaylistIsAnExpandError() {
        // Only LocalServer's /playlists/ context is removed; setUp's Audio611178 context stays.
        server.removeContext("/playlists/");
        Pm pm = MANAGERS[3];
        pm.setCurrent.accept(template());
        handle(pm, expand(pm, "Audio611181"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, pm.status.apply(app));
        assertEquals(List.of("ERROR"), broadcasts(pm));
    }

    /** The static helpers read the stored status. */
    @Test
    public void statusHelpersReadTheStoredStatus() {
        // The preferences file is named by the manager's action prefix without its trailing dot.
        app.getSharedPreferences("com.example.dangdutevie.Audio611178.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        assertEquals(PlaylistStatus.EXPANDING, Audio611178_PlaylistManager.readStatus(app));
        assertTrue(Audio611178_PlaylistManager.isExpanding(app));
        // EXPANDING counts as loading too.
        assertTrue(Audio611178_PlaylistManager.isLoading(app));
        app.getSharedPreferences("com.example.dangdutevie.Audio611183.PlaylistManager", 0).edit()
                .putString("STATUS", "SAVING").commit();
        assertTrue(Audio611183_PlaylistManager.isSavingOrExpanding(app));
        // SAVING counts for isSavingOrExpanding but not for isLoadingOrExpanding.
        assertFalse(Audio611183_PlaylistManager.isLoadingOrExpanding(app));
        // No status stored for this manager reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio611180_PlaylistManager.readStatus(app));
    }

    /** The track types choose the path: a remote playlist makes the arrays expandable. */
    @Test
    public void arraysChooseThePlaylistPath() {
        // Audio611178's arrays name a remote playlist and need EXPAND; Audio611180's do not, and
        // their tracks are built directly below.
        assertTrue(Playlist.isExpandable(app, R.array.Audio611178_track_types, R.array.Audio611178_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio611180_track_types, R.array.Audio611180_track_files));
        Playlist plain = new Playlist.Builder(app).withTracks(app, R.array.Audio611180_track_files,
                R.array.Audio611180_track_titles, R.array.Audio611180_track_descriptions,
                R.array.Audio611180_track_types).build();
        assertEquals(4, plain.size());
        assertTrue(plain.getItem(1).isAsset());
        assertTrue(plain.getItem(2).isDownloadable());
        assertTrue(plain.getItem(3).type.isLiveStream());
    }
}
