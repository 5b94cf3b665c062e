/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat commands to a bound AudioService, partly
 * through intents and partly through direct calls. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves an expandable
 * playlist, unbinds both services and unregisters the receivers, so service callbacks and
 * broadcasts arrive only between those two calls. The playlist is held in the field playlist and
 * is also handed to the service and to Audio611181_PlaylistManager, whose LOAD, EXPAND and SAVE
 * actions report back through PlaylistManagerReceiver. Long-press menu entries set a track as a
 * ringtone, notification or alarm sound, share it, drive its cache entry, or fetch track info that
 * appears in a dialog.
 */
package com.bellarix.dangdutevie;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives button clicks and both PlaylistAdapter callbacks, so row taps arrive in onTrackSelected
 * and long-press menus are built by onCreateTrackMenu. Most state lives in instance fields that
 * the lifecycle methods, service connections and receivers read and write on the UI thread.
 */
public class Audio611181 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One instance is shared by every Audio611181; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The storage
     * permission request instead uses the sound-type codes 1 to 3, and those results arrive in
     * onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_RESULT = 50;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. dlgProgress
     * covers the info lookup, and dlgTrackInfo shows its result.
     */
    private static final int dlgTrackInfo = 2;
    private static final int dlgProgress = 3;

    /**
     * Cancelled and cleared in onStop when non-null; the task reads its own activity field, which
     * must be set before it runs.
     */
    private Audio611181.CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for dlgTrackInfo. onPrepareDialog fills its child views, and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved only while the dialog is showing and restored by a
     * posted scrollTo after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The track* strings are filled by showTrackInfo, saved and restored through the
     * instance-state bundle, and read by onPrepareDialog; a null or empty value hides that section
     * of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(dlgProgress), cleared by
     * showTrackInfo, cancel or failure, and parcelled across recreation so the lookup can restart.
     */
    AudioItem pendingItem;
    /**
     * Lookup task started by onPrepareDialog; onDestroy and the progress dialog's cancel listener
     * cancel it.
     */
    BackgroundTask pendingTask;
    /**
     * URL of the last live stream whose lookup produced ShoutcastInfo.empty(); a repeat request
     * for the same URL skips the lookup. volatile makes a write from any thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track lists must be expanded by Audio611181_PlaylistManager. It
     * selects the load, expand and save path rather than building the playlist directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updateList or service connection plays track 0 if the service is idle,
     * then clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none. updateList or
     * onServiceConnected consumes it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Required by onCreate and used without null checks wherever the adapter is fetched.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item. It is null before the options menu exists or when refresh was
     * removed, in which case showRefreshProgress only records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred request to expand the refresh action, carried out by onCreateOptionsMenu and kept
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible. onPrepareDialog returns early when it is
     * false, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCacheManager cachePending;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;

    /**
     * Resource id of the app name, used in the "listening to" fallback share text; it stays -1
     * until onCreate resolves it.
     */
    int defaultShareTextId = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * write-settings screen and the storage permission prompt. -1 means nothing is pending, and
     * every ending of that chain resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists, so it can
     * be saved in the bundle and compared against the no_track string.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so each new message replaces the text
     * of the same toast.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors from onCreate and onToolbarSwatchReady.
     * activeColor tints the main controls, and inactiveColor tints shuffle and repeat when they
     * are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind already
     * requested, so onStart and playTrack do not bind twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null only while that receiver is registered with
     * broadcastManager, from onStart to onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Menu switches: the first four decide which long-press entries are added and acted on, and
     * showShareAction decides whether the toolbar share action stays.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the cache service connects. While it is null, menu actions fall back to
     * startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set when the audio service connects and cleared only in onDestroy, so it can still refer to
     * the service after onStop unbinds.
     */
    private AudioService audioService;
    /**
     * Blink phase flipped by blinkTimer on every tick.
     */
    private boolean titleVisible = false;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker under the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A negative index is ignored. Any other index is made current by playTrack, which sends the
     * service a play intent for it.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Polls the service position about once a second and moves the seek bar and time label. It
     * reschedules itself only while the service reports playing, so a pause or stop ends the loop;
     * refreshPlaybackUi starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int millis = audioService.getPosition();
            if (millis != -1) {
                seekBar.setProgress(millis);
                setCurrentTime(TimeFormatter.format(millis));
            } else {
                seekBar.setProgress(millis);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * REPEAT_MODE and PLAYLIST_MODE are stored in the named file from getPrefs; the other three
     * keys go to this activity's own getPreferences store.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String currentTrackKey = "currentTrack";
    private static final String listIndexKey = "listIndex";
    private static final String playerStateKey = "playerState";

    /**
     * Builds the screen and chooses how the playlist arrives. If the playlist manager is idle, an
     * expandable playlist is requested from it asynchronously, and any other playlist is built at
     * once from resource arrays. If the manager is busy, its broadcast will deliver the playlist
     * later. Saved state restores the info dialog fields, the status text and the refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio611181_activity_title);
        // The controls panel is inflated from a stub; NO_ID leaves the inflated root with whatever
        // id its own layout assigns.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControlsPanel = musicControlStub.inflate();
            if (musicControlsPanel == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }
        // Each button lookup is guarded so a view already cached in the field is kept. Each
        // listener is set only when the layout has that button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler is not null-checked; the layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1.
        if (defaultShareTextId == -1) {
            defaultShareTextId = ResourceNames.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            // A lookup parcelled as GettingTrackInfo counts as fetching info even if
            // ShowingTrackInfo was false. That makes the playlist load below use a max age of 0.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Pushes a restored status or error text back into the title view.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // Read on a fresh start only: a recreated screen gets the same launch intent again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // A manager that is loading or expanding will broadcast its result, so a second request is
        // not started.
        if (!Audio611181_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio611181_track_types, R.array.Audio611181_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMilliseconds;
                // Uses a max age of 0 while the info dialog is showing or being fetched; otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms. The value is passed to the
                // manager as MAX_AGE_MILLISECS.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMilliseconds = 0;
                } else {
                    maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // The direct path builds from four parallel resource arrays (files, titles,
                // descriptions, types), applies the saved shuffle and repeat modes, and sets the
                // activity class name as playlist id.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio611181/playlist_1052667_910703_611181";
                Playlist.Builder resourceBuilder = builder.withTracks(this,
                        R.array.Audio611181_track_files, R.array.Audio611181_track_titles,
                        R.array.Audio611181_track_descriptions, R.array.Audio611181_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                this.playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // With the manager busy, the flags are recomputed only on a fresh start, because a
            // restored bundle already carried them.
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio611181_track_types, R.array.Audio611181_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            // The options menu usually does not exist yet at this point, so this normally just
            // records startProgressWhenReady for onCreateOptionsMenu.
            if (Audio611181_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take its color from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * Cancels an unfinished info lookup and drops the references to it and to the service before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        stopTitleBlink();
        super.onDestroy();
    }

    /**
     * Binds the audio service with a START action and player type 0, unless a bind is already in
     * place or requested. The cache service is bound on every start, matching the unconditional
     * unbind in onStop. Each receiver is registered for its actions only while its field is null.
     * refreshPlaybackUi runs now with whatever service reference is held, and onServiceConnected
     * runs it again once binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.example.dangdutevie.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.example.dangdutevie.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.example.dangdutevie.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.example.dangdutevie.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.example.dangdutevie.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.example.dangdutevie.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.example.dangdutevie.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.example.dangdutevie.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.example.dangdutevie.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Then the
     * cache task is cancelled, both services are unbound, the receivers are unregistered, and
     * titleView and seekBar are cleared so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio611181_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unconditional because onStart binds the cache service every time.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Writes the list scroll position, playback state and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Builds a track's long-press menu. The group id names the action and the item id carries the
     * track index, which onContextItemSelected decodes. Info (group 6) is added only when the item
     * exists, ringtone (1) only on a device with a phone radio, and notification (2), alarm (3)
     * and share (4) according to their switches.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (this.playlist == null)
            return;
        if (!this.playlist.isValidIndex(index))
            return;
        AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if ((this.ringtoneMenuEnabled) && (hasPhoneService())) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index. Groups 1 to 4 and 6
     * come from onCreateTrackMenu; 11 to 19 drive playback and the cache for that track. Most
     * handled paths, including ones stopped by a missing playlist or a disabled switch, end by
     * returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        // An item id of -1 does not carry a track index, so the base class handles it.
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        AudioItem item;
        // Group 6 is the track info entry.
        if (groupId == 6) {
            if (this.playlist != null) {
                item = this.playlist.getItem(itemIndex);
                if (item != null) {
                    item.type.isLiveStream();
                    // onPrepareDialog for dlgProgress reads pendingItem to choose and start the
                    // lookup task.
                    this.pendingItem = item;
                    showDialog(dlgProgress);
                }
            }
            return true;
        }
        // For sound groups, write-settings access comes first. requestStoragePermissionForSound
        // then either sets the sound at once or asks for storage access, and the group number
        // doubles as that request code.
        switch (groupId) {
            case 1:
                if (!this.ringtoneMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionForSound(1, itemIndex);
                } else {
                    requestWriteSettingsPermission(1, itemIndex);
                }
                return true;
            case 2:
                if (!this.notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionForSound(2, itemIndex);
                } else {
                    requestWriteSettingsPermission(2, itemIndex);
                }
                return true;
            case 3:
                if (!this.alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionForSound(3, itemIndex);
                } else {
                    requestWriteSettingsPermission(3, itemIndex);
                }
                return true;
            // Shares buildNowPlayingText for the item. When that is empty, as for an item with
            // neither title nor URL, it shares "listening to" with the app name.
            case 4: {
                if (!this.shareMenuEnabled) {
                    break;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemIndex);
                    if (item != null) {
                        String text = buildNowPlayingText(item);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    ResourceNames.getAppName(this, this.defaultShareTextId));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Download, then play. A PLAY intent for this track is wrapped in a PendingIntent that
            // the cache side fires after the download. Android treats PendingIntents that differ
            // only in extras as the same one, so a fresh IdGenerator request code keeps each one
            // separate.
            case 11: {
                if (this.playlist == null)
                    break;
                item = this.playlist.getItem(itemIndex);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream())
                    break;
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = item.title;
                Intent playIntent = new Intent("com.example.dangdutevie.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.example.dangdutevie.extra.TRACK_INDEX", itemIndex);
                playIntent.putExtra("com.example.dangdutevie.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.example.dangdutevie.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }
                playIntent.putExtra("com.example.dangdutevie.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio611181_PlaylistManager.getPackagePrefix());
                if ((title != null) && (!title.isEmpty())) {
                    playIntent.putExtra("com.example.dangdutevie.extra.TITLE", title);
                }
                // Lets the service reload this activity's saved playlist file when it needs the
                // playlist for the autoplay intent.
                Intent loadIntent = Audio611181_PlaylistManager.createLoadIntent(this, "Audio611181_playlist.json");
                playIntent.putExtra("com.example.dangdutevie.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                // Calls the bound cache service directly. Without a binding, the same download and
                // autoplay request goes as a DOWNLOAD intent that starts AudioCacheService.
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(item.url, false, true, autoPlayIntent);
                } else {
                    Intent downloadIntent = new Intent("com.example.dangdutevie.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.example.dangdutevie.extra.FROM_URI", item.url);
                    downloadIntent.putExtra("com.example.dangdutevie.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.example.dangdutevie.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Download without autoplay. Items that are not downloadable and live streams are
            // skipped.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                item = this.playlist.getItem(itemIndex);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(item.url);
                    return true;
                }
                Intent downloadIntent = new Intent("com.example.dangdutevie.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.example.dangdutevie.extra.FROM_URI", item.url);
                downloadIntent.putExtra("com.example.dangdutevie.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens and true is
            // still returned at the end.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    item = this.playlist.getItem(itemIndex);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when the service is playing this playlist and the
            // chosen row is its current track. Before the intent is sent, autoplay is turned off
            // and startIndex reset.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Rewinds a track. For the current track of the service's playlist, both the player
            // position and the cache progress go to 0; for any other track, only the cached
            // progress is reset. Either way the adapter redraws its progress.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(itemIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUrl(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or with a DELETE intent when
            // unbound.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                item = this.playlist.getItem(itemIndex);
                if (item == null) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCached(item.url);
                    return true;
                }
                Intent deleteIntent = new Intent("com.example.dangdutevie.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.example.dangdutevie.extra.FROM_URI", item.url);
                startService(deleteIntent);
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Asks the manager to load Audio611181_playlist.json, passing the max age. The answer comes
     * back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which in turn calls expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.example.dangdutevie.Audio611181.PlaylistManager.action.LOAD",
                null, this, Audio611181_PlaylistManager.class);
        String filename = "Audio611181_playlist.json";
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Publishes a playlist built without withTracks, carrying only name, source, modes and id, as
     * the manager's current playlist. It then asks the manager to expand the four resource arrays
     * into it and save the result. The application context keeps the intent independent of this
     * activity, and PLAYLIST_EXPANDED later replaces playlist and hides the progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.example.dangdutevie.Audio611181.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio611181_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio611181/playlist_1052667_910703_611181";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio611181_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio611181_track_files);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio611181_track_titles);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio611181_track_descriptions);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio611181_track_types);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME",
                "Audio611181_playlist.json");
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, and afterwards only swaps its playlist, then scrolls to
     * the saved position. If the service is connected, it consumes autoPlayTrack, or plays track 0
     * when refreshPending is set.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio611181));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(listIndexKey, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // The grouping is isStopped() || (isPaused() && !isSamePlaylist). A stopped
                // service always plays, a service paused on another playlist plays, and one paused
                // on this playlist or playing is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.refreshPending) {
                    // Returning here leaves refreshPending untouched. Without a connected service,
                    // autoPlayTrack is instead consumed by onServiceConnected.
                    return;
                }
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            this.refreshPending = false;
        }
    }

    /**
     * Stores the first fully visible row, the playlist state name and its current index. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, as in an empty list, and 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(listIndexKey, listIndex);
                    if (this.playlist != null) {
                        editor.putString(playerStateKey, this.playlist.state.name());
                        editor.putInt(currentTrackKey, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless the service is connected and a new playlist exists. If the service
        // playlist differs from this.playlist and does not match the new one, it returns without
        // handing over anything. Otherwise the new playlist gets the service's playback state and
        // is set on the service.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Carries the playing position over. The index is taken from the service playlist
                // when its item there is the service's current item; otherwise it is searched in
                // the new list by item and then by URL. An index not valid in the new list leaves
                // its current index as it was.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * False when the cache service is unbound or the key is null or empty; otherwise it maps the
     * cache key to a file path and checks that the file exists.
     */
    private boolean cachedFileExists(String filePath) {
        return this.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Records the text in statusText even when the title view cannot be found yet.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * The OK and Cancel buttons share one click listener that switches on the button. Back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the sound type and track, then offers the system write-settings screen for this
     * package. Its result returns to onActivityResult under WRITE_SETTINGS_RESULT; declining or
     * cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                Uri uri = Uri.parse("package:" + getPackageName());
                                intent.setData(uri);
                                startActivityForResult(intent, WRITE_SETTINGS_RESULT);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Ends with the sound set, or with a storage permission request whose code is the sound type.
     * The pending values stay in place while the system prompt is open, because
     * onRequestPermissionsResult reads pendingTrackIndex. When the platform wants a rationale, a
     * confirm dialog comes first.
     */
    private void requestStoragePermissionForSound(int soundType, int trackIndex) {
        String storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        this.pendingRequestCode = soundType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, storagePermission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                        // pendingRequestCode still holds soundType here, because
                                        // it was set just before the dialog opened.
                                        ActivityCompat.requestPermissions(Audio611181.this, new String[]{
                                                storagePermission}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        storagePermission}, soundType);
            }
        } else {
            // Access is already granted, so the sound type is mapped to its RingtoneManager type
            // at once and the pending values are cleared.
            switch (soundType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Reloads the ad into the same content layout when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only an expandable playlist is refreshed after a restart. EXPANDED status expands again,
     * SAVED reloads with a one-day max age, and any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio611181_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Before API 23 (M), apps cannot be refused this access at run time, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves under the same keys that onCreate reads. The scroll offset is saved only while the
     * info dialog shows, and a missing key restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A named preferences file, so any activity opening the same name shares the shuffle and
     * repeat modes; getPreferences, used for list position, is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        String prefName = "com.example.dangdutevie.AudioActivity";
        return getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL. Enum.valueOf never returns null and throws on an
     * unknown name, so the fallbacks to the playlist, the service or SEQUENTIAL run only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on both this.playlist and the service's playlist, shuffling each when the mode
     * is SHUFFLE. The service list is left unshuffled when hasSameOrder says it already follows
     * this.playlist's order, which keeps the two lists in step. The mode is then persisted under
     * PLAYLIST_MODE, and a non-empty message is toasted; menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean canShuffle = true;
                if (this.playlist != null) {
                    if (servicePlaylist.hasSameOrder(this.playlist)) {
                        canShuffle = false;
                    }
                }
                if (canShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    /**
     * Mirrors getShuffleMode. The default is OFF, and the fallbacks run only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Pushes the mode to the service through its setter and into the local playlist field, updates
     * the icon, persists it under REPEAT_MODE, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refills them on each
     * showDialog, and removeDialog discards one so the next show creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case dlgTrackInfo:
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog dlg = builder.setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio611181.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dlg;
            case dlgProgress:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, but
                // only while a task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio611181.this.pendingTask != null) {
                            Audio611181.this.pendingTask.cancel(true);
                            Audio611181.this.pendingTask = null;
                            Audio611181.this.pendingItem = null;
                            Audio611181.this.removeDialog(dlgProgress);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * dlgTrackInfo fills the title, which falls back to track_has_no_title, and shows or hides the
     * artist, album, year, trackShoutcast and description sections by whether each string is
     * non-empty. dlgProgress starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView scText;
        View heading;
        View scHeading;
        super.onPrepareDialog(id, dialog);
        View line;
        View scLine;
        ScrollView scrollView;
        switch (id) {
            case dlgTrackInfo:
                if (!this.showingTrackInfo) {
                    return;
                }

                if (this.trackInfoView != null) {
                    TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    String titleStr;
                    if (title != null) {
                        if (this.trackTitle != null) {
                            if (this.trackTitle.length() > 0) {
                                titleStr = this.trackTitle;
                            } else {
                                titleStr = getString(R.string.track_has_no_title);
                            }
                        } else {
                            titleStr = getString(R.string.track_has_no_title);
                        }
                        title.setText(titleStr);
                    }

                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    scHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    scLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    scText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scText != null) {
                            scText.setText(this.trackShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting runs the scroll after the new text has been laid out, so
                                // the saved offset applies to the full description.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the lookup by item type. A non-live asset is read by AssetInfoTask from an
            // asset descriptor, a non-live non-asset by HttpMetadataTask from its URL, and a live
            // stream by ShoutcastInfoTask unless its URL is lastBadHtml. Every result reaches
            // showTrackInfo, which closes the progress dialog.
            case dlgProgress:
                if (this.pendingItem != null) {
                    final AudioItem item = this.pendingItem;
                    boolean isRadio = item.type.isLiveStream();
                    if (!isRadio) {
                        this.pendingItem = item;
                        BackgroundTask.Listener receiver = new BackgroundTask.Listener() {
                            @Override
                            public void receiveShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                            this.pendingTask = assetInfoTask;
                            try {
                                String filename = item.url;
                                // A restored dialog can come before the playlist has loaded: the
                                // manager's copy then names the folder.
                                Playlist source = this.playlist != null ? this.playlist
                                        : Audio611181_PlaylistManager.getCurrentPlaylist();
                                // An empty or null folder leaves the bare asset name; otherwise
                                // the path is folder/name.
                                String folder = source != null ? source.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed. The catch below then shows the dialog with empty
                                // info instead.
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                assetInfoTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(dlgProgress);
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            HttpMetadataTask task = new HttpMetadataTask(receiver);
                            this.pendingTask = task;
                            task.execute(item.url);
                        }
                        return;
                    } else {
                        if (isDifferentFromLastHtml(item.url)) {
                            this.pendingItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new BackgroundTask.Listener() {
                                @Override
                                public void receiveShoutcastInfo(ShoutcastInfo info) {
                                    // A lookup that found no status is remembered, so the next
                                    // request skips it.
                                    if (info == ShoutcastInfo.empty()) {
                                        lastBadHtml = item.url;
                                    }
                                    showTrackInfo(item, info);
                                }
                            });
                            this.pendingTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                } else {
                    // A progress dialog restored without a pending item has nothing to wait for
                    // and is removed through the handler.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(dlgProgress);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. With lastBadHtml null, any
     * non-null URL gives true; a null URL gives false.
     */
    private boolean isDifferentFromLastHtml(String url) {
        if (url != null) {
            if (!url.equals(this.lastBadHtml))
                return true;
            return false;
        }
        return false;
    }

    private void applyThemeColors(int newColor) {
        // Pick out a few of the activity's views and color them appropriately.
        int toolbarThemeId;
        // -1 resolves the text color from the toolbar_theme attribute. When that attribute
        // resolves to 0, activeColor keeps its previous value.
        if (newColor == -1) {
            toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                this.activeColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            this.activeColor = newColor;
        }
        // inactiveColor equals activeColor unless the toolbar theme supplies a derived inactive
        // shade.
        this.inactiveColor = this.activeColor;
        toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            this.inactiveColor = ThemeUtils.getInactiveColor(toolbarContext, this.activeColor);
        }

        ImageView target = (ImageView) findViewById(R.id.play);
        if (target != null) {
            target.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        target = (ImageView) findViewById(R.id.pause);
        if (target != null) {
            target.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textTarget = (TextView) findViewById(R.id.track_title);
        if (textTarget != null) {
            textTarget.setTextColor(this.activeColor);
        }
        textTarget = (TextView) findViewById(R.id.time_current);
        if (textTarget != null) {
            textTarget.setTextColor(this.activeColor);
        }
        target = (ImageView) findViewById(R.id.prev);
        if (target != null) {
            target.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        target = (ImageView) findViewById(R.id.next);
        if (target != null) {
            target.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start inactive; updateShuffleIcon and updateRepeatIcon
        // recolor them by mode.
        target = (ImageView) findViewById(R.id.indicator_shuffle);
        if (target != null) {
            target.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        target = (ImageView) findViewById(R.id.indicator_repeat);
        if (target != null) {
            target.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textTarget = (TextView) findViewById(R.id.time_total);
        if (textTarget != null) {
            textTarget.setTextColor(this.activeColor);
        }
    }

    /**
     * Handles local broadcasts from the audio service, but ignores all of them unless the
     * service's playlist matches this one. State changes update the buttons, the seek bar and the
     * title blink, and then redraw the list; position, now-playing text and error broadcasts
     * update the seek bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.example.dangdutevie.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.dangdutevie.extra.STATE");
                intent.getIntExtra("com.example.dangdutevie.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws on a
                // null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (Audio611181.this.audioService != null) {
                            setTrackTitle(Audio611181.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (Audio611181.this.seekBar != null) {
                            Audio611181.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Starting blinkTimer makes the current-time label flash while paused;
                    // Preparing, Playing and Stopped stop the flash.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio611181.this.blinkTimer != null) {
                            Audio611181.this.blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (Audio611181.this.seekBar == null) {
                            Audio611181.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio611181.this.seekBar != null) {
                            Audio611181.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // After a stop, the title is cleared unless it already shows the no_track
                        // text.
                        if (Audio611181.this.statusText != null) {
                            if (!Audio611181.this.statusText
                                    .equals(Audio611181.this.getString(R.string.no_track))) {
                                Audio611181.this.setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio611181.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dangdutevie.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio611181.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dangdutevie.extra.SEEK_POSITION", 0);
                    Audio611181.this.seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.dangdutevie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.dangdutevie.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text becomes blank while the service is
                // stopped and a real title is shown, so a stop does not bring the old title back.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.example.dangdutevie.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.dangdutevie.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.dangdutevie.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Redraws every playback control from the service. It looks the seek bar up on each call
     * because onStop clears the field, and returns when the layout has none. When the service is
     * playing this playlist, the seek bar is enabled, the position and duration are shown and the
     * progress loop starts; otherwise everything shows the idle state.
     */
    private void refreshPlaybackUi() {
        String text;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if ((this.audioService != null) && (isPlayingThisPlaylist())) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // Asks the service for a title only when no title view is cached, no status text
                // is set, or the status is no_track, so an error or status message is not
                // overwritten.
                if ((this.titleView == null) || (this.statusText == null)
                        || (this.statusText.equals(getString(R.string.no_track)))) {
                    String title = this.audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int millis = this.audioService.getPosition();
                if (millis != -1) {
                    this.seekBar.setProgress(millis);
                    text = TimeFormatter.format(millis);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);
                millis = this.audioService.getDuration();
                if (millis != -1) {
                    text = TimeFormatter.format(millis);
                } else {
                    text = "0:00";
                }
                setTotalTime(text);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Replaced on every refresh. A drag seeks the service only while it plays this
            // playlist, but the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (!fromUser)
                        return;
                    if (Audio611181.this.audioService == null)
                        return;
                    if (Audio611181.this.isPlayingThisPlaylist()) {
                        Audio611181.this.audioService.seekTo(progress);
                    }
                    Audio611181.this.setCurrentTime(TimeFormatter.format(progress));
                }
            });

            updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            text = getString(R.string.no_track);
            setTrackTitle(text);
            stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Needs both the timer and the time view. It leaves the label visible so a stop never happens
     * in the hidden phase.
     */
    void stopTitleBlink() {
        if (this.blinkTimer == null)
            return;
        if (Audio611181.this.currentTimeView == null)
            return;
        this.blinkTimer.stop();
        Audio611181.this.currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows exactly one of the play and pause buttons. Playback of another playlist counts as not
     * playing, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service's playlist matches this one, whether or not audio is sounding.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        if (playlist.matches(audioService.getPlaylist()) == false) {
            return false;
        }
        return true;
    }

    /**
     * Created during activity construction on the main thread, so posted work runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * On connect, takes the service from the binder's reference, refreshes the UI and starts the
     * blink if paused. It then reconciles playlists, consumes autoPlayTrack or refreshPending, and
     * updates both mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if ((audioService != null) && (Audio611181.this.isPlayingThisPlaylist())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    int count = 0;
                    if (servicePlaylist != null) {
                        count = servicePlaylist.size();
                    }
                    // A service holding no tracks gets this playlist.
                    if (count == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        // A matching service playlist replaces the local one, so the activity,
                        // adapter and service share one object and index changes made by the
                        // service appear in the list.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Clears only serviceBound; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.dangdutevie.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.example.dangdutevie.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED take the manager's current
     * playlist, apply the saved modes, reconcile it with the service and refresh the list;
     * NOT_LOADED starts an expansion; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old playlist before it is replaced. It is false without a
                // service or when the service holds a non-matching playlist; a service with no
                // playlist counts as the same.
                boolean isSamePlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().matches(playlist)))) {
                    isSamePlaylist = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio611181_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist, now carrying the preference modes, back through
                    // the manager's SAVE action.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The blink restarts when the service is paused on this playlist, as it does
                    // after connecting.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
                return;
            }
            if ("com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSamePlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().matches(playlist)))) {
                    isSamePlaylist = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio611181_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the refresh spinner always stops
                // after an expansion.
                hideRefreshProgress();
                return;
            }
            if ("com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            }
            if ("com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.example.dangdutevie.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes the UI, by stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and with playback off the UI thread, returning
     * whether anything changed so onPostExecute can redraw the list. Its activity field must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio611181 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateCache = false;
            boolean onWifi;
            boolean online;
            boolean servicePlaysThisPlaylist;
            if ((this.activity.playlist == null)
                    || (this.activity.audioCacheService == null)) {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
            } else {
                // onWifi gates keeping downloaded files retained, and online gates starting queued
                // downloads.
                onWifi = NetworkState.isReady();
                online = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    servicePlaysThisPlaylist = this.activity.playlist.matches(this.activity
                            .audioService.getPlaylist());

                    AudioItem selectedItem;
                    // When the service plays another playlist, selectedItem comes from
                    // AudioItem.empty() rather than from the service. The status block further down
                    // is then skipped anyway, because servicePlaysThisPlaylist is false.
                    if (servicePlaysThisPlaylist) {
                        selectedItem = this.activity.audioService.getCurrentItem();
                    } else {
                        selectedItem = AudioItem.empty();
                    }
                    int i = 0;
                    int n = this.activity.playlist.size();
                    while ((i < n) && (!isCancelled())) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            boolean matchesCurrent = item.isSame(selectedItem);
                            // A retained entry loses retention unless onWifi holds and its file
                            // exists. A downloaded but unretained entry becomes retained under the
                            // same test, or is reset to NONE.
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.retained) {
                                    if (!(onWifi && this.activity.cachedFileExists(cacheItem.cacheKey))) {
                                        this.activity.audioCacheService.setRetained(url, false);
                                        updateCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && this.activity.cachedFileExists(cacheItem.cacheKey)) {
                                        this.activity.audioCacheService.setRetained(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updateCache = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued entries are downloaded when allowed. Entries marked
                                // PLAYING or STREAMING that are no longer the service's current
                                // track become STOPPED.
                                if ((online) && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING)
                                        || (cacheItemState == CacheItem.CacheState.STREAMING)) {

                                    if ((!servicePlaysThisPlaylist) || (!matchesCurrent)) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updateCache = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves its mark
                            // alone.
                            if ((servicePlaysThisPlaylist) && (matchesCurrent)) {

                                if (this.activity.audioService.isPlaying()) {

                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateCache = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateCache = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // With no service bound, only the retention and downloaded checks run.
                    int i = 0;
                    int n = this.activity.playlist.size();
                    while ((i < n) && (!isCancelled())) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.
                                        getCacheItem(url);
                                if (cacheItem.retained) {
                                    if (!(onWifi && this.activity.cachedFileExists(cacheItem.cacheKey))) {
                                        this.activity.audioCacheService.setRetained(url, false);
                                        updateCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && this.activity.cachedFileExists(cacheItem.cacheKey)) {
                                        this.activity.audioCacheService.setRetained(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    updateCache = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }

            return new Boolean(updateCache);
        }

        /**
         * Redraws the list only when the task was not cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean bResult = (Boolean) result;
            if ((isCancelled() == false) && bResult && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, selects audio_cache.dat as the current cache file and then merges this
     * activity's Audio611181_cache.dat into it. On disconnect, only the flags are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            String fileName = "audio_cache.dat";
            audioCacheService.setCurrentFile(fileName);
            fileName = "Audio611181_cache.dat";
            audioCacheService.mergeCacheFile(fileName);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cachePending = null;
        }
    };

    /**
     * Each tick flips the current-time label: with titleVisible false it hides the label and sets
     * the flag, and the next tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio611181_activity_title);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and plays its
     * current index, or 0 without a playlist. Next and previous go to the service when it plays
     * this playlist; otherwise they move only the local cursor and redraw the list. Shuffle
     * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, toasting
     * each change.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        String msg;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        if (id == R.id.play) {
            if (this.audioService == null)
                return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            int trackIndex = 0;
            if (this.playlist != null) {
                trackIndex = this.playlist.getCurrentIndex();
            }
            intent.putExtra("com.example.dangdutevie.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.example.dangdutevie.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }

            Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                    this.audioService.getClass());
            startService(intent);
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                    this.audioService.getClass());
            startService(intent);
            return;
        }
        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.MoveReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getPrevAction(), null, this,
                        this.audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (id == R.id.indicator_shuffle) {
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    msg = getString(R.string.audio_shuffle_is_on);
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, msg);
                } else {
                    msg = getString(R.string.audio_shuffle_is_off);
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, msg);
                }
                return;
            }
            if (id == R.id.indicator_repeat) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        msg = getString(R.string.repeating_current_song);
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, msg);
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * May be called from a lookup's listener, so the dialog work is posted to the UI thread. It
     * closes the progress dialog, fills the track* fields and opens dlgTrackInfo at scroll 0.
     * Artist, album and year are emptied, so those sections hide.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio611181.this.removeDialog(dlgProgress);

                    if ((info != null) && (info != ShoutcastInfo.empty())) {

                        String lineSeparator = System.getProperty("line.separator");
                        String title = item.title;
                        // The stream's title follows the title after a blank line: title, separator,
                        // separator, stream title.
                        if (info.getTitle().length() > 0) {
                            title = title + lineSeparator + lineSeparator + info.getTitle();
                        }
                        Audio611181.this.trackTitle = title;

                        String onlineString;
                        // Any non-zero online value counts as online. The status block has five
                        // lines: status, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        if (info.online != 0) {
                            onlineString = getString(R.string.metadata_status_online);
                        } else {
                            onlineString = getString(R.string.metadata_status_offline);
                        }
                        String shoutcast = onlineString + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                new Object[]{
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners)}) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                new Object[]{
                                        Integer.valueOf(info.peakListeners)}) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                new Object[]{
                                        Integer.valueOf(info.maxListeners)}) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                new Object[]{
                                        Integer.valueOf(info.bitrate)});

                        Audio611181.this.trackShoutcast = shoutcast;
                    } else {
                        Audio611181.this.trackTitle = item.title;
                        Audio611181.this.trackShoutcast = "";
                    }
                    Audio611181.this.trackArtist = "";
                    Audio611181.this.trackAlbum = "";
                    Audio611181.this.trackYear = "";

                    Audio611181.this.trackDescription = item.description;
                    Audio611181.this.trackInfoScrollY = 0;
                    Audio611181.this.showingTrackInfo = true;
                    Audio611181.this.showDialog(dlgTrackInfo);

                    Audio611181.this.isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Ticks the shuffle and repeat submenu items that match the stored modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                int defaultShuffleModeId = R.id.shuffle_mode_off;
                if (currentShuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    defaultShuffleModeId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(defaultShuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int defaultRepeatModeId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        defaultRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        defaultRepeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(defaultRepeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share is pinned as an always-visible action, and refresh is kept
     * only when needRefreshAction is set, in which case a deferred progress request is carried out
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * goto_current_track only shows the no_current_track toast. Refresh saves the list position
     * and re-expands the playlist. The repeat items need a playlist. The shuffle items return
     * false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean ret;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                    break;
                }
                ret = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                    break;
                }
                ret = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                    break;
                }
                ret = false;
                break;
            // From the service, the text is "listening to" plus the now-playing title, with the
            // URL appended for a remote track. Without a service track, it is the playlist's
            // current item; with nothing at all, the app name.
            case R.id.share: {
                String text = "";
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if ((item != null) && (item.isRemote())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item.url;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText;
                if (text.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ResourceNames.getAppName(this, this.defaultShareTextId));
                } else {
                    shareText = text;
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                ret = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
                ret = true;
                break;
            default:
                ret = false;
                break;
        }

        if (!ret) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null) {
            if (toastMsg.length() > 0) {

                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(toastMsg);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Publishes this.playlist as the manager's current playlist and then asks for a save to the
     * same file that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.dangdutevie.Audio611181.PlaylistManager.action.SAVE",
                null, this, Audio611181_PlaylistManager.class);
        String filename = "Audio611181_playlist.json";
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", filename);
        Audio611181_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable in the inactive color; SHUFFLE keeps the current
     * drawable and tints it with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive color, and ONE_TRACK uses the repeat-one
     * drawable in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            int color;
            switch (repeatMode) {
                case OFF:

                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // The later SRC_IN call replaces this filter, so ALL_TRACKS ends up in
                    // activeColor.
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    img.setColorFilter(color);
                    color = activeColor;
                    img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Expands the refresh action when its menu item exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startProgressWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * A swatch of -1 leaves the controls background alone. The contrast color goes to
     * applyThemeColors, where -1 means resolving from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(contrastColor);
    }

    /**
     * After the write-settings screen, a granted permission resumes the chain with the stored
     * sound type and track; otherwise both are cleared. The base class is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_RESULT) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    requestStoragePermissionForSound(this.pendingRequestCode,
                            this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types used by requestStoragePermissionForSound. An empty
     * result array, as for a cancelled request, counts as denied. The pending values are cleared
     * after every result.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        switch (requestCode) {
            case 1:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Gives "listening to" plus the title, adding details in parentheses and the URL for remote
     * items. Title "Song" with artist "A" and year "Y" gives "Song (A, Y)"; album "B" alone gives
     * "Song (B)". A titled remote item appends a space and the URL, an untitled item uses only its
     * URL, and an item with neither yields "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);

                if (showArtist || showAlbum || showYear) {
                    String details = title + " (";
                    if (showArtist) {
                        details += artist;
                        if (showAlbum) {
                            details += ", " + album;
                        }
                        if (showYear) {
                            details += ", " + year;
                        }
                    } else if (!showAlbum) {
                        if (showYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (showYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }

                if (audioItem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.url;
                } else {
                    text = title;
                }
            } else if ((audioItem.url != null) && (audioItem.url.length() > 0)) {
                text = audioItem.url;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Makes the index current, then sends the service a PLAY intent when the adapter has an item
     * there and the service is connected. If the service is not yet bound, that intent also binds
     * it; otherwise the UI refreshes at once. titleView is cleared so the next refresh fetches the
     * new title.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);

                Intent intent = new Intent(this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                intent.putExtra("com.example.dangdutevie.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                this.titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid track. Live streams are refused,
     * and so are ringtones on a device without a phone radio; otherwise SetRingtoneService gets
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int mode) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    boolean isRadio = item.type.isLiveStream();
                    if (isRadio) {
                        String typeName = getSoundTypeName(mode);
                        String errorText = getString(R.string.unable_to_set_live_stream,
                                new Object[]{typeName});
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneService()) && (mode == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.dangdutevie.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.dangdutevie.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.example.dangdutevie.SetRingtoneService.RINGTONE_TYPE", mode);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(mode);
            String errorText = getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{typeName});
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the RingtoneManager ringtone, notification and alarm types and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
}
