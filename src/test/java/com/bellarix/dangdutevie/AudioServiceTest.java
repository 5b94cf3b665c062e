/*
 * Drives AudioService under Robolectric through its start intents and checks the broadcasts,
 * player state and playlist moves that follow. setUp registers a local receiver that flattens each
 * state, now-playing or error broadcast into one string in events, captures each new
 * ShadowMediaPlayer into player, registers media info for three remote track URLs and gives a
 * three-track playlist to a freshly created service. send delivers an intent with a track index
 * through onStartCommand, then advances the main looper so queued preparation and playback run.
 * Tests that need a track to finish call idle themselves.
 */
package com.bellarix.dangdutevie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService under Robolectric: ShadowMediaPlayer stands for the device's decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Base of every remote track URL here; the shadow player's behaviour for each full URL is
     * registered in setUp or in the failure test.
     */
    private static final String HOST = "http://127.0.0.1:8/";

    /**
     * Broadcast log in arrival order; tests compare it whole or read its last entry.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;
    /**
     * Shadow of whichever MediaPlayer was created last, set by the create listener.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // Intent categories must all appear in the filter, so the default category is added and
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                String error = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                // A state wins over a text, and an intent with neither is logged as an error, so a
                // missing message shows as "error null".
                events.add(state != null ? state : text != null ? text : "error " + error);
            }
        }, filter);
        // Set before the service creates any player, or player stays null.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        List<AudioItem> items = new ArrayList<>();
        for (String name : new String[] {"One", "Two", "Three"}) {
            String url = HOST + name + ".mp3";
            // Each track lasts 1000 ms with a 10 ms preparation delay: send's 20 ms idle gets it
            // playing, and idle(1000) reaches its completion.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 10));
            items.add(new AudioItem(url, name, "", AudioItem.TrackType.REMOTE_FILE));
        }
        playlist = new Playlist("com.bellarix.dangdutevie.Audio611178", "Audio611178/playlist", items);
        // create() runs onCreate; the playlist is then set directly, so no load intent is needed.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Start id 1 and no flags on every call; the 20 ms idle covers the 10 ms preparation and
        // the posted broadcasts.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        idle(20);
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playBroadcastsPreparingThenPlayingWithTheTitle() {
        send(service.getPlayAction(), 1);
        // The title is broadcast before Preparing, so the now-playing text goes out before
        // preparation starts.
        assertEquals(Arrays.asList("Two", "Preparing", "Playing"), events);
        assertTrue(player.isReallyPlaying());
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        // Playback puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void playsAnAssetFromThePlaylistFolder() throws IOException {
        // The track names only tone_a4.ogg; registering it under Audio611178 expects the service
        // to open the asset inside the playlist's folder.
        AssetFileDescriptor afd = service.getAssets().openFd("Audio611178/tone_a4.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1000, 10));
        afd.close();
        service.setPlaylist(new Playlist("a", "Audio611178/playlist",
                Arrays.asList(new AudioItem("tone_a4.ogg", "Tone A4", "", AudioItem.TrackType.ASSET))));
        send(service.getPlayAction(), 0);
        assertTrue(player.isReallyPlaying());
        // An ASSET item is not streaming, unlike the REMOTE_FILE items of the first test.
        assertFalse(service.isStreaming());
    }

    @Test
    public void completionFollowsRepeatAndShuffle() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        // One second reaches the end of the track; with ONE_TRACK the same item is started again.
        idle(1000);
        assertEquals("Three", service.getCurrentItem().title);
        assertTrue(player.isReallyPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, the next completion of the last of three tracks stops playback.
        idle(1000);
        assertTrue(service.isStopped());

        // A shuffled order in which 0 follows 1, where the sequential order has 2.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Each shuffle is random, so this repeats until index 1's successor is 0.
        do {
            playlist.setCurrentIndex(1);
            playlist.shuffle();
            playlist.advance(Playlist.MoveReason.AUTOMATIC);
        } while (playlist.getCurrentIndex() != 0);
        // Completion of Two must follow the shuffled order to One, not the sequential Three;
        // ALL_TRACKS keeps playback going.
        send(service.getPlayAction(), 1);
        idle(1000);
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(player.isReallyPlaying());
    }

    @Test
    public void aSourceThatFailsEndsInErrorAfterTheRetries() {
        String url = HOST + "broken.mp3";
        // Every attempt on this URL throws, so each retry fails the same way.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no such file"));
        playlist = new Playlist("p", "p", Arrays.asList(new AudioItem(url, "Broken", "", AudioItem.TrackType.REMOTE_FILE)));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Only the last entry is checked; earlier ones hold the title and states of the attempts.
        assertEquals("error " + service.getString(R.string.audio_service_error_playing, "Broken"),
                events.get(events.size() - 1));
        assertEquals(AudioService.MAX_RETRIES, service.startIndex);
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() {
        Context context = RuntimeEnvironment.getApplication();
        Intent load = Audio611178_PlaylistManager.newLoadIntent(context, "Audio611178_playlist.json");
        // The play intent names a playlist id and manager prefix; with the service's playlist
        // cleared, it must start the load instead of playing.
        Intent play = new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio611178_PlaylistManager.getPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, 0));
        service.setPlaylist(null);
        service.onStartCommand(play, 0, 1);
        List<String> started = new ArrayList<>();
        // Drains every service start the shadow application recorded.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getAction());
        }
        assertTrue(started.contains(load.getAction()));
        assertNull(service.getPlaylist());

        // The static hand-over comes first; the loaded broadcast then makes the service take the
        // playlist and play the pending index 2.
        AudioService.onPlaylistLoaded(playlist);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(Audio611178_PlaylistManager.PLAYLIST_LOADED_ACTION).addCategory(Intent.CATEGORY_DEFAULT));
        idle(20);
        assertSame(playlist, service.getPlaylist());
        assertEquals("Three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
