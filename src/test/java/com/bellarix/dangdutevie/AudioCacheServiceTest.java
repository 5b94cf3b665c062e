/*
 * Tests AudioCacheService against a local HTTP server: downloads with autoplay and overwrite,
 * delete, cancel, failing answers, saving and loading cache files, and a screen that binds the
 * service. Tests call onStartCommand directly, and await() repeatedly delivers each service the
 * chain starts, reusing one controller per class, then idles the main looper. Local broadcasts
 * land in received in arrival order, and index() and statusChangedTo() search that list, so tests
 * clear it before a step whose broadcasts they check. setUp forgets the maps registered statically
 * under the test's file names, so one test's state does not reach the next.
 */
package com.bellarix.dangdutevie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService with its helper services, against an HTTP server on 127.0.0.1. Robolectric
 * runs no started service by itself, so the test starts each service the chain asks for
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver) and lets the main looper deliver the local
 * broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * 40000 bytes refilled in setUp with i cast to byte, a repeating 256-value pattern, because
     * one test overwrites its first byte.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper, so broadcasts appear only after the looper is
     * idled.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Keyed by service class name, so later intents for the same service reach the instance
     * already running its work.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Holds /slow.mp3 halfway until the cancel test or tearDown releases it.
     */
    private final CountDownLatch slowBody = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", AUDIO));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces twice the bytes it first sends, then waits, so the download stays
            // unfinished and can be cancelled.
            exchange.sendResponseHeaders(200, AUDIO.length * 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                slowBody.await();
                out.write(AUDIO);
            } catch (InterruptedException | IOException e) {
                // the test is over
            }
        });
        // An HTML page at an .mp3 path; the download is expected to end in ERROR.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8",
                "<html><body>Not here</body></html>".getBytes("UTF-8")));
        server.start();

        // Registering null forgets any map kept statically under these names from an earlier test.
        for (String file : new String[] {"t.dat", "a.dat", "b.dat", "audio_cache.dat", "Audio611178_cache.dat"}) {
            AudioCacheService.registerMap(file, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheLoader.BROADCAST_LOADED}) {
            filter.addAction(action);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Only created; commands reach it through command(), not through a started-service path.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        for (ServiceController<?> helper : helpers.values()) {
            helper.destroy();
        }
        // Releases the slow handler so it can finish before the server stops with no grace period.
        slowBody.countDown();
        server.stop(0);
    }

    @Test
    public void downloadWritesTheFileAutoplaysThenIsAlreadyInCacheUnlessOverwritten() throws Exception {
        String key = url("/song.mp3");
        // Autoplay is checked by finding this action among the app's sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(download(key).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        await(() -> index(AudioCacheService.BROADCAST_DOWNLOADED) >= 0);

        assertTrue(index(AudioCacheService.BROADCAST_DOWNLOADING) >= 0);
        // The first DOWNLOADING must come before the first DOWNLOADED.
        assertTrue(index(AudioCacheService.BROADCAST_DOWNLOADING) < index(AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(statusChangedTo(key, CacheItem.CacheState.DOWNLOADED));
        File file = new File(service.getFilePath(key));
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(key));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));
        assertNotificationGone();

        received.clear();
        command(download(key));
        // A cached key needs no helper service, so idling the looper alone delivers the answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getPath(), received.get(index(AudioCacheService.BROADCAST_ALREADY_IN_CACHE))
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Nothing is started for a file already in the cache.
        assertNull(shadowOf(app).getNextStartedService());
        assertNotificationGone();

        // OVERWRITE fetches the file again
        AUDIO[0] = 42;
        received.clear();
        command(download(key).putExtra(AudioCacheService.EXTRA_OVERWRITE, true));
        await(() -> index(AudioCacheService.BROADCAST_DOWNLOADED) >= 0);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() {
        String key = url("/song.mp3");
        command(download(key));
        await(() -> index(AudioCacheService.BROADCAST_DOWNLOADED) >= 0);
        File file = new File(service.getFilePath(key));
        assertTrue(file.exists());

        // Delete is keyed by the same URI extra as the download.
        command(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, key));
        await(() -> index(AudioCacheService.BROADCAST_DELETED) >= 0);

        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        assertEquals(key, received.get(index(AudioCacheService.BROADCAST_DELETED))
                .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void cancelStopsARunningDownload() {
        String key = url("/slow.mp3");
        command(download(key));
        await(() -> index(AudioCacheService.BROADCAST_DOWNLOADING) >= 0);

        service.cancelDownload(key);
        // Drains any service starts pending after the cancel before the body is let through.
        await(() -> shadowOf(app).peekNextStartedService() == null);
        // Lets the handler send the rest so the download's read can finish and the cancel take
        // effect.
        slowBody.countDown();
        await(() -> statusChangedTo(key, CacheItem.CacheState.CANCELLED));

        assertFalse(new File(service.getFilePath(key)).exists());
        // No DOWNLOADED arrived, and the partial file is gone.
        assertEquals(-1, index(AudioCacheService.BROADCAST_DOWNLOADED));
        assertNotificationGone();
    }

    @Test
    public void anHtmlAnswerA404OrNoNetworkEndsWithoutTheNotification() {
        String html = url("/page.mp3");
        command(download(html));
        await(() -> index(AudioCacheService.BROADCAST_ERROR) >= 0);
        assertTrue(statusChangedTo(html, CacheItem.CacheState.ERROR));
        assertFalse(new File(service.getFilePath(html)).exists());
        assertNotificationGone();

        received.clear();
        // No handler is bound here, so the server answers 404.
        String missing = url("/missing.mp3");
        command(download(missing));
        await(() -> index(AudioCacheService.BROADCAST_ERROR) >= 0);
        assertTrue(statusChangedTo(missing, CacheItem.CacheState.ERROR));
        assertNotificationGone();

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // With no active network, startDownload refuses at once and starts no helper.
        assertFalse(service.startDownload(url("/song.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNotificationGone();
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        String key = url("/song.mp3");
        // The status is set directly, so the save has a DOWNLOADED, retained entry to write.
        service.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        service.setRetained(key, true);
        command(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "t.dat"));
        await(() -> index(AudioCacheService.BROADCAST_SAVED) >= 0);

        // forgotten as by a new process, so only the file can bring it back
        AudioCacheService.registerMap("t.dat", null);
        command(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "t.dat"));
        // getCacheMap stays null until the load puts the map read from the file back.
        await(() -> AudioCacheService.getCacheMap("t.dat") != null);

        AudioCacheMap loaded = AudioCacheService.getCacheMap("t.dat");
        assertTrue(loaded.isCached(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(key));

        // With a current file, a save naming another file writes that file's own map.
        service.setCurrentFile("t.dat");
        AudioCacheService.registerMap("b.dat", new AudioCacheMap(null));
        received.clear();
        command(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "b.dat"));
        await(() -> index(AudioCacheService.BROADCAST_SAVED) >= 0);
        assertFalse(AudioCacheMap.read(app.getFileStreamPath("b.dat")).isCached(key));

        // A file left for one with a map while it loads can be loaded again later.
        new AudioCacheMap(null).write(app.getFileStreamPath("a.dat"));
        received.clear();
        service.setCurrentFile("a.dat");
        // Switching on at once leaves a.dat's load unfinished when t.dat takes over.
        service.setCurrentFile("t.dat");
        await(() -> index(AudioCacheLoader.BROADCAST_LOADED) >= 0 && shadowOf(app).peekNextStartedService() == null);
        command(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "a.dat"));
        // A new start shows a.dat was not left marked as loading.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadEndingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception {
        String key = url("/song.mp3");
        // The download starts under a.dat and ends after the switch to b.dat.
        service.setCurrentFile("a.dat");
        command(download(key));
        service.setCurrentFile("b.dat");
        await(() -> index(AudioCacheService.BROADCAST_DOWNLOADED) >= 0);

        assertTrue(AudioCacheMap.read(app.getFileStreamPath("a.dat")).isCached(key));
        // The current map, now b.dat's, does not track the key.
        assertFalse(service.isTracked(key));
        assertNotificationGone();
    }

    @Test
    public void aScreenBindsTheServiceWhichMergesTheScreensCacheFileUntilItStops() throws Exception {
        String key = url("/song.mp3");
        // The screen's cache file holds one downloaded, retained entry for the service to merge.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        screenMap.setRetained(key, true);
        File screenFile = app.getFileStreamPath("Audio611178_cache.dat");
        screenMap.write(screenFile);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // Binding AudioService from the screen gets a real binder from a created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        Intent bind = new Intent(app, AudioCacheService.class);
        // Binding AudioCacheService gives the screen the test's own service instance, so its state
        // can be checked here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, AudioCacheService.class), service.onBind(bind));

        ActivityController<Audio611178> screen = Robolectric.buildActivity(Audio611178.class).setup();
        // Waits for the LOADED broadcast and for the screen's file to be deleted after the merge.
        await(() -> index(AudioCacheService.BROADCAST_LOADED) >= 0 && ! screenFile.exists());

        assertEquals("Audio611178_cache.dat", received.get(index(AudioCacheService.BROADCAST_LOADED))
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(key).state);
        screen.stop();
        // Stopping the screen unbinds both services, giving two connections.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        audio.destroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String key) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, key);
    }

    private void command(Intent intent) {
        // Flags 0 and start id 1, as a first plain start.
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * The first match only, or -1, so checking a later occurrence needs received cleared first.
     */
    private int index(String action) {
        for (int i = 0; i < received.size(); i++) {
            if (action.equals(received.get(i).getAction())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True once a status broadcast names this key in EXTRA_FILE and this state's name in
     * EXTRA_STATUS.
     */
    private boolean statusChangedTo(String key, CacheItem.CacheState state) {
        for (Intent intent : received) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())
                    && key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
                    && state.name().equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS))) {
                return true;
            }
        }
        return false;
    }

    private void assertNotificationGone() {
        // Both the foreground notification and the posted download notification must be gone.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    /**
     * Runs the main looper and the services the chain starts until the condition holds.
     */
    private void await(BooleanSupplier condition) {
        // A ten-second deadline; each round starts pending services, idles the looper, then sleeps
        // 10 ms for the HTTP and background threads.
        long end = System.currentTimeMillis() + 10000;
        while (! condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                start(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Hands the intent to the service it names, created on first use, as the system would.
     */
    private void start(Intent intent) {
        // The same controller is reused so a later command, such as a cancel, reaches the instance
        // holding the earlier work.
        ServiceController<? extends Service> helper = helpers.get(intent.getComponent().getClassName());
        if (helper == null) {
            try {
                helper = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            helpers.put(intent.getComponent().getClassName(), helper);
        }
        helper.get().onStartCommand(intent, 0, 1);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        // Each path sets its own type, so /page.mp3 can answer as HTML while the others answer as
        // audio.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
