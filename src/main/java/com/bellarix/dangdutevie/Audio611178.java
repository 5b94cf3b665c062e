/*
 * Runs an Android screen that lists one playlist of audio tracks and drives its playback through
 * AudioService, using AudioCacheService for downloads and cached files and
 * Audio611178_PlaylistManager for loading, expanding and saving the list. onCreate either builds
 * the playlist straight from resource arrays or asks the manager to load it. onStart binds both
 * services and registers the local broadcast receivers, and onStop undoes all of it, so the code
 * checks the services for null before each use. The service reports playback back as local
 * broadcasts, which update the seek bar, times, title and play/pause buttons; the playlist,
 * audioService and the pending permission fields are shared by all these callbacks. Setting a
 * track as ringtone, notification or alarm sound goes through a write-settings check and then a
 * storage-permission check before SetRingtoneService is started.
 */
package com.bellarix.dangdutevie;

import android.Manifest;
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

public class Audio611178 extends AndromoActivity implements View.OnClickListener
        , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent screen can
     * be reached from this one.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar colour from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Set when AudioService connects and cleared in onDestroy; between those points it can still
     * be null, which every use below checks for.
     */
    private AudioService audioService;
    /**
     * Set once the cache service connects. While it is null, cache actions are sent as
     * startService intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private Audio611178.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio611178.AudioServiceReceiver audioServiceReceiver;
    private Audio611178.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding marks a bindService call
     * made but not yet connected. Together they keep onStart from binding twice and tell onStop
     * whether to unbind.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    private AudioCacheManager cacheListener;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the bindings it reads.
     */
    private Audio611178.CacheSyncTask cacheTask;
    /**
     * -1 until onCreate resolves it through ResourceNames; share texts use it to name the app.
     */
    int appNameId;
    /**
     * Permission step state for set-as-sound: the sound type (1 ringtone, 2 notification, 3 alarm)
     * and the playlist position. Both are -1 when nothing is pending and are reset to -1 on every
     * path that ends the request.
     */
    private int permissionRequestCode;
    private int pendingTrackIndex;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast for shuffle and repeat messages.
     */
    private Toast toast;
    /**
     * Starts at a fixed colour value; applyThemeColor overwrites activeColor when a toolbar theme
     * resolves and always recomputes inactiveColor from it.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Gate which entries onCreateTrackMenu adds and which choices onContextItemSelected still acts
     * on; shareActionVisible decides whether the toolbar share item is kept.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; consumed by the
     * service connection or by refreshPlaylistAdapter.
     */
    private boolean playFromStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null while the menu has not been built or has no refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it later. It is saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for playlists the manager expands.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is open; the dialog's OK button and cancel listener
     * reset it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are filled by showTrackInfo, saved in
     * onSaveInstanceState and read back in onCreate, so a dialog rebuilt after rotation shows the
     * same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3); kept in the saved state so
     * a recreated screen restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    BackgroundTask trackInfoTask;
    /**
     * Live-stream URL whose last lookup failed; isNewUrl skips a new lookup for it. It is written
     * from a task listener, and volatile makes that write visible to other threads.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track list is expanded by the playlist manager instead of being built directly
     * from the resource arrays.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle; saved and restored so the title survives recreation.
     */
    private String statusText;
    /**
     * Blink phase for the current-time label; the blink action flips it on each tick.
     */
    private boolean blinkVisible;
    /**
     * Bound to the thread that constructs the activity; task callbacks post UI work through it.
     */
    private final Handler handler;
    /**
     * Self-rescheduling seek bar updater; see the constructor.
     */
    private Runnable progressUpdater;
    private int lastRotation;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1; it is played once and
     * then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Runs the blink action repeatedly while playback is paused.
     */
    private BlinkTimer blinkTimer;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    /**
     * Sets the -1 "nothing pending" markers and the default flags, then builds the callbacks that
     * need the outer instance: the two service connections, the blink action and the progress
     * loop.
     */
    public Audio611178() {
        appNameId = -1;
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionVisible = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service; audioService may still be null
                // after this, which the checks below allow for.
                audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                // Redraws the controls as soon as the service is known, before the playlists are
                // reconciled below.
                refreshPlaybackUi();

                // A paused service resumes the blinking time label, for example after the screen
                // is rebuilt while paused.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

                // Reconciles the two playlists. A service with no or an empty list receives ours;
                // a service whose list matches ours has its list adopted here, so both sides share
                // the same current index and state. Otherwise the service keeps playing its own
                // list untouched. startIndex 0 and auto-play off are set on both handover paths.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A track requested by the launch intent wins over playFromStart. Both flags
                    // are cleared after use so the play request runs only once per connection.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFromStart = false;
                    } else if (playFromStart) {
                        playTrack(0);
                        playFromStart = false;
                    }
                }

                // Indicators follow the saved preferences rather than the service's own modes.
                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // serviceBinding is left as it is here; onStop clears both flags when it unbinds.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;
                // Points the cache service at its current cache file and then merges this screen's
                // own cache file into it.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Audio611178_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Dropped so nothing keeps using a listener from a disconnected cache service.
                cacheListener = null;
            }
        };
        // Each tick toggles the current-time label between visible and invisible; the tick period
        // is set inside BlinkTimer.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Copies the service position to the seek bar and time label, then reposts itself 1000 ms
        // later while the service is playing. The loop ends on its own when playback stops or when
        // onStop sets seekBar to null.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null || seekBar == null) {
                    return;
                }
                int seekPosition = audioService.getPosition();
                // -1 means the service has no position yet; the label then shows "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions come from list rows with no track and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventTag();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // A row with no item still gets the menu, headed by a generic title and without the info
        // entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // only phones can use the ringtone option
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio611178_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetSound(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.play) {
            // With no bound service the tap does nothing. Otherwise the service receives the whole
            // playlist and is told to play from its current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int current = playlist != null? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.example.dangdutevie.extra.TRACK_INDEX", current);
                playIntent.putExtra("com.example.dangdutevie.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventTag();
                getActivityTitleForAnalytics();
            }
        } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (v.getId() == R.id.prev) {
            // When the service is not playing this list, only the highlighted row moves and the
            // list is redrawn; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.MoveReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.indicator_shuffle) {
            // Two-state toggle between SEQUENTIAL and SHUFFLE, starting from the saved mode.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent serviceActionIntent;
        String title;
        AudioItem trackItem;
        switch (item.getGroupId()) {
            // Share text comes from formatNowPlaying. When that is empty, for example a track with
            // no title and no URL, a generic "listening to" line with the app name is sent
            // instead.
            case 4:
                if (!shareMenuEnabled) {
                    break;
                }
                Intent sendIntent = null;
                String text;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        text = formatNowPlaying(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, ResourceNames.getAppName(this, appNameId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                return true;
            case 3:
                if (!alarmMenuEnabled) {
                    break;
                }
                // Each sound type needs write-settings first; when it is already granted the flow
                // goes straight to the storage-permission step, otherwise the user is asked to
                // grant it.
                if (canWriteSettings()) {
                    requestStorageAndSetSound(3, position);
                } else {
                    requestWriteSettingsAndSet(3, position);
                }
                return true;
            case 2:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageAndSetSound(2, position);
                } else {
                    requestWriteSettingsAndSet(2, position);
                }
                return true;
            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStorageAndSetSound(1, position);
                } else {
                    requestWriteSettingsAndSet(1, position);
                }
                return true;
            // Deletes the cached copy of the track, directly when the cache service is bound or
            // through a DELETE intent to it.
            case 19:
                if (playlist == null) {
                    break;
                }
                trackItem = playlist.getItem(position);
                if (trackItem == null) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(trackItem.url);
                } else {
                    serviceActionIntent = new Intent("com.example.dangdutevie.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceActionIntent.putExtra("com.example.dangdutevie.extra.FROM_URI", trackItem.url);
                    startService(serviceActionIntent);
                }
                return true;
            // Restarts a track from its beginning. If it is the service's current track of this
            // same list, the player seeks to 0 and the saved cache progress is reset; otherwise
            // only the saved progress is reset, which needs the bound cache service. The list is
            // redrawn only when one of these ran.
            case 18:
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean restarted = false;
                if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                    }
                    restarted = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(position), 0);
                    restarted = true;
                }
                if (restarted) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
                break;
            // Stop (17) and pause (16) act only on the track the service is currently on in this
            // same list; any other row falls through without effect.
            case 17:
                if (audioService == null || playlist == null) {
                    break;
                }
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 16:
                if (audioService == null || playlist == null) {
                    break;
                }
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Both play choices start the chosen row at once.
            case 15:
            case 14:
                playTrack(position);
                getEventTag();
                getActivityTitleForAnalytics();
                return true;
            // Cancelling a download needs the bound cache service; there is no intent path for it.
            case 13:
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.url);
                    return true;
                }
                break;
            // Downloads without playing, only for remote tracks that are not live streams.
            case 12:
                if (playlist == null) {
                    break;
                }
                trackItem = playlist.getItem(position);
                if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(trackItem.url);
                    } else {
                        serviceActionIntent = new Intent("com.example.dangdutevie.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceActionIntent.putExtra("com.example.dangdutevie.extra.FROM_URI", trackItem.url);
                        serviceActionIntent.putExtra("com.example.dangdutevie.extra.AUTOPLAY", false);
                        startService(serviceActionIntent);
                    }
                    return true;
                }
                break;
            // Download-then-play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache service, which fires it when the download finishes. It carries
            // the playlist id, the manager prefix and a second PendingIntent that reloads the
            // saved playlist file, so the service can rebuild the list even if this screen has
            // gone.
            case 11:
                if (playlist == null) {
                    break;
                }
                trackItem = playlist.getItem(position);
                if (trackItem == null || !trackItem.isRemote() || trackItem.type.isLiveStream()) {
                    break;
                }
                // Play when download finishes.
                int downloadRequestId = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                title = trackItem.title;
                serviceActionIntent = new Intent("com.example.dangdutevie.audio.action.PLAY", null, this, AudioService.class);
                serviceActionIntent.putExtra("com.example.dangdutevie.extra.TRACK_INDEX", position);
                serviceActionIntent.putExtra("com.example.dangdutevie.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    serviceActionIntent.putExtra("com.example.dangdutevie.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                serviceActionIntent.putExtra("com.example.dangdutevie.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio611178_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    serviceActionIntent.putExtra("com.example.dangdutevie.extra.TITLE", title);
                }
                Intent loadIntent = Audio611178_PlaylistManager.newLoadIntent(this, "Audio611178_playlist.json");
                serviceActionIntent.putExtra("com.example.dangdutevie.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, downloadRequestId, serviceActionIntent, 0);
                // If no PendingIntent could be made, nothing is downloaded and the user sees an
                // error toast.
                if (autoPlayIntent != null) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(trackItem.url, false, true, autoPlayIntent);
                    } else {
                        Intent cacheServiceIntent = new Intent("com.example.dangdutevie.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.example.dangdutevie.extra.FROM_URI", trackItem.url);
                        cacheServiceIntent.putExtra("com.example.dangdutevie.extra.AUTOPLAY", true);
                        cacheServiceIntent.putExtra("com.example.dangdutevie.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(cacheServiceIntent);
                    }
                    getEventTag();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                return true;
            // Only records the item; showDialog(3) then leads to onPrepareDialog, which starts the
            // fetch.
            case 6: // Track Info
                if (playlist == null) {
                    break;
                }
                trackItem = playlist.getItem(position);
                if (trackItem == null) {
                    break;
                }
                trackInfoItem = trackItem;
                showDialog(3); // Getting Track Info...
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio611178_activity_title);

        // The controls come from a ViewStub; if inflation gives no view the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been looked up through updatePlayPauseButtons, so only
        // missing ones are searched for.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet resolved.
        if (appNameId == -1) {
            appNameId = ResourceNames.getAppNameId(this);
        }

        // True when the saved state had the info dialog open or a fetch in progress. It makes the
        // playlist load below pass a max age of 0 instead of one day.
        boolean hasShowingTrackInfo = false;
        if (bundle != null) {
            hasShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasShowingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasShowingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Read on a fresh start only: a recreated screen gets the same launch intent again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFromStart = false;

        // A load already running in the manager is not restarted. Only a fresh start recomputes
        // whether the list is expandable; if the manager is expanding, the refresh progress is
        // shown.
        if (Audio611178_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio611178_track_types,
                        R.array.Audio611178_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio611178_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio611178_track_types,
                    R.array.Audio611178_track_files);
            // Expandable lists are loaded by the manager, which answers with a PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                long expireTime = 0;
                if (!showingTrackInfo && !hasShowingTrackInfo) {
                    expireTime = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistService(expireTime);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio611178/playlist_1052667_910703_611178";
                Playlist.Builder trackBuilder = builder.withTracks(this, R.array.Audio611178_track_files,
                        R.array.Audio611178_track_titles,
                        R.array.Audio611178_track_descriptions,
                        R.array.Audio611178_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                // The class name is the playlist id, used when the service and manager compare
                // lists.
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take its colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both closing paths reset showingTrackInfo so the dialog is not reopened from
                // saved state.
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and forgets the item. removeDialog
                        // drops the cached dialog so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                itemSelected = true;
                getEventTag();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            case R.id.share:
                String statusMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The service's placeholder "no track" text is not shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        statusMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (statusMessage.length() > 0) {
                            statusMessage = statusMessage + " ";
                        }
                        statusMessage = statusMessage + currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        statusMessage = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (statusMessage.length() == 0) {
                    statusMessage = getString(R.string.listening_to, ResourceNames.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                startActivity(sendIntent);
                itemSelected = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices also pass the item to the base class, and its result is what is
                // returned.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are handled here only when a playlist exists; otherwise the base
                // class decides.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                } else {
                    itemSelected = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                } else {
                    itemSelected = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                } else {
                    itemSelected = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemSelected = true;
                break;
            default:
                itemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return itemSelected;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title still shows a line, the "track has no title" text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll position is applied after the new text
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Non-live items get a one-off metadata read, either from the bundled asset or
                // over HTTP. Live streams go through ShoutcastInfoTask unless their URL failed last time.
                // Each run replaces trackInfoTask, which the cancel listener and onDestroy cancel.
                if (!item.type.isLiveStream()) {
                    // For these tasks a non-empty result in onFinished is an error message: the
                    // spinner is closed and the text shown as a toast. On success onReceivedData
                    // shows the dialog with only the item's own fields, because its data argument
                    // is not used.
                    final BackgroundTask.Listener taskListener = new BackgroundTask.Listener() {
                        @Override
                        public final void onFinished(final String result) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (result != null && result.length() > 0) {
                                removeDialog(3);
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Toast.makeText(Audio611178.this, result, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public final void onReceivedData(String data) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                        @Override
                        public final void onUpdateProgress(int progress, boolean didReconnect) {
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        trackInfoTask = assetTask;
                        try {
                            String relPath = item.url;
                            // Assets in a playlist folder are opened relative to it, e.g. folder
                            // "music" and url "a.mp3" give "music/a.mp3". A restored dialog can
                            // come before the playlist has loaded: the manager's copy then names it.
                            Playlist source = playlist != null ? playlist
                                    : Audio611178_PlaylistManager.getCurrentPlaylist();
                            String folder = source != null ? source.folder : null;
                            // An empty folder means the asset path is used as it is.
                            if (folder != null && !"".equals(folder)) {
                                relPath = folder + "/" + relPath;
                            }
                            assetTask.execute(getAssets().openFd(relPath));
                        } catch (IOException ex) {
                            // An asset that cannot be opened ends the fetch at once with an error
                            // toast; the dialog work is posted to the handler.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio611178.this,
                                                getString(R.string.error_requesting_metadata, item.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote non-live tracks are read over HTTP with the same listener.
                        HttpMetadataTask metadataTask = new HttpMetadataTask(taskListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.url);
                    }
                } else {
                    // A null URL, or the same URL that failed last time, skips the lookup and
                    // shows only the item's own fields.
                    if (!isNewUrl(item.url)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        final BackgroundTask.Listener lookupListener = new BackgroundTask.Listener() {
                            @Override
                            public final void onFinished(String errorMessage) {
                                // A failed lookup remembers the URL so the next request for it
                                // skips the network.
                                if (errorMessage != null && errorMessage.length() > 0) {
                                    lastBadUrl = item.url;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            }

                            @Override
                            public final void onReceivedData(String data) {
                                showTrackInfo(item, ShoutcastInfo.parse(data));
                            }

                            @Override
                            public final void onUpdateProgress(int progress, boolean didReconnect) {
                            }
                        };
                        ShoutcastInfoTask lookupTask = new ShoutcastInfoTask(lookupListener);
                        trackInfoTask = lookupTask;
                        lookupTask.execute(item.url);
                    }
                }
            } else {
                // A restored progress dialog with no item to fetch is closed and reported with a
                // toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio611178.this, getString(R.string.error_requesting_metadata, getString(R.string.no_track)), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: { // write external storage permission callback
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // write external storage permission callback
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // write external storage permission callback
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio611178_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.example.dangdutevie.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.example.dangdutevie.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dangdutevie.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.dangdutevie.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.dangdutevie.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.dangdutevie.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.dangdutevie.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio611178.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.dangdutevie.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.dangdutevie.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio611178.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.dangdutevie.Audio611178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.dangdutevie.Audio611178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.dangdutevie.Audio611178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.dangdutevie.Audio611178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.dangdutevie.Audio611178.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws the controls from whatever service state is known now; the service connection
        // redraws them again later.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio611178_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding is reset together with serviceBound so the next onStart binds again. A
        // binding that has not connected yet is released too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling seekBar ends the progress loop; trackTitleView is looked up again on the next
        // title update.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventTag() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Below Android M, write-settings is granted at install, so the check is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers the sound type and row, then explains the request. OK opens the system
     * write-settings screen for this package with request code 50, handled in onActivityResult;
     * any other button or a cancel clears the pending state.
     */
    private void requestWriteSettingsAndSet(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 50);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Second step of set-as-sound. Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog or
     * asks straight away, using the sound type as the request code so onRequestPermissionsResult
     * can finish the job. With the permission it sets the sound at once and clears the pending
     * state.
     */
    private void requestStorageAndSetSound(final int permissionCode, int trackIndex) {
        permissionRequestCode = permissionCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // Uses the stored field rather than the parameter; both hold
                                    // the same type, since the field was set on entry.
                                    ActivityCompat.requestPermissions(Audio611178.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            }
        } else {
            switch (permissionCode) {
                case 1:
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the button id it
     * receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams cannot be set, and
     * a ringtone needs telephony. The actual work goes to SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type, which reports back through
     * SetRingtoneReceiver.
     */
    private void setTrackSound(int trackIndex, int type) {
        String stateString = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(stateString) ) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(trackIndex)
                    ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.example.dangdutevie.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.example.dangdutevie.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.example.dangdutevie.SetRingtoneService.RINGTONE_TYPE", type);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False for a null URL and for the URL whose last lookup failed.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, plus the URL when the item
     * asks for it. Title "Song", artist "A", year "1999" gives "Song (A, 1999)". Without a title
     * only the URL is used, and the result is wrapped in listening_to; with neither it is empty.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                }
                if (hasArtist) {
                    nowPlayingText = nowPlayingText + artist;
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + ", " + album;
                    }
                    if (hasYear) {
                        nowPlayingText = nowPlayingText + ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlayingText = nowPlayingText + album;
                    if (hasYear) {
                        nowPlayingText = nowPlayingText + ", " + year;
                    }
                } else if (hasYear) {
                    nowPlayingText = nowPlayingText + year;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + ")";
                }
                // A remote item also gets its URL: "Song (A, 1999)" becomes "Song (A, 1999) "
                // followed by the URL.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws.
     */
    private String getSoundTypeName(int type) {
        int messageResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageResId);
    }

    /**
     * When no TelephonyManager is available the device is treated as a phone, so the ringtone
     * choice stays on.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows progress on the refresh item, or remembers to do so once the menu exists.
    private void startRefreshAnimation() {
        progressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Also clears the deferred flag so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in this activity's own preferences;
     * refreshPlaylistAdapter scrolls back to it. The playlist state and current track are added
     * only when a playlist exists. commit writes synchronously.
     */
    private void savePlaybackState() {
        int listIndex;
        if (layoutManager == null) {
            return;
        }
        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; maxAgeMillis is the age limit it is given.
     * The answer arrives as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.example.dangdutevie.Audio611178.PlaylistManager.action.LOAD", null, this,
                Audio611178_PlaylistManager.class);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", "Audio611178_playlist.json");
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives the manager a starting playlist with this screen's name, id and saved modes, plus the
     * resource array ids to expand from, and asks it to save the result. The refresh progress runs
     * until a PLAYLIST_EXPANDED or expansion-error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.dangdutevie.Audio611178.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio611178_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio611178/playlist_1052667_910703_611178";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();
        Audio611178_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio611178_track_files);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio611178_track_titles);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio611178_track_descriptions);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio611178_track_types);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", "Audio611178_playlist.json");
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist is handed to the manager through its static current-playlist slot, which must
     * be set before the SAVE request runs.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.example.dangdutevie.Audio611178.PlaylistManager.action.SAVE", null, this,
                Audio611178_PlaylistManager.class);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", "Audio611178_playlist.json");
        Audio611178_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs or updates the list adapter, scrolls to the saved row, then handles a pending
     * auto-play. && binds tighter than ||, so a track starts when the service is stopped, or when
     * it is paused on a different list; a service playing, or paused on this same list, is left
     * alone. Either way the request is consumed.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio611178));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFromStart) {
                    // No auto-play request and no play-from-start: nothing more to do.
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFromStart = false;
        }
    }

    /**
     * Moves the cursor, then starts playback only when the adapter has an item there and the
     * service is known. If the service is not bound yet, it is bound again with the same play
     * intent and the UI refresh waits for the connection.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.example.dangdutevie.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the view lets refreshPlaybackUi replace the title with the new track's
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this exact list object, only its state is copied.
                // Otherwise the lists must match, and the service's current index is kept when it
                // still points at the service's current item; if not, the item is looked up in the
                // new list by identity and then by URL.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // The new list takes over the service's playback state whenever the service has a
                // list, and is then given to the service.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Static so the cache task can use it; true only when the cache service is bound and the cache
     * file for the key exists.
     */
    private static boolean isCachedOk(Audio611178 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * SHUFFLE keeps the current icon and only tints it active; SEQUENTIAL and any other mode reset
     * the icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local playlist and the service's copy. The service copy is shuffled only when
     * there is no local playlist or hasSameOrder reports false. The mode is saved as
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ only
     * in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, on the local playlist and on the indicator, saves it as
     * REPEAT_MODE in the shared app preferences and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Empty text shows nothing. The one Toast object is created lazily and gets its text replaced
     * before each show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The saved name is parsed with valueOf, which throws for a name that is not a ShuffleMode.
     * The fallbacks to the playlist, the service and SEQUENTIAL run only when the preferences are
     * unavailable.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern as getSavedShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The shuffle and repeat modes live in this named preferences file, apart from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.example.dangdutevie.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Play and pause are shown one at a time; pause is shown only when the service is playing and
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching ours, whatever its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Looks up the seek bar again each time, since onStop clears it. With the service on this list
     * it enables seeking, sets max to the duration, fills the title when none is shown, shows
     * position and total time and starts the progress loop while playing. Otherwise every control
     * is reset to an idle "no track" look.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String time;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    time = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                int duration = audioService.getDuration();
                time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service holds this list; the label
                    // follows the drag in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The blink timer runs until stopBlinking or a non-paused state broadcast.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The label is forced visible so a stop in the middle of a blink never leaves it hidden.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is kept even when the view is missing, so the title can be saved and shown later.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * With -1 the colour comes from the toolbar theme's text colour; if that theme attribute does
     * not resolve, activeColor keeps its value. inactiveColor is derived from activeColor through
     * the theme. Playback buttons and time labels get the active colour, and the shuffle and
     * repeat indicators start inactive until their update methods run.
     */
    private void applyThemeColor(int intendedColor) {
        if (intendedColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                intendedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = intendedColor;
            }
        } else {
            this.activeColor = intendedColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Can be called from task callbacks, so the fetch state is cleared at once and the dialog work
     * is posted to the handler. Live-stream info adds the stream title under the track title,
     * after a blank line, and fills a block with online status, listeners, peak, maximum and
     * bitrate. Artist, album and year are always blanked here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getTitle().length() > 0
                                ? item.title + separator + separator + shoutcastInfo.getTitle() : item.title;
                        trackInfoShoutcast = getString(shoutcastInfo.online != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Ignores every broadcast while the service is not on this playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.example.dangdutevie.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String value = intent.getStringExtra("com.example.dangdutevie.extra.STATE");
                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already shows the "no track"
                        // text.
                        if (Audio611178.this.statusText != null && !Audio611178.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.dangdutevie.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.dangdutevie.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.dangdutevie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.example.dangdutevie.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes "no track"; with the service stopped and a real
                // title showing, the title is blanked instead.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio611178.this.statusText != null && !Audio611178.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.example.dangdutevie.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.dangdutevie.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.dangdutevie.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes in the manager's results. On load or expansion the manager's list replaces the local
     * one with the saved modes applied, is synced with the service and shown. startPlayback is
     * computed first, against the old local list, to decide whether the service is then handed the
     * new one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dangdutevie.Audio611178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startPlayback = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio611178_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded list is written back to file straight away.
                    savePlaylistToFile();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.example.dangdutevie.Audio611178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from file, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.example.dangdutevie.Audio611178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlayback = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio611178_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends after an expansion even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            } else if ("com.example.dangdutevie.Audio611178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.dangdutevie.Audio611178.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.example.dangdutevie.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // Only an expansion error needs action: it stops the refresh progress. Load
                    // and save errors are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; neither branch does anything yet.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dangdutevie.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.dangdutevie.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the service's current
     * track. The activity field must be set before execute, since it is dereferenced without a
     * check. doInBackground runs on a worker thread and onPostExecute on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio611178 activity;

        @Override
        final protected Object doInBackground(Object[] params) {
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(false);
            }
            boolean changed = false;
            // Retention checks require NetworkState.isReady(); queued downloads start only when
            // NetworkState.isDownloadAllowed().
            boolean cellOk = NetworkState.isReady();
            boolean wifiOk = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
                boolean isPlayingTracks = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service is not on this list, items are compared against
                // AudioItem.empty() instead, so none counts as the current track.
                final AudioItem currentItem = isPlayingTracks
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String url = item.url;
                    final boolean matchesCurrent = item.isSame(currentItem);
                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        // A retained entry loses retention unless isReady holds and its cache file
                        // exists. A downloaded entry that is not retained becomes retained when
                        // its file exists, or is reset to NONE when it does not.
                        if (cacheItem.retained) {
                            boolean cachedSizeOk = cellOk
                                    && Audio611178.isCachedOk(activity, cacheItem.cacheKey);
                            if (!cachedSizeOk) {
                                activity.audioCacheService.setRetained(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cachedSizeOk = cellOk
                                    && Audio611178.isCachedOk(activity, cacheItem.cacheKey);
                            if (cachedSizeOk) {
                                activity.audioCacheService.setRetained(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        final CacheItem.CacheState cacheState = cacheItem.state;
                        // A QUEUED remote, non-live track starts downloading when downloads are
                        // allowed.
                        if (wifiOk && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.url);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!isPlayingTracks || !matchesCurrent) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current track's entry is set to STREAMING, PLAYING or PAUSED from the
                    // service, whether or not it was tracked before.
                    if (isPlayingTracks && matchesCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service only the retention checks run; playback states are left alone.
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String url = item.url;
                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        boolean stateUpdated = false;
                        if (cacheItem.retained) {
                            boolean cachedSizeOk = cellOk
                                    && Audio611178.isCachedOk(activity, cacheItem.cacheKey);
                            if (!cachedSizeOk) {
                                activity.audioCacheService.setRetained(url, false);
                                stateUpdated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cachedSizeOk = cellOk
                                    && Audio611178.isCachedOk(activity, cacheItem.cacheKey);
                            if (cachedSizeOk) {
                                activity.audioCacheService.setRetained(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            stateUpdated = true;
                        }
                        if (stateUpdated) {
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object isChanged) {
            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && (Boolean) isChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
