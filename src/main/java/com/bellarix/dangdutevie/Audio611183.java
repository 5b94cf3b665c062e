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

import com.bellarix.dangdutevie.CacheItem.CacheState;
import com.bellarix.dangdutevie.Playlist.Builder;
import com.bellarix.dangdutevie.Playlist.MoveReason;
import com.bellarix.dangdutevie.Playlist.PlaylistSource;
import com.bellarix.dangdutevie.Playlist.RepeatMode;
import com.bellarix.dangdutevie.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists and plays the tracks of the audio playlist.
 */
public class Audio611183 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{

    /**
     * Static ParentChecker shared by every instance of this activity; isParentReachable passes it
     * this activity and the "material" argument to decide whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper =
            new AndromoActivity.ParentChecker();

    /**
     * Local broadcast manager used for the audio service, ringtone service
     * and playlist manager broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Keys under which setShuffleMode and setRepeatMode store the enum constant name in the
     * preferences from getAudioPreferences; getShuffleMode and getRepeatMode parse them back with
     * valueOf, so a stored value that is not a constant name throws IllegalArgumentException.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialog API. The context menu shows DIALOG_TRACK_INFO_PROGRESS first, its
     * onPrepareDialog starts the metadata lookup, and the result removes that dialog and shows
     * DIALOG_TRACK_INFO filled from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsAndSet;
     * onActivityResult matches it to resume the pending ringtone, notification or alarm action.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_CODE = 50;

    // Maximum age of a cached playlist before it is loaded again.
    private static final long DEFAULT_EXPIRATION_MILLISECS = 86400000L;

    // Context menu groups.
    private static final int MENU_ITEM_GROUP_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these values as its group id and the playlist
     * position as its item id, so onContextItemSelected switches on the group and reads the
     * position from the item id. onCreateTrackMenu adds only the description, ringtone,
     * notification, alarm and share groups.
     */
    private static final int MENU_ITEM_GROUP_NOTIFICATION = 2;
    private static final int MENU_ITEM_GROUP_ALARM = 3;
    private static final int MENU_ITEM_GROUP_SHARE = 4;
    private static final int MENU_ITEM_GROUP_DESCRIPTION = 6;
    private static final int MENU_ITEM_GROUP_PLAY_FROM_CACHE = 11;
    private static final int MENU_ITEM_GROUP_DOWNLOAD = 12;
    /**
     * DELETE only cancels a download and needs the bound cache service, while FORCED_DELETE calls
     * deleteCached on the bound service or falls back to sending the cache service's DELETE
     * action.
     */
    private static final int MENU_ITEM_GROUP_DELETE = 13;
    private static final int MENU_ITEM_GROUP_PLAY = 14;
    private static final int MENU_ITEM_GROUP_PLAY_STREAM = 15;
    private static final int MENU_ITEM_GROUP_PAUSE = 16;
    private static final int MENU_ITEM_GROUP_STOP = 17;
    private static final int MENU_ITEM_GROUP_CLEAR_PROGRESS = 18;
    private static final int MENU_ITEM_GROUP_FORCED_DELETE = 19;

    // Resource id used to look up the application name.
    int appNameId = -1;

    // Request codes for requesting the storage permission.
    private static final int MEDIA_NONE = -1;
    /**
     * These codes play two roles: they are passed as the request code to requestPermissions, so
     * onRequestPermissionsResult switches on them, and they are stored in permissionRequestCode to
     * remember which sound type is pending. MEDIA_NONE marks that nothing is pending.
     */
    private static final int MEDIA_RINGTONE = 1;
    private static final int MEDIA_NOTIFICATION_SOUND = 2;
    private static final int MEDIA_ALARM_SOUND = 3;
    /**
     * The pending action and the playlist position it applies to, kept while a permission dialog
     * or the settings screen is open. They are reset to MEDIA_NONE and -1 when the action is
     * carried out, refused or cancelled.
     */
    private int permissionRequestCode = MEDIA_NONE;
    private int permissionTrackIndex = -1;

    // The type of player in use.
    private PlayerType playerType = PlayerType.STREAM;

    // Play/pause buttons.
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Text shown in the track title view.
    private String statusText;

    // Background color of the music controls.
    private int toolbarColor;

    // Color of active music control buttons and texts.
    private int activeColor = 0xDFFFFFFF;

    // Color of inactive music control buttons.
    private int inactiveColor = 0xDFFFFFFF;

    // The popup toast.
    private Toast toast = null;

    // Track info dialog.
    boolean showingTrackInfo;
    /**
     * The dialog's contents live in fields rather than in the dialog, so onPrepareDialog can fill
     * a freshly inflated view and onSaveInstanceState can store them for a recreated activity;
     * showingTrackInfo is true while the dialog is open and tells onPrepareDialog to fill it.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Async task and track for getting the track info.
    BackgroundTask pendingTask;
    /**
     * The metadata lookup in progress and the track it is for. Both are cleared when the result
     * arrives, when the progress dialog is cancelled, and in onDestroy; pendingItem is also saved
     * as a parcelable so a recreated activity can start the lookup again when the progress dialog
     * is prepared.
     */
    AudioItem pendingItem;
    /**
     * Address of the last live stream whose status lookup gave ShoutcastInfo.empty();
     * differsFromLastBadHtml compares against it so asking again for that stream skips the network
     * task and shows the empty info at once. It survives recreation through the saved state.
     */
    volatile String lastBadHtml;

    /*
     * Playback service binding, bound when the activity is started and
     * unbound when stopped.
     */
    private boolean serviceBound = false;
    /**
     * serviceBinding is set as soon as bindService is called, before onServiceConnected, so
     * onStart does not bind a second time while a connection is pending; onStop unbinds when
     * either flag is set and clears both.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy; it is null
     * until the first connection, so uses either check it directly or go through
     * isCurrentPlaylistPlaying, which does.
     */
    private AudioService audioService;

    /*
     * Cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheConnection; onStop also clears it after unbinding.
     */
    private boolean cacheBound;
    private AudioCacheManager cacheSession;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Whether things on the context menu are enabled.
    private boolean contextRingtoneEnabled = true;
    /**
     * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts on a selected ringtone, notification, alarm or share entry; shareActionEnabled
     * separately decides whether the options menu keeps its share action.
     */
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;

    // List of tracks.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Current playlist of this screen. It can be replaced by the service's own instance in
     * onServiceConnected and by the playlist manager's result in PlaylistManagerReceiver, so code
     * should read the field each time rather than keep its own reference.
     */
    private Playlist playlist;

    // Broadcast receivers for the audio service, set ringtone service, and
    // the playlist manager service.
    private AudioServiceReceiver audioReceiver;
    /**
     * Receivers are created and registered in onStart only when the field is null, and
     * unregistered and set back to null in onStop, so each is registered at most once at a time.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Menu item to toggle spinner in toolbar.
    private MenuItem refreshItem;

    // Should a spinner be displayed when the refresh action becomes available.
    private boolean refreshInProgress;
    // Is there a refresh option in the options menu?
    private boolean needRefresh;
    // Can this playlist be expanded?
    private boolean playlistExpandable;

    // Automatically start playing first track when the activity starts?
    private boolean playFirstOnConnect;

    // Retaining instance through a configuration change, e.g., rotation?
    private boolean retainingInstance;

    // Blinking of the current time while paused.
    private boolean blinkVisible = false;

    // Time/progress/seek bar and handler.
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Created with the activity, so it posts to the main thread; task listeners use it to run
     * dialog and field updates on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up again on every updatePlayerUi call and set to null in onStop; progressRunnable
     * returns without rescheduling once it is null, which ends the one-second update loop.
     */
    private SeekBar seekBar;

    // Line of text aligned left at top, e.g., title/status.
    private TextView trackTitleView;

    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 when absent.
     * onServiceConnected or refreshPlaylistView, whichever first runs with both a playlist and the
     * service, plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Defines callbacks for service binding, passed to bindService().
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on the main thread once the binding completes. It takes the service through
        // binder.serviceRef, whose get() may yield null, refreshes the controls, then reconciles
        // the service's playlist with this screen's and starts any requested track.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // When the service is already paused on this playlist, the current time starts
            // blinking just as it does after a Paused broadcast.
            if (audioService != null &&
                isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Update the local playlist with changes that may have
            // occurred when this activity was not running.
            if (playlist != null && audioService != null) {
                // Three cases: the service has no tracks, so it takes this playlist without
                // autoplay; the service holds a matching playlist, so this screen adopts that
                // instance and both share one current index; or it plays another playlist, which
                // both keep.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Adopt the service playlist if it matches this one.
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the same instance so the rows follow the service's
                    // index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An index from the launch intent wins over playFirstOnConnect; both are cleared
                // so the start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Update the shuffle/repeat feedback icons.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the audioService reference is left in place.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service, bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file name is used for all audio lists. The second name is specific
            // to this activity; that file is merged into the shared one.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio611183_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time view while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Called on each blinker tick: it applies the current flag and then flips it. blinkVisible
        // starts false, so the first tick hides the time, the second shows it, and so on;
        // stopBlinking stops the timer and forces the view visible again.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the SeekBar progress and timer text.
    private Runnable progressRunnable = new Runnable() {
        // Reads the player position and reposts itself after 1000 ms only while the service is
        // playing, so the loop ends by itself on pause or stop. A position of -1 means none is
        // known and shows 0:00.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int time = audioService.getPosition();
            if (time != -1) {
                seekBar.setProgress(time);
                setTimeCurrent(TimeFormatter.format(time));
            } else {
                seekBar.setProgress(time);
                setTimeCurrent("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the text for sharing a track: title, optional details and,
     * for remote tracks, the address.
     */
    private String buildTrackText(AudioItem item) {
        // Example: title "Song", artist "Band" and year "1999" with no album give "Song (Band,
        // 1999)"; album "Best" and year "2001" without artist give "Song (Best, 2001)"; a year
        // alone gives "Song (1999)". A null item leaves the text empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Local items share only the title with its details; remote items add a space and
                // their url.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // An untitled item is shared as its bare url; with no url either the text stays
                // empty.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        // listening_to wraps the text; an empty track text gives "", so callers share the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets the track as ringtone, notification or alarm sound once the
     * storage permission has been granted.
     */
    private void setMediaWithPermission(int requestCode, int trackIndex) {
        // Stored before anything else so the dialog listener and onRequestPermissionsResult know
        // which sound type and row to set once the user answers.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has declined before without choosing not to be asked again; an
            // explanation dialog is shown first and the system request only follows its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = MEDIA_NONE;
                                        permissionTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code, one of the MEDIA_ values, is used as
                                        // the request code so onRequestPermissionsResult can tell
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Audio611183.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        return;
                                    default:
                                        permissionRequestCode = MEDIA_NONE;
                                        permissionTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = MEDIA_NONE;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // Direct request; the fields stay set until onRequestPermissionsResult resets them.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the stored code is mapped to its RingtoneManager type, and
        // MEDIA_NONE or any other code does nothing before the fields are reset.
        switch (requestCode) {
            case MEDIA_RINGTONE:
                setItemAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MEDIA_NOTIFICATION_SOUND:
                setItemAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MEDIA_ALARM_SOUND:
                setItemAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = MEDIA_NONE;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the maximum age
     * it may have. Results arrive as PLAYLIST_LOADED, handled by adopting the playlist, or
     * PLAYLIST_NOT_LOADED, which starts an expansion. Callers pass 86400000, one day, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.dangdutevie.Audio611183.PlaylistManager.action.LOAD", null, this,
                Audio611183_PlaylistManager.class);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", "Audio611183_playlist.json");
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // The comparison with ShoutcastInfo.empty() is by reference, so the empty value must be
        // that same shared instance for the plain branch to be taken.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With item title "Radio" and a stream title "Live song", the dialog title becomes
            // "Radio", two line separators, then "Live song"; an empty stream title leaves just
            // "Radio".
            trackInfoTitle = info.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
            // Five lines joined by the platform line separator with none after the last: online or
            // offline status, current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so onPrepareDialog hides those rows for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the stream lookup's listener and from onPrepareDialog; it clears the pending
     * lookup at once and posts the dialog work to handler so views and dialogs are touched only on
     * the main thread.
     */
    void showStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog, so the next lookup creates a
                    // new one through onCreateDialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setShoutcastTrackInfo(item, info);
                    // New content starts at the top instead of at a scroll offset left from
                    // another track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A lookup that found no status is remembered, so the next request skips it.
                    if (info == ShoutcastInfo.empty() && differsFromLastBadHtml(item.url)) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it inactive; SHUFFLE keeps the current
     * drawable and tints it active; any other mode resets and tints inactive, returning early
     * because its tint is already applied.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, then the service's, then the icon and preferences,
     * and finally shows the message. Each call with SHUFFLE calls shuffle again, so the order is
     * redrawn every time shuffle is chosen.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Skipped when the service list already has the local order, for example when both
            // fields hold the same instance after onServiceConnected adopted it, so a shared list
            // is shuffled only once.
            if (mode == ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // name.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Options menu selections pass null and show no toast; the shuffle button passes a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, ALL_TRACKS the plain icon ending in the active tint, and other modes the plain
     * icon in the inactive tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service itself and then on the local playlist, followed
     * by the icon, the stored preference and the optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons and switches on the button id it receives; dismissing with
     * back or a touch outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both views exist, exactly one of play and pause is visible. Pause shows only when
     * playing is true and the service holds this playlist, so while another playlist plays this
     * screen still offers play. The views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False whenever the cache service is unbound or the path is empty, even if the file exists;
     * otherwise the service maps the key to a file path and the file's existence decides.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A null address counts as already known bad, so a stream without url gets the empty info
     * without a network task.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * On API 23 and later writing system settings needs the user's consent on a system screen. OK
     * opens that screen for this package with REQUEST_WRITE_SETTINGS_PERMISSION_CODE;
     * onActivityResult re-checks canWriteSettings and continues with the stored action, which may
     * still ask for storage permission.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = MEDIA_NONE;
                                permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package scheme points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION_CODE);
                                return;
                            }
                            default:
                                permissionRequestCode = MEDIA_NONE;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = MEDIA_NONE;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * position of the track that is currently playing.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Both callers assign the new list to playlist before calling, so here playlist and
        // newPlaylist are the same object. If the service's list is identical the index is left as
        // loaded; if it does not match, the method returns without handing anything over;
        // otherwise the playing track's position is carried over before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                if (!current.isIdentical(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the playing item. Otherwise
                    // the item is searched in the new list, first as an item and then by url:
                    // finding it at index 5 makes 5 the new current index, while -1 from a failed
                    // search fails isValidIndex and the index stays unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before it is handed
                // over.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick taps replace the text on screen instead of queueing separate
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no palette color: the active color then comes from the toolbar theme's text color,
     * or keeps its previous value when the theme attribute is missing. Shuffle and repeat start in
     * the inactive tint; their update methods retint them when a mode is on.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = color;
        }
        // Inactive falls back to the active color when no toolbar theme is found.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * holds an item, that it is not a live stream and, for ringtones, that the device has a phone;
     * each failure shows a long toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setItemAsMedia(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.dangdutevie.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.dangdutevie.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.dangdutevie.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * The local index is set first so the playlist handed to the service already points at the
     * track. Nothing is sent unless the adapter has a row at that position and the service
     * reference exists. Dropping trackTitleView makes updatePlayerUi look the view up again and
     * replace the title with the now playing text.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.dangdutevie.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // When not bound, binding with the same intent makes onServiceConnected refresh the
            // controls instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Gives "audio_event": the lower-cased "Audio" plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and callers only pass the ringtone, notification and alarm types.
     */
    private String getMediaTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState saves it
     * and other methods compare it with the no_track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stores a playlist built from the name, source, modes and id alone as the manager's current
     * playlist, then asks the service to expand it from the four track resource arrays and save
     * the result to the JSON file. The answer comes back as PLAYLIST_EXPANDED or ERROR, and
     * updateRefreshItem shows the spinner until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.dangdutevie.Audio611183.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio611183_PlaylistManager.class);
        Builder builder = new Builder(this);
        builder.name = "Audio611183/playlist_1052667_910703_611183";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio611183_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio611183_track_files);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio611183_track_titles);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio611183_track_descriptions);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio611183_track_types);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", "Audio611183_playlist.json");
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current playlist, then scrolls
     * to the listIndex saved by savePlaybackState, 0 when none.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio611183));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Starts a requested track only when it will not interrupt playback: the condition reads
        // as stopped, or paused on a different playlist, since && binds tighter than ||. A service
        // playing, or paused on this same playlist, keeps going and the request is dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending index or start request, playFirstOnConnect is left as it is.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * A named preferences file, unlike getPreferences used for the list position, so any screen
     * that opens the same name shares one shuffle and repeat setting.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.example.dangdutevie.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to OFF; the playlist and then the service are consulted
     * only when no preferences object is available.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        RepeatMode mode;
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        ShuffleMode mode;
        if (preferences != null) {
            mode = ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when findFirstCompletelyVisibleItemPosition reports -1
     * for none, together with the playlist's state name and current index. Runs from onPause and
     * before a refresh; refreshPlaylistView scrolls back to the stored row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped; the UI code uses it to ignore a service that is busy with another list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 the declared permission is enough, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as available; a device reporting PHONE_TYPE_NONE gets no
     * ringtone entry, and setItemAsMedia refuses ringtones on it.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh spinner, or remembers to start it once the menu item exists.
    private void updateRefreshItem() {
        // expandActionView on the refresh item shows its action view as the spinner. When the menu
        // is not created yet, refreshInProgress stays true and onCreateOptionsMenu calls back here
        // once it holds the item.
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Clears the pending flag even when no menu item exists yet, so a later menu creation does not
     * start the spinner.
     */
    private void stopRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Updates the seek bar, timers, title and play/pause buttons.
     */
    private void updatePlayerUi() {
        // Looked up anew because onStop drops the reference. Two paths: with the service on this
        // playlist the bar is enabled and filled from the service; otherwise every control is
        // reset to its idle state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The duration becomes the bar maximum, so progress values from getPosition
                    // and from dragging share its unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text has been set or
                    // it shows no_track, so a message set by an error broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setTimeCurrent(time);
                    int duration = audioService.getDuration();
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress loop, which stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. A drag seeks only if the service
                // still holds this playlist at that moment, while the time text follows the thumb
                // in either case; programmatic progress changes have fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the bar exists but the service is missing or on another list; the
            // adapter is told so the rows redraw for that state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist over through the manager's static current playlist and asks the service
     * to write it to the same JSON file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.dangdutevie.Audio611183.PlaylistManager.action.SAVE", null, this,
                Audio611183_PlaylistManager.class);
        intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", "Audio611183_playlist.json");
        Audio611183_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been looked up; otherwise stops the timer and forces
     * the view visible, since a tick may have left it hidden.
     */
    void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands this playlist to the service each time and starts its current index, or 0
        // without a playlist; with no service reference the tap does nothing.
        if (id == R.id.play)
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.example.dangdutevie.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.example.dangdutevie.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist it moves to the previous track; otherwise only
            // the local index moves and the list redraws, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Same split as for previous: the service advances, or only the local index moves with
            // MoveReason.MANUAL.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(MoveReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The broadcast manager must exist before onStart registers receivers, and the list view
     * before any playlist is shown; the playlist is then built at once from resources, requested
     * from the playlist manager, or left to a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Get the broadcast manager for the service broadcasts. */
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio611183_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub  != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id given in its layout instead of assigning
            // a new one.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                // The view is not inflated.
                stub.setVisibility(View.GONE);
            }
        }

        // Play/pause buttons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set listeners for the previous/next/shuffle/repeat buttons.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the RecyclerView to hold the playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        // Set up the RecyclerView's layout manager for the playlist.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; used for the app name in the share text fallback.
        if (appNameId == -1) {
            appNameId = ResourceNames.getAppNameId(this);
        }

        boolean fromSavedState = false;

        if (savedInstanceState != null) {
            // Get whether the track info dialog was showing.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // fromSavedState is true when the track info dialog was open or a lookup was pending;
            // it then makes the playlist load ask for max age 0 instead of the one-day expiry.
            fromSavedState = showingTrackInfo;

            // The key, spelled "LastBad7Html", must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fromSavedState = true;
            }

            // Restored so a track info dialog shown again after recreation gets its text and
            // scroll offset back.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner and refresh-menu flags from before recreation; onCreateOptionsMenu reads
            // them.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read on a fresh start only: a recreated screen gets the same launch intent again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // If not loading already, initiate playlist load in a service.
        playFirstOnConnect = false;
        // When the manager is already loading or expanding, no new request is sent; the pending
        // result arrives through the receiver registered in onStart.
        if (!Audio611183_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays. A fixed playlist is
            // built here from the four resource arrays with the stored modes; an expandable one
            // gets a refresh menu item and a load request.
            playlistExpandable =
                Playlist.isExpandable(this,
                        R.array.Audio611183_track_types,
                        R.array.Audio611183_track_files);

            if (!playlistExpandable) {
                Builder builder = new Builder(this);

                // expandPlaylist uses the same name, so both ways of building the list produce a
                // playlist with one name.
                builder.name = "Audio611183/playlist_1052667_910703_611183";
                builder = builder.withTracks(this,
                        R.array.Audio611183_track_files,
                        R.array.Audio611183_track_titles,
                        R.array.Audio611183_track_descriptions,
                        R.array.Audio611183_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The activity's class name serves as the playlist id.
                builder.playlistId = getClass().getName();

                playlist = builder.build();

                // Ensure that the playlist view gets updated.
                refreshPlaylistView();
            } else {
                // Ensure a refresh menu item appears in the options menu.
                needRefresh = true;

                boolean canExpire = false;

                // Use the cached playlist only when restoring the track info.
                canExpire = !showingTrackInfo && !fromSavedState;

                // Send the playlist load request.
                loadPlaylist(canExpire ? DEFAULT_EXPIRATION_MILLISECS : 0);
            }
        } else {
            // Only on a fresh start; after recreation the flags were restored from the saved state
            // above.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio611183_track_types,
                        R.array.Audio611183_track_files);
                needRefresh = playlistExpandable;
            }

            // Show the progress spinner while the playlist is expanding.
            if (Audio611183_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Set up view for the content ad. */
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Get the display rotation.
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-derived colors apply until onToolbarSwatchReady supplies a palette color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog fills
     * them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo on OK or cancel keeps the dialog from
                                // being refilled or saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling interrupts the running lookup, forgets it and removes the dialog;
                // with no lookup pending nothing else happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned as an action with its icon, or removed. The refresh item is kept only when
     * needRefresh is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefresh) {
            // Keep a reference to the refresh menu item and possibly start
            // animating it.
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout after the base class's delayed load.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Any lookup is cancelled and the service reference dropped before the activity goes away,
        // then the blinking time is stopped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /*
     * Checks the current shuffle and repeat modes in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Marks the submenu entry matching the stored shuffle mode.
        ShuffleMode shuffleMode = getShuffleMode();
        boolean shuffleOn = (shuffleMode == ShuffleMode.SHUFFLE);

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(shuffleOn ?
                        R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        RepeatMode repeatMode = getRepeatMode();
        // Repeat OFF, and any other mode, checks the off entry.
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
            case ALL_TRACKS:
                id = R.id.repeat_mode_all;
                break;
            case ONE_TRACK:
                id = R.id.repeat_mode_single;
                break;
            default:
                break;
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; branches that cannot act clear it so the item goes to super.
        boolean handled = true;

        int id = item.getItemId();

        // Repeat entries need a playlist; without one the item goes to super.
        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        }
        else if (id == R.id.shuffle_mode_off) {
            // Shuffle entries apply the mode but leave handled false, so super also receives the
            // item.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.refresh) {
            // The list position is saved before the expansion replaces the list, so
            // refreshPlaylistView can scroll back to it.
            savePlaybackState();

            // Send an intent to start expanding the playlist.
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.goto_current_track) {
            // Shows the no_current_track toast whatever is playing.
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.share) {
            // With a loaded track the service's now playing text is used, even from another
            // playlist, plus the url of a remote item; otherwise the local current item's text
            // from buildTrackText. An empty result falls back to the app name.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildTrackText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        ResourceNames.getAppName(this, appNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        }
        else {
            handled = false;
        }

        if (handled)
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the screen is paused.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills a track info dialog only while showingTrackInfo is set and its view exists. The
        // title falls back to track_has_no_title; artist, album, year, stream status and
        // description each show heading, divider and text only when non-empty and are hidden
        // otherwise, so a reused view keeps nothing from the previous track.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // Restore the saved scroll position.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // The progress dialog starts the lookup for pendingItem. Live streams use
            // ShoutcastInfoTask unless the address is the last bad one; assets use AssetInfoTask
            // on a file descriptor; any other track uses HttpMetadataTask on its url. Each result
            // is posted to handler before touching dialogs.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.url)) {
                        // pendingItem stays set while the task runs, so it is saved if the
                        // activity is recreated meanwhile.
                        pendingItem = item;
                        BackgroundTask.Listener listener = new BackgroundTask.Listener() {
                            @Override
                            public void receiveShoutcastInfo(ShoutcastInfo info) {
                                showStreamTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                        return;
                    }
                    showStreamTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                BackgroundTask.Listener listener = new BackgroundTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String artist, String album, String year) {
                        pendingTask = null;
                        pendingItem = null;
                        // Posted so the dialog work runs on the main thread whatever thread
                        // delivers the result.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                // An empty title from the metadata falls back to the playlist
                                // title; artist, album and year are shown as returned, and empty
                                // ones are hidden.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String uri = item.url;
                        String folder = playlist.folder;
                        // With folder "music" and url "a.mp3" the asset path is "music/a.mp3"; a
                        // null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, for example when it is missing.
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        // The dialog still opens, showing only the playlist title and description.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show what is known about the track.
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    setShoutcastTrackInfo(item, ShoutcastInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                HttpMetadataTask task = new HttpMetadataTask(listener);
                pendingTask = task;
                task.execute(item.url);
                return;
            }
            // With no track to look up, the progress dialog is removed on a later turn of the main
            // loop, after the current show has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        // The item id of each entry is the row position, which onContextItemSelected reads back.
        // An invalid position leaves the menu empty; the info entry needs a real item, and the
        // ringtone entry a phone.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_ITEM_GROUP_DESCRIPTION, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (contextRingtoneEnabled) {
                    if (isPhoneAvailable()) {
                        menu.add(MENU_ITEM_GROUP_RINGTONE, position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }

                if (contextNotificationEnabled) {
                    menu.add(MENU_ITEM_GROUP_NOTIFICATION, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (contextAlarmEnabled) {
                    menu.add(MENU_ITEM_GROUP_ALARM, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (contextShareEnabled) {
                    menu.add(MENU_ITEM_GROUP_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Fixed answers to the base class about analytics names, toolbar and window handling and
     * parent navigation.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio611183_activity_title);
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
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        /* Get the position of the selected list item. */
        int position = item.getItemId();
        // Positions come from onCreateTrackMenu, which adds items only for valid indexes.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        // Every case that breaks out of the switch still returns true below, so only unknown
        // groups and position -1 reach super.
        switch (item.getGroupId()) {
            case MENU_ITEM_GROUP_RINGTONE:
                if (contextRingtoneEnabled) {
                    // Setting a sound can take two grants: permission to write settings, asked
                    // first through the system screen when canWriteSettings is false, and storage
                    // permission, asked by setMediaWithPermission.
                    if (canWriteSettings()) {
                        setMediaWithPermission(MEDIA_RINGTONE, position);
                    } else {
                        requestWriteSettingsAndSet(MEDIA_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case MENU_ITEM_GROUP_NOTIFICATION:
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(MEDIA_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsAndSet(
                                MEDIA_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;
            case MENU_ITEM_GROUP_ALARM:
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(MEDIA_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsAndSet(MEDIA_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;
            case MENU_ITEM_GROUP_SHARE:
                if (contextShareEnabled) {
                    // intent stays null when no item or playlist is found; a toast explains and
                    // the break leads to the common return true.
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildTrackText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    ResourceNames.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case MENU_ITEM_GROUP_PLAY_FROM_CACHE:
                if (this.playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // Each pending intent gets its own request code from IdGenerator, because
                        // otherwise PendingIntent would reuse an existing one with the same
                        // request code and matching intent, keeping its old extras.
                        int requestCode = IdGenerator.next();

                        // Intent that plays the track once it has been downloaded.
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play intent targets AudioService directly with the row index,
                        // playlist id, the manager's action prefix and the title, so the service
                        // can start this track once the download ends.
                        intent = new Intent("com.example.dangdutevie.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.example.dangdutevie.extra.TRACK_INDEX", position);
                        intent.putExtra("com.example.dangdutevie.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.example.dangdutevie.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.example.dangdutevie.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio611183_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.example.dangdutevie.extra.TITLE", title);
                        }

                        // A second pending intent lets the service reload this playlist from its
                        // JSON file; its request code comes from IdGenerator as well.
                        Intent loadIntent =
                                Audio611183_PlaylistManager.createLoadIntent(this, "Audio611183_playlist.json");
                        PendingIntent pendingLoadIntent =
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.example.dangdutevie.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);

                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound the download starts directly with the
                            // play intent; otherwise a DOWNLOAD intent with autoplay set starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.url, false, true, pendingPlayIntent);
                            } else {
                                intent = new Intent("com.example.dangdutevie.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.example.dangdutevie.extra.FROM_URI", selectedItem.url);

                                // Play automatically when finished.
                                intent.putExtra("com.example.dangdutevie.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.dangdutevie.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Without a pending intent a toast reports that the audio service cannot
                        // be started, and the entry still counts as handled.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case MENU_ITEM_GROUP_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream()) {
                        // Same download with autoplay off: directly through the bound service, or
                        // with a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.url);
                            return true;
                        }
                        intent = new Intent("com.example.dangdutevie.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.example.dangdutevie.extra.FROM_URI", selectedItem.url);
                        intent.putExtra("com.example.dangdutevie.extra.AUTOPLAY", false);

                        startService(intent);
                        return true;
                    }
                }
                break;

            case MENU_ITEM_GROUP_DELETE:
                if (this.playlist != null) {
                    // Cancelling a download needs a bound cache service. A forced delete can also
                    // be requested by intent when the service is not bound.
                    if (audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // The download is cancelled through the bound cache service.
                            audioCacheService.cancelDownload(selectedItem.url);
                            return true;
                        }
                    }
                }
                break;

            case MENU_ITEM_GROUP_FORCED_DELETE:
                if (this.playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deletes through the bound service when available, else sends a DELETE
                        // intent naming the track url.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.url);
                            return true;
                        }
                        intent = new Intent("com.example.dangdutevie.AudioCache.action.DELETE", null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.example.dangdutevie.extra.FROM_URI", selectedItem.url);

                        startService(intent);
                        return true;
                    }
                }
                break;

            case MENU_ITEM_GROUP_CLEAR_PROGRESS:
                // When the row is the service's current track, playback also seeks to 0; for any
                // other row only the stored progress is cleared, which needs the cache service.
                // The list redraws when either happened.
                if (audioService != null && this.playlist != null) {
                    boolean found = false;

                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        found = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        found = true;
                    }

                    if (found) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case MENU_ITEM_GROUP_PLAY:
            case MENU_ITEM_GROUP_PLAY_STREAM:
                // Both play entries start the row through playTrack.
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;

            case MENU_ITEM_GROUP_PAUSE:
                // Pause and stop act only on the service's current track of this playlist;
                // otherwise the break leads to the common return true.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(intent);

                        return true;
                    }
                }
                break;

            case MENU_ITEM_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);

                        return true;
                    }
                }
                break;

            case MENU_ITEM_GROUP_DESCRIPTION:
                if (this.playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The lookup itself happens in onPrepareDialog for DIALOG_TRACK_INFO_PROGRESS.
                        selectedItem.type.isLiveStream();
                        // The track is stored first because the progress dialog's onPrepareDialog
                        // reads it.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Returning from the write-settings screen: if writing is now allowed and an action is
        // pending, it continues with the storage step; otherwise the pending action is forgotten.
        // super is called for every request code.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION_CODE:
                if (canWriteSettings()) {
                    if (permissionRequestCode != MEDIA_NONE &&
                        permissionTrackIndex != -1) {
                        setMediaWithPermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = MEDIA_NONE;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Sets the track once the storage permission has been granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The row comes from the stored permissionTrackIndex; a denial or empty result sets
        // nothing. The pending fields are reset on every path, including codes handed to super.
        switch (requestCode) {
            case MEDIA_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsMedia(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MEDIA_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsMedia(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MEDIA_ALARM_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsMedia(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        permissionRequestCode = MEDIA_NONE;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status expands again,
        // SAVED reloads with the one-day max age, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio611183_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_EXPIRATION_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change; the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys here must match those read in onCreate. pendingItem is saved only while a lookup
        // runs.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Indicate the dialog should be shown when the activity is restored.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get the scroll position, which is otherwise lost.
        if (showingTrackInfo && trackInfoView != null) {
            // Without an open dialog no offset key is written and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info dialog contents.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner, refresh item and expandability flags, read back in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers three receivers, all undone in onStop, so broadcasts
        // reach this screen only while it is started.
        super.onStart();

        // Get the preference setting for the player type, which may have changed.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action with player type 0; BIND_AUTO_CREATE creates the service if it is
            // not running.
            Intent intent = new Intent("com.example.dangdutevie.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.example.dangdutevie.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        /* Receives the audio service state, position and text changes. */
        if (audioReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.example.dangdutevie.broadcast.STATE_CHANGED");
            filter.addAction("com.example.dangdutevie.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.dangdutevie.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.dangdutevie.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.dangdutevie.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        /* Receives the result of setting a ringtone/notification/alarm sound. */
        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.example.dangdutevie.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.dangdutevie.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /* Receives the playlist manager results. */
        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the user interface.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped for fixed playlists and while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio611183_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding flags are reset when the service was bound or is still binding.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister the player broadcast receiver.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone receiver.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager receiver.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the progress loop ends and the next start looks them up
        // again.
        trackTitleView = null;

        seekBar = null;

        // Stops any spinner and clears its pending flag.
        stopRefreshItem();
    }

    /**
     * Colors the music controls when the toolbar palette becomes available.
     *
     * @param backgroundColor the background color for the music controls
     * @param controlColor the color for the control buttons and texts
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {

        // A backgroundColor of -1 leaves the controls' background unchanged.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout;
            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Set the play/pause button, etc., colors.
        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The audio broadcast receiver for updating the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED parses
         * the state with valueOf, which throws for a missing or unknown name; each state sets
         * buttons, progress and blinking, then the list redraws.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the intent if the service is not playing this playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.example.dangdutevie.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.example.dangdutevie.extra.STATE");

                intent.getIntExtra("com.example.dangdutevie.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState;
                playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows pause, since play was requested.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopped blanks the title unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                    {
                        // Playing runs a full refresh, which also restarts the progress loop.
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        // Paused shows play and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Show the currently playing item in the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.dangdutevie.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra means position 0.
                    int position = intent.getIntExtra(
                            "com.example.dangdutevie.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.example.dangdutevie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra(
                        "com.example.dangdutevie.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text is blanked when the service has
                // stopped and the title is not no_track, so a stopped player shows an empty title.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped
                        &&
                        statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                    {
                        // Do not show the text of a player that has stopped.
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.example.dangdutevie.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; setTrackTitle stores it in statusText, so
                // updatePlayerUi keeps it.
                String message =
                    intent.getStringExtra("com.example.dangdutevie.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The playlist manager receiver takes over loaded or expanded playlists.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Both loaded and expanded lists get the stored modes, are adopted into the service and
         * redraw the list and icons; a loaded list is also saved and refreshes the player, while
         * an expansion stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the field is replaced, so it compares the service with the
                // previous playlist: true when the service exists and has no playlist or a
                // matching one.
                boolean isCurrentPlaylistActive =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Read before the new list is assigned so the stored modes replace whatever the
                // file held.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio611183_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    // Update the user interface to show the new playlist.
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back at once through the manager.
                    savePlaylist();

                    // A service that held the previous list, or none, gets the new instance again,
                    // even when adoptPlaylist returned without handing it over.
                    if (isCurrentPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // Same blinking restart as in onServiceConnected.
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so one is built by expansion.
                expandPlaylist();
            }
            else if ("com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylistActive =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio611183_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    // Update the user interface to show the new playlist.
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Same hand-over as after a load, without saving the list or refreshing the
                    // player controls.
                    if (isCurrentPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshItem();
            }
            else if ("com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringStatus =
                    intent.getStringExtra("com.example.dangdutevie.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws for an unknown status name. Only an expansion error stops the
                    // spinner; load and save errors change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshItem();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the result of the ringtone/media setting service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.example.dangdutevie.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.example.dangdutevie.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The audio cache broadcast receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist items up to date.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute,
         * since doInBackground dereferences it at once.
         */
        Audio611183 activity;

        /**
         * Walks the playlist off the main thread and reconciles each tracked url's cache state
         * with the files and the player, returning whether any state changed. With the player
         * service it also starts queued downloads and records the current item's play state;
         * without it only retained and downloaded flags are reconciled.
         */
        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifiAvailable = NetworkState.isReady();
                boolean downloadingAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service plays another list, isCurrentItem is only used together
                    // with isCurrentPlaylist, which is then false.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // walk between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean isCurrentItem =
                                    item.isSame(currentItem);

                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // Forget a retained file that is no longer usable,
                                // and update downloaded files.
                                if (cacheItem.retained) {
                                    if (!(wifiAvailable && activity.hasCachedFile(cacheItem.cacheKey))) {
                                        activity.audioCacheService.setRetained(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.hasCachedFile(cacheItem.cacheKey)) {
                                        activity.audioCacheService.setRetained(fromUri, true);
                                    } else {
                                        // Forget that the file was downloaded.
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Read from the CacheItem fetched before the updates above.
                                CacheState cacheState = cacheItem.state;

                                // Queued tracks start downloading when downloads are allowed, if
                                // they are downloadable and not live streams.
                                if (downloadingAllowed && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left alone when stopped.
                            if (isCurrentPlaylist &&
                                isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri,
                                            CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;

                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // Forget a retained file that is no longer usable.
                                if (cacheItem.retained) {
                                    // A retained item with a usable file needs nothing more, so
                                    // the loop moves to the next item.
                                    if (wifiAvailable && activity.hasCachedFile(cacheItem.cacheKey)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setRetained(fromUri, false);
                                    changed = true;
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        if (wifiAvailable && activity.hasCachedFile(cacheItem.cacheKey)) {
                                            activity.audioCacheService.setRetained(fromUri, true);
                                        } else {
                                            // Forget that the file was downloaded.
                                            activity.audioCacheService.setStatus(fromUri,
                                                    CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list redraws only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
