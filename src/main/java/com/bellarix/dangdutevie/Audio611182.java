/*
 * Loads a playlist through Audio611182_PlaylistManager, plays it through a bound AudioService and
 * keeps the music controls in step with the service's local broadcasts. onCreate sends LOAD; a
 * PLAYLIST_NOT_LOADED answer leads to expandPlaylist and EXPAND, and PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED hands the manager's current playlist to setPlaylist. onStart binds the service
 * and registers both receivers, and onStop undoes all of it, so broadcasts are handled only while
 * the screen is started. The shared state is playlist and audioService: either may be null at any
 * time, so methods check them or go through isPlayingCurrentPlaylist. Track info runs from the
 * context menu to dialog 3, then a background task, then a callback that fills the trackInfo
 * fields and shows dialog 2.
 */
package com.bellarix.dangdutevie;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The audio screen of playlist 611182: its playlist, loaded or expanded through
 * Audio611182_PlaylistManager; playback through AudioService with the music controls; and track
 * info from the context menu, through ShowTrackInfoRunnable, TrackInfoCallback, TrackInfoListener
 * and UnableToGetTrackInfoRunnable.
 */
public class Audio611182 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares one checker; isReachable compares this class's name with
     * the launcher's class array.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; null until the first bind
     * completes.
     */
    private AudioService audioService;
    /**
     * Final, so the instance that onStart registers is the same one that onStop unregisters.
     */
    private final PlaylistManagerReceiver playlistManagerReceiver = new PlaylistManagerReceiver();
    private final AudioServiceReceiver audioServiceReceiver = new AudioServiceReceiver();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until the manager's first answer; after setPlaylist it may be the service's own
     * instance.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Set to true just before dialog 2 is shown; the OK button and cancelling set it back to
     * false.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Package-private, so other classes in this package can read or set them. showTrackInfo fills
     * them before updateTrackInfoViews reads them.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running fetch, kept so that cancelling dialog 3 or onDestroy can cancel it.
     */
    private BackgroundTask<?> trackInfoTask;
    /** The stream whose status page last failed to give a status (codes -1 and -3). */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View playButton;
    private View pauseButton;
    /**
     * Starts false, so the first blink tick hides the time.
     */
    private boolean blinkVisible;
    /**
     * Created along with the activity on the main thread, so the runnables posted to it run on the
     * main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick shows the time if it was hidden and hides it if it was shown. blinkTimer.start
     * runs while playback is paused, and stopBlinking ends it.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The visibility comes from the old value before the flip: false gives INVISIBLE and
            // becomes true, then true gives VISIBLE and becomes false.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    // Moves the seek bar once a second while playing and stops rescheduling itself once playback
    // stops.
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The service may disconnect between two posts, and the last post then ends quietly.
            if (audioService == null) {
                return;
            }
            showPosition(audioService.getPosition());
            if (audioService.isPlaying()) {
                // Posted on seekBar, so seekBar.removeCallbacks in refreshPlaybackUi and onStop
                // cancels the pending run.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the ServiceBinder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The playlist may arrive before the bind completes. Calling setPlaylist again lets it
            // adopt the service's instance when the two match.
            if (playlist != null) {
                setPlaylist(playlist);
            }
            refreshPlaybackUi();
            // refreshPlaybackUi never starts the blink, so a paused playback of this playlist
            // restarts it here.
            if (isPlayingCurrentPlaylist() && audioService.isPaused()) {
                blinkTimer.start();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost, not on unbindService.
            audioService = null;
        }
    };

    @Override
    public final void onTrackSelected(int position) {
        // A row tap from the adapter starts that track at once.
        playTrack(position);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // A null item adds nothing to the menu, so no Track Info entry appears.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks the Track Info action, and the item id carries the row position that
            // onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio611182_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // isReachable looks for this class's name in this launcher array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The result decides both the Up arrow in AndromoActivity.onCreate and whether Home
        // navigates up.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // AndromoActivity.onCreate calls this, so the layout exists before this class's onCreate
        // looks up views.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.play) {
            // Nothing happens until the service is bound and the playlist is loaded.
            if (audioService != null && playlist != null) {
                // Play starts the playlist's current track, or its first one.
                playTrack(Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service as intents. Its STATE_CHANGED broadcast then
                // updates the controls.
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
            }
        } else if (v.getId() == R.id.prev || v.getId() == R.id.next) {
            // When the service plays this playlist, it moves the track itself. Otherwise only the
            // screen's current index moves, with no playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(v.getId() == R.id.prev ? audioService.getPrevAction()
                        : audioService.getNextAction(), null, this, AudioService.class));
            } else if (playlist != null) {
                if (v.getId() == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.MoveReason.MANUAL);
                }
                // The adapter exists here: playlist becomes non-null only in setPlaylist, which
                // also sets the adapter.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group selects the action and the item id carries the track's position.
        if (item.getGroupId() == 6 && playlist != null) { // Track Info
            // The item id is the row position set in onCreateTrackMenu. A null item falls through
            // to the default handling.
            AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null) {
                // The progress dialog shows before the fetch starts; showTrackInfo or a failure
                // path replaces it.
                showDialog(3); // Getting Track Info...
                getTrackInfo(audioItem);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // super.onCreate calls setContentView(), so the findViewById calls below find audio_main's
        // views.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio611182_activity_title);

        // The controls exist only after the stub is inflated, so this must come before the control
        // lookups below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        // All five buttons share onClick, which tells them apart by id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen has no shuffle or repeat modes.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        // The indicators come from the inflated music_controls layout.
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        trackTitleView = (TextView) findViewById(R.id.track_title);
        // Only drags by the user seek; programmatic progress passes fromUser false.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && isPlayingCurrentPlaylist()) {
                    // The seek bar's max is the track duration, so progress is in the same units
                    // that seekTo and getPosition use.
                    audioService.seekTo(progress);
                    showPosition(progress);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The adapter is set later, in setPlaylist, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The saved playlist is used when it is less than a day old; otherwise the manager's
        // PLAYLIST_NOT_LOADED broadcast has it expanded anew.
        Intent intent = new Intent("com.bellarix.dangdutevie.Audio611182.PlaylistManager.action.LOAD", null, this,
                Audio611182_PlaylistManager.class);
        // This is the same file name that expandPlaylist saves to, so a playlist expanded once can
        // be loaded next time.
        intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.FILENAME", "Audio611182_playlist.json");
        // DAY_IN_MILLIS is 86,400,000 ms.
        intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // The answer arrives as a broadcast to playlistManagerReceiver, which onStart registers.
        startService(intent);

        // The volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 is the Getting Track Info progress dialog.
        switch (id) {
            case 2:
                // The dialog keeps this view until removeDialog(2), so updateTrackInfoViews fills
                // it again on each later showing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The fields may already hold values set before the dialog existed, so a new
                // dialog is filled at once.
                updateTrackInfoViews(this);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so it follows the dialog's
                                // real state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, so no info dialog follows.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        // Removing the dialog means the next showDialog(3) builds a new one with a
                        // fresh listener.
                        removeDialog(3);
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending fetch so its listener cannot touch this activity after destroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the list position: the first fully visible row, or 0 when none is.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION, which is -1. setPlaylist
        // reads the saved value back to scroll.
        editor.putInt("listIndex", Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0));
        // commit writes synchronously, so the position is stored before the screen may be killed.
        editor.commit();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // Track info is not kept across a restart, so a progress or info dialog that the
        // activity restored is closed.
        removeDialog(2);
        // Also closes the progress dialog, whose fetch task did not survive the restart.
        removeDialog(3);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The bind completes later in onServiceConnected, which refreshes the controls again.
        bindService(new Intent(this, AudioService.class), audioServiceConnection, BIND_AUTO_CREATE);
        // Local receivers: only broadcasts from this process arrive. Both are released in onStop.
        IntentFilter intentFilter = new IntentFilter("com.example.dangdutevie.broadcast.STATE_CHANGED");
        intentFilter.addAction("com.example.dangdutevie.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("com.example.dangdutevie.broadcast.POSITION_CHANGED");
        intentFilter.addAction("com.example.dangdutevie.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        // These broadcasts come from the playlist manager; PlaylistManagerReceiver handles them.
        intentFilter = new IntentFilter("com.bellarix.dangdutevie.Audio611182.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.bellarix.dangdutevie.Audio611182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.bellarix.dangdutevie.Audio611182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        // Uses whatever service reference is held now; if there is none, the controls reset until
        // the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each release here matches a registration in onStart, so every start and stop pair stays
        // balanced.
        unbindService(audioServiceConnection);
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        // Stops the once-a-second updater and the blink while the screen is not visible.
        seekBar.removeCallbacks(progressUpdater);
        blinkTimer.stop();
    }

    /**
     * Asks the manager to build the playlist from the track arrays, expanding its remote
     * playlists, and to save it. The manager expands the playlist set on it, which carries the
     * playlist's name (its asset folder before the '/') and id.
     */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio611182/playlist_1052667_910703_611182";
        // The id is the class name, com.bellarix.dangdutevie.Audio611182.
        builder.playlistId = getClass().getName();
        // The manager expands this static current playlist, so it must be set before the EXPAND
        // intent is sent.
        Audio611182_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent("com.bellarix.dangdutevie.Audio611182.PlaylistManager.action.EXPAND", null, this,
                Audio611182_PlaylistManager.class);
        // Resource ids of the parallel string arrays that describe each track.
        intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.FILES_RES_ID", R.array.Audio611182_track_files);
        intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio611182_track_titles);
        intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio611182_track_descriptions);
        intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio611182_track_types);
        intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.FILENAME", "Audio611182_playlist.json");
        // Saving writes to the same file that onCreate's LOAD reads, with its one-day age limit.
        intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Shows newPlaylist in the list at the kept position. While the service holds the same
     * playlist, the screen shares the service's instance, so the list follows its current track.
     */
    private void setPlaylist(Playlist newPlaylist) {
        // Sharing the service's instance lets index changes made by the service show in the list.
        if (audioService != null && newPlaylist.matches(audioService.getPlaylist())) {
            newPlaylist = audioService.getPlaylist();
        }
        playlist = newPlaylist;
        // The adapter is created once; later playlists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio611182));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // Restores the position that onPause saved, or the top of the list when none was saved.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    private void playTrack(int index) {
        // An index with no item, or a missing service or playlist, does nothing.
        if (playlist == null || audioService == null || playlist.getItem(index) == null) {
            return;
        }
        // The index is set first so the list highlights the track at once.
        playlist.setCurrentIndex(index);
        // The service gets this screen's playlist instance, so the two then match in
        // isPlayingCurrentPlaylist.
        audioService.setPlaylist(playlist);
        // startIndex is reset before play; the TRACK_INDEX extra below carries the chosen track.
        audioService.startIndex = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        playIntent.putExtra("com.example.dangdutevie.extra.TRACK_INDEX", index);
        startService(playIntent);
        // Updates the controls at once instead of waiting for the STATE_CHANGED broadcast.
        refreshPlaybackUi();
    }

    /**
     * Reads a track's info off the main thread; dialog 3 shows meanwhile. A live stream's status
     * comes from its server's status page, unless that page failed last time; a bundled track's
     * tags from its asset; a remote file's tags over HTTP.
     */
    private void getTrackInfo(AudioItem item) {
        if (item.type.isLiveStream()) {
            // A stream whose status page failed last time skips the network and goes straight to
            // ShowTrackInfoRunnable.
            if (item.url.equals(lastBadHtml)) {
                handler.post(new ShowTrackInfoRunnable(this, item));
            } else {
                // The task's result comes back through TrackInfoCallback.
                ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoCallback(this, item));
                trackInfoTask = task;
                task.execute(item.url);
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(new TrackInfoListener(this, item));
            try {
                // Assets sit in the playlist's folder, e.g. "Audio611182/a.mp3". openFd fails for
                // a missing asset and for one stored compressed.
                trackInfoTask = task;
                // On success the task gets the asset's file descriptor, not a stream.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
            } catch (IOException e) {
                // Posted rather than run inline, so the failure is handled on a later pass of the
                // main loop, after dialog 3 was requested.
                handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        } else {
            // Other remote tracks have their tags read over HTTP, with the result going to
            // TrackInfoListener.
            HttpMetadataTask task = new HttpMetadataTask(new TrackInfoListener(this, item));
            trackInfoTask = task;
            task.execute(item.url);
        }
    }

    /**
     * Called with a live stream's status: switches dialog 3 for dialog 2 with the status, or,
     * when the lookup found none, for UnableToGetTrackInfoRunnable's toast.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // Compared by reference: only ShoutcastInfo.empty() means no status.
        if (shoutcastInfo == ShoutcastInfo.empty()) {
            // The failure runnable handles the toast and the progress dialog.
            handler.post(new UnableToGetTrackInfoRunnable(this));
            return;
        }
        // Closes the progress dialog before the info dialog opens.
        removeDialog(3);
        stopBlinking(this);
        prepareTrackInfoDialog(this);
        String separator = System.getProperty("line.separator");
        // For example, an item titled Radio with a status title of Song gives Radio, a blank line,
        // then Song. An empty status title gives Radio alone.
        trackInfoTitle = shoutcastInfo.getTitle().length() > 0
                ? item.title + separator + separator + shoutcastInfo.getTitle() : item.title;
        // Empty strings make showSection hide the artist, album and year sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Any non-zero online value counts as online.
        trackInfoShoutcast = getString(shoutcastInfo.online != 0
                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + separator
                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                        shoutcastInfo.uniqueListeners)
                + separator
                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                + separator
                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                + separator
                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        trackInfoDescription = item.description;
        // Fills an existing dialog's view; if none exists yet, onCreateDialog fills the new one
        // during showDialog.
        updateTrackInfoViews(this);
        showingTrackInfo = true;
        showDialog(2);
    }

    /** Stops the paused time's blink and leaves the time visible. */
    static void stopBlinking(Audio611182 activity) {
        activity.blinkTimer.stop();
        activity.currentTimeView.setVisibility(View.VISIBLE);
    }

    /** Scrolls the info dialog back to its top for the next track's info. */
    static void prepareTrackInfoDialog(Audio611182 activity) {
        if (activity.trackInfoView != null) {
            // The view keeps its scroll between showings because it is reused.
            activity.trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Fills the info dialog's views from the trackInfo fields, once the dialog exists (onCreateDialog
     * fills a new one). An empty field hides its heading, line and text.
     */
    static void updateTrackInfoViews(Audio611182 activity) {
        View view = activity.trackInfoView;
        // Before dialog 2 is first created there is no view; onCreateDialog fills it later.
        if (view == null) {
            return;
        }
        String title = activity.trackInfoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
                ? title : activity.getString(R.string.track_has_no_title));
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                activity.trackInfoShoutcast);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                activity.trackInfoDescription);
    }

    private static void showSection(View view, int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide all three views of a section.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist is loaded and the two match; the
        // playback state is not checked.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Sets the controls from the service while it plays, prepares or pauses this playlist;
     * otherwise resets them.
     */
    private void refreshPlaybackUi() {
        // Cleared first, so repeated calls never leave two updater chains posted.
        seekBar.removeCallbacks(progressUpdater);
        if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
            seekBar.setEnabled(true);
            // -1 until the track is prepared, and for a live stream.
            int duration = audioService.getDuration();
            // A duration of -1 gives a max of 0.
            seekBar.setMax(Math.max(duration, 0));
            trackTitleView.setText(audioService.getNowPlayingText());
            showPosition(audioService.getPosition());
            totalTimeView.setText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            updatePlayPauseButtons(audioService.isPlaying());
            // The updater runs only while playing; it stops itself once playback stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // A stopped or different playlist disables seeking and resets the time, title and
            // blink.
            seekBar.setEnabled(false);
            showPosition(0);
            totalTimeView.setText("0:00");
            updatePlayPauseButtons(false);
            trackTitleView.setText(R.string.no_track);
            stopBlinking(this);
        }
        // The adapter is null until the first playlist arrives.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /** A position of -1 means unknown and shows as 0:00. */
    private void showPosition(int position) {
        // A position of -1 becomes progress 0.
        seekBar.setProgress(Math.max(position, 0));
        currentTimeView.setText(position != -1 ? TimeFormatter.format(position) : "0:00");
    }

    /** Pause shows only while this playlist plays; play and pause are never visible together. */
    private void updatePlayPauseButtons(boolean playing) {
        // A true argument still shows play when the service is on another playlist.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /** Every broadcast is ignored while the service plays another playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before any action is handled, so controls never reflect another playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.example.dangdutevie.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra is a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.example.dangdutevie.extra.STATE"))) {
                    case Paused:
                        // Pause leaves the position and title as they are and starts the blinking
                        // time.
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;
                    case Playing:
                        stopBlinking(Audio611182.this);
                        // Playing does a full refresh, which also restarts the progress updater.
                        refreshPlaybackUi();
                        break;
                    case Preparing:
                        trackTitleView.setText(audioService.getNowPlayingText());
                        // The pause button shows while preparing, before playback has started.
                        updatePlayPauseButtons(true);
                        stopBlinking(Audio611182.this);
                        showPosition(0);
                        break;
                    case Stopped:
                        showPosition(0);
                        updatePlayPauseButtons(false);
                        stopBlinking(Audio611182.this);
                        // Stopped clears the title rather than showing no_track.
                        trackTitleView.setText("");
                        break;
                }
                // The adapter exists here, since isPlayingCurrentPlaylist requires a playlist that
                // setPlaylist installed.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.example.dangdutevie.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra shows position 0.
                showPosition(intent.getIntExtra("com.example.dangdutevie.extra.SEEK_POSITION", 0));
            } else if ("com.example.dangdutevie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.dangdutevie.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string.
                trackTitleView.setText(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            } else if ("com.example.dangdutevie.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.dangdutevie.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title.
                if (errorMessage != null) {
                    trackTitleView.setText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the LOAD and EXPAND results that the manager broadcasts, registered only between
     * onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bellarix.dangdutevie.Audio611182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is built anew from the track arrays.
                expandPlaylist();
            } else if (Audio611182_PlaylistManager.getCurrentPlaylist() != null) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED.
                setPlaylist(Audio611182_PlaylistManager.getCurrentPlaylist());
                // Refreshed after setPlaylist, because the new playlist may or may not match what
                // the service plays.
                refreshPlaybackUi();
            }
        }
    }
}
