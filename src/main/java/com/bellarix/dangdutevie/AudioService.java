package com.bellarix.dangdutevie;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist for every audio screen. The screens bind it (action START) to read its state
 * and start it with the actions below; it answers with local broadcasts (CATEGORY_DEFAULT).
 * Assets are played from the app's assets relative to the playlist folder, a downloaded remote
 * file from its copy in AudioCacheService, anything else by its URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Paused, Playing, Preparing, Stopped
    }

    public static final String ACTION_START = "com.example.dangdutevie.audio.action.START";
    public static final String ACTION_PLAY = "com.example.dangdutevie.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.example.dangdutevie.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.example.dangdutevie.audio.action.STOP";
    public static final String ACTION_PREV = "com.example.dangdutevie.audio.action.PREV";
    public static final String ACTION_NEXT = "com.example.dangdutevie.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.example.dangdutevie.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.example.dangdutevie.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.example.dangdutevie.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.example.dangdutevie.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.dangdutevie.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = "com.example.dangdutevie.extra.TITLE";
    public static final String EXTRA_STATE = "com.example.dangdutevie.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.example.dangdutevie.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.example.dangdutevie.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.dangdutevie.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.example.dangdutevie.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.example.dangdutevie.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.example.dangdutevie.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.example.dangdutevie.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.example.dangdutevie.broadcast.ERROR";

    /** The screens' launch extra that tells a screen it was opened from this notification. */
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    static final String NOTIFICATION_CHANNEL = "com.example.dangdutevie.audio.PLAYBACK";
    /** A remote track that fails is prepared again this many times before ERROR is sent. */
    static final int MAX_RETRIES = 2;

    /**
     * The last playlist a playlist manager loaded; a PLAY that waits for its playlist takes it
     * when the manager's PLAYLIST_LOADED broadcast arrives (the manager calls onPlaylistLoaded
     * first, on its worker thread).
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Retries of the current track after a player error. The screens reset it to 0 with every
     * command.
     */
    public int startIndex;

    /** Start playing when the track being prepared is ready; PLAY sets it, a pause clears it. */
    private boolean autoPlay;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcaster;

    private Intent pendingPlay;
    private BroadcastReceiver playlistReceiver;

    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = binder instanceof ServiceBinder
                    ? (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Called by the playlist managers when they have loaded a playlist file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by the playlist managers with the playlist they have just expanded: a loaded copy of
     * the same playlist is out of date from now on.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.matches(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                autoPlay = true;
                prepareCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.MoveReason.MANUAL)) {
                autoPlay = true;
                prepareCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelPendingPlay();
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The service plays from this playlist from now on; a track already playing goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track plays from a remote URL (not an asset or a downloaded copy). */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** Whether a prepared track is in the player, so that position and duration are known. */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is prepared or the player does not know it. */
    public int getDuration() {
        int duration = hasTrack() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track in the player (or last in it), null when none has been played. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * PLAY: plays TRACK_INDEX of the current playlist; a paused track at that index resumes. With
     * a PLAYLIST_ID the service does not hold, the playlist is first loaded through
     * PLAYLIST_LOAD_INTENT and played when its manager broadcasts PLAYLIST_LOADED.
     */
    private void handlePlay(Intent intent) {
        playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent);
            return;
        }
        if (playlist == null) {
            return;
        }
        // A playlist with no current track yet (-1) starts at its first.
        int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()), 0);
        if (!playlist.isValidIndex(index)) {
            return;
        }
        autoPlay = true;
        if (currentItem != null && AudioItem.areSame(currentItem, playlist.getItem(index))
                && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        prepareCurrent();
    }

    private void waitForPlaylist(Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null || prefix == null) {
            return;
        }
        cancelPendingPlay();
        pendingPlay = intent;
        final String loaded = prefix + "broadcast.PLAYLIST_LOADED";
        IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                Intent play = pendingPlay;
                cancelPendingPlay();
                Playlist p = loadedPlaylist;
                String id = play.getStringExtra(EXTRA_PLAYLIST_ID);
                if (loaded.equals(broadcast.getAction()) && p != null && id.equals(p.id)) {
                    setPlaylist(p);
                    handlePlay(play);
                } else {
                    String title = play.getStringExtra(EXTRA_TITLE);
                    broadcastError(getString(R.string.audio_service_error_playing, title != null ? title : id));
                }
            }
        };
        broadcaster.registerReceiver(playlistReceiver, filter);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPendingPlay();
        }
    }

    private void cancelPendingPlay() {
        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        pendingPlay = null;
    }

    private void pause() {
        autoPlay = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        autoPlay = false;
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Loads the playlist's current item into a new player; it starts when prepared if autoPlay is set. */
    private void prepareCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            String localCopy = getDownloadedCopy(item);
            streaming = false;
            if (item.isAsset()) {
                String path = playlist.folder != null && !"".equals(playlist.folder)
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                afd.close();
            } else if (localCopy != null) {
                player.setDataSource(localCopy);
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed();
        }
    }

    /** The downloaded file of a remote track, if AudioCacheService holds one. */
    private String getDownloadedCopy(AudioItem item) {
        if (cacheService == null || !item.isDownloadable() || !cacheService.isCached(item.url)) {
            return null;
        }
        String path = cacheService.getFilePath(item.url);
        return path != null && new File(path).exists() ? path : null;
    }

    /** A remote track is tried again MAX_RETRIES times; then ERROR is sent and playback stops. */
    private void failed() {
        AudioItem item = currentItem;
        if (item.isRemote() && startIndex < MAX_RETRIES) {
            startIndex++;
            prepareCurrent();
            return;
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_service_error_playing,
                item.title != null && item.title.length() > 0 ? item.title : item.url));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (autoPlay) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** Moves on by the playlist's modes: ONE_TRACK replays, the end without ALL_TRACKS stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = playlist != null ? playlist.getCurrentIndex() : -1;
        if (playlist == null || !playlist.advance(Playlist.MoveReason.AUTOMATIC)) {
            stop();
        } else if (playlist.getCurrentIndex() == index && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            player.seekTo(0);
            player.start();
        } else {
            prepareCurrent();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_service_notification, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Shows the track; a tap opens the screen that owns the playlist (its id is the class name). */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
