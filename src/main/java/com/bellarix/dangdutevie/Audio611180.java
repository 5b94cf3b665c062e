/*
 * Drives an audio playlist screen: it builds or loads a Playlist, lists it in a RecyclerView
 * through PlaylistAdapter, and mirrors a bound AudioService in the seek bar, time labels, title
 * and the play/pause, shuffle and repeat controls. Commands go to the service as startService
 * intents, and state comes back through the bound service object and local broadcasts handled by
 * AudioServiceReceiver. Expandable playlists are loaded, expanded and saved by
 * Audio611180_PlaylistManager, which answers through PlaylistManagerReceiver; once their contents
 * match, the activity and the service share one Playlist object. onStart binds both services and
 * registers the receivers, and onStop undoes each of those steps, so the two must stay paired.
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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the player buttons and as the adapter's row-tap and long-press
 * menu callbacks; refreshAdapter passes this activity to PlaylistAdapter in all three roles.
 */
public class Audio611180 extends AndromoActivity
                        implements View.OnClickListener,
                                PlaylistAdapter.ItemClickListener,
                                PlaylistAdapter.ContextMenuListener {

	/** Request code for the system screen that grants write-settings access. */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/** Id of the track info dialog. */
	private static final int DIALOG_TRACK_INFO = 2;
	/** Id of the progress dialog shown while getting track info. */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Resource id used to look up the app name for sharing.
	 */
	int appNameId = -1;
	/**
	 * Track info scrollview's scroll position.
	 */
	int trackInfoScrollY;
	/**
	 * The color of the player controls and of indicators that are on.
	 */
	private int textColor = -536870913;
	/**
	 * The color of indicators that are off.
	 */
	private int accentColor = -536870913;
	/**
	 * The playlist of audio items we'll be playing.
	 */
	private Playlist playlist;
	/**
	 * Checks whether the parent activity is reachable.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	private static boolean eventsEnabled = true;
	/**
	 * A key for what track to autoplay when starting up the activity.
	 */
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * A key for saving the URI last compared when looking up track info.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	/**
	 * A key for saving whether we're already displaying track info.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * A key for saving any item for which we're trying to get track info.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * A key for saving the track info title for display.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	/**
	 * A key for saving the track info album for display.
	 */
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	/**
	 * A key for saving the track info artist for display.
	 */
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	/**
	 * A key for saving the track info year, if known.
	 */
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	/**
	 * A key for saving the track info shoutcast data when displaying it, if
	 * any.
	 */
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	/**
	 * A key for saving the track info description when displaying it, if any.
	 */
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * A key for saving the track info scroll position when displaying it, if
	 * applicable.
	 */
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	/**
	 * A key for saving the status text for display.
	 */
	private static final String STATUS_TEXT = "StatusText";
	/** Flag for saving whether we should start the refresh animation. */
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	/**
	 * Flag for saving whether we show the refresh action.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	/** Flag for saving whether we can refresh the playlist. */
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/** The maximum age in milliseconds of a saved playlist we load. */
	private static final int PLAYLIST_CACHE_EXPIRE_MS = 1000 * 60 * 60 * 24;
	/** The background color of the music controls. */
	private int toolbarColor;
	/**
	 * A code to identify the permission-requesting scenario if we need
	 * interaction with the user.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The index of the track to set if we need interaction with the user.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Set in onCreate and then used without null checks by playTrack, updatePlaybackUi, onClick
	 * and the receivers, so the layout must contain R.id.recycler.
	 */
	protected RecyclerView recycler;
	/**
	 * refreshAdapter scrolls it to the row stored under LIST_INDEX, and savePlaybackState reads
	 * the first fully visible row from it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The playback service, if we've bound to it.
	 */
	private AudioService audioService;
	/** The audio caching service if we've bound to it. */
	private AudioCacheService cacheService;
	/**
	 * Whether we're bound to the audio cache service.
	 */
	private boolean cacheBound;
	/** The player type from the podcast preferences. */
	private PlayerType playerType = PlayerType.STREAM;
	/** Toast for letting the user know a message. */
	private Toast toast = null;
	/**
	 * An icon in the UI for starting play of media.
	 */
	private ImageButton playButton;
	/**
	 * An icon in the UI for pausing play of media.
	 */
	private ImageButton pauseButton;
	/**
	 * True if and only if we've bound to the playback service.
	 */
	private boolean serviceBound = false;
	/**
	 * True if and only if we're waiting for the playback service to bind.
	 */
	private boolean bindingInProgress = false;
	/**
	 * True while the instance is being retained across a configuration change.
	 */
	private boolean retainingInstance;
	/** The view that shows the track info. */
	private View trackInfoView;
	/**
	 * If true, we are currently showing the track info dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * An audio item for which we're trying to get track info.
	 */
	AudioItem pendingItem;
	/**
	 * The background task we're using to get track info.
	 */
	BackgroundTask infoTask;
	/**
	 * Text for the track info dialog, filled by showTrackInfo or restored from the saved bundle
	 * and read by onPrepareDialog, which hides each section whose field is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A key for saving the first visible row of the list.
	 */
	private static final String LIST_INDEX = "listIndex";
	/**
	 * True if we should show the ringtone options menus.
	 */
	private boolean showRingtoneMenu = true;
	/**
	 * True if we should show the notification sound options menus.
	 */
	private boolean showNotificationMenu = true;
	/**
	 * True if we should show the alarm sound options menus.
	 */
	private boolean showAlarmMenu = true;
	/**
	 * True if we should show the share options menu.
	 */
	private boolean showShareMenu = true;
	/**
	 * True if we should show the share action.
	 */
	private boolean showShareAction = true;
	/** The URI that track info lookups are compared against. */
	volatile String lastBadHtml;
	/**
	 * True if the playlist is expandable.
	 */
	private boolean playlistExpandable;
	/**
	 * True if we need to start play of the first track as soon as we're bound
	 * to the service and we get its playlist.
	 */
	private boolean playFirstPending;
	/**
	 * Each receiver is registered with broadcastManager in onStart and unregistered and set to
	 * null in onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The options menu's refresh item, or null before the menu exists or when the menu has no
	 * refresh action; startRefreshAnimation falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * Read by onCreateOptionsMenu to decide whether the refresh item stays in the menu; set when
	 * the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * The last text passed to setTrackTitle, saved under STATUS_TEXT; compared with
	 * R.string.no_track to tell whether a real title is showing.
	 */
	private String statusText;
	/**
	 * These views are looked up lazily; onStop clears seekBar and titleView and playTrack clears
	 * titleView, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private AudioCacheManager cacheCallback;
	/**
	 * Cancelled and cleared in onStop so its loop stops at the next isCancelled check.
	 */
	private CacheSyncTask cacheTask;
	/** The rotation of the display when the activity was created. */
	private int displayRotation = -1;
	/**
	 * A handler for posting UI updates.
	 */
	private final Handler handler = new Handler();
	/**
	 * The track to autoplay when starting up, or -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection for when the playback service starts.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Runs once the playback service is bound: it reads the service object, refreshes the
		// controls, resolves which Playlist instance both sides use, and then performs any pending
		// autoplay.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service object is read through the binder's serviceRef; the later null checks on
			// audioService cover a get() that yields null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// bindingInProgress is not cleared here; onStop clears both flags together, and
			// onStart binds only while both are false.
			serviceBound = true;

			// Refreshing before the playlist hand-off shows the no-track state when the service
			// holds a list other than ours.
			updatePlaybackUi();
			// Blink the current time if our playlist is paused.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// Give the service the playlist we're currently showing unless the
			// service already has one loaded.
			if (playlist != null && audioService != null) {
				// An empty or missing service playlist is replaced by ours, with start index 0 and
				// autoplay off, so binding alone never starts playback.
				Playlist receivedPlaylist = audioService.getPlaylist();
				if (receivedPlaylist == null || receivedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the lists match, the activity adopts the service's instance so both
					// share one Playlist object, and the adapter switches to it so rows follow the
					// service's current track; a non-matching service list is left untouched.
					if (playlist.matches(receivedPlaylist)) {
						playlist = receivedPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler
							.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(receivedPlaylist);
						}
					}
				}
				// An autoplay index from the launching intent wins over playFirstPending; both are
				// cleared after one use so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			// The indicators show the modes stored in preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its reference until onDestroy sets it to
			// null.
			serviceBound = false;
		}
	};
	/**
	 * Connection for when the audio cache service starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Binds the cache service and points it at the shared cache file, merging this activity's
		// own file into it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
				.get();
			cacheBound = true;

			// Tell the cache service which files to use.
			cacheService.setCurrentFile("audio_cache.dat");
			// This activity's own cache file is merged into it.
			cacheService.mergeCacheFile("Audio611180_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheService keeps its last reference; only the bound flag and the callback are
			// cleared.
			cacheBound = false;
			cacheCallback = null;
		}
	};
	/**
	 * Flipped on each blinker tick after visibility is set, so the current-time label alternates
	 * between hidden and shown.
	 */
	private boolean labelVisible = false;
	/**
	 * Flashes the current time UI indicator to show we're paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick shows the label when labelVisible was true and hides it otherwise;
		// stopBlinking forces it visible afterwards so stopping never leaves it hidden.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (labelVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				labelVisible = !labelVisible;
			}
		}
	});
	/**
	 * Polls the service once a second: each run moves the seek bar and current-time label and
	 * posts itself again only while isPlaying() is true, so pausing ends the loop and
	 * updatePlaybackUi starts a new one.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// getPosition returns -1 when no position is known; the bar then gets -1,
					// which ProgressBar clamps to its minimum, and the label shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio611180.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)". A remote item then adds a space and its URI. With no title
	 * only the URI is used. The result is passed through R.string.listening_to; with neither it is
	 * empty.
	 */
	private String formatNowPlaying(final AudioItem audioItem) {
		// Titled items become the title with optional details and, for remote items, the url;
		// untitled items use the url alone.
		String nowPlaying = "";
		if (audioItem != null) {
			String track = audioItem.title;
			if (track != null && track.length() > 0) {
				String artist = audioItem.artist;
				boolean haveArtist = (artist != null && artist.length() > 0);
				String album = audioItem.album;
				boolean haveAlbum = (album != null && album.length() > 0);
				String year = audioItem.year;
				boolean haveYear = (year != null && year.length() > 0);
				// The parentheses appear only if at least one of artist, album or year is
				// non-empty, joined by ", " in that order; for example album "B" and year "2001"
				// with no artist give "Song (B, 2001)".
				if (haveArtist || haveAlbum || haveYear) {
					track += " (";
					if (haveArtist) {
						track += artist;
						if (haveAlbum) {
							track += ", " + album;
							if (haveYear) {
								track += ", " + year;
							}
						} else if (haveYear) {
							track += ", " + year;
						}
					} else if (haveAlbum) {
						track += album;
						if (haveYear) {
							track += ", " + year;
						}
					} else if (haveYear) {
						track += year;
					}
					track += ")";
				}
				// The title was non-empty, so track is non-empty here and the space before the url
				// is always added.
				if (audioItem.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += audioItem.url;
				}
				nowPlaying = track;
			} else {
				String path = audioItem.url;
				if (path != null && path.length() > 0) {
					nowPlaying = audioItem.url;
				}
			}
		}

		// An empty result stays "" instead of being formatted, so callers can test length() == 0
		// and choose their own fallback text.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Stores the request so a permission callback can finish it, then either asks for
	 * WRITE_EXTERNAL_STORAGE, after an explanation dialog when the platform says a rationale is
	 * due, or sets the track at once if access is already granted. Codes 1, 2 and 3 mean ringtone,
	 * notification and alarm, the same numbers as the context menu group ids.
	 */
	private void setTrackWithPermission(final int requestCode,
		final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// With a rationale due, the request waits for the user's OK; the negative button, any
			// other button or a cancel clears both pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write the file
				this.showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
							int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The pending code doubles as the permission request code, so
								// onRequestPermissionsResult receives 1, 2 or 3 and reads
								// pendingTrackIndex.
								ActivityCompat
									.requestPermissions(
										Audio611180.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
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
				// Without a rationale the system prompt appears directly, and the pending values
				// stay set for onRequestPermissionsResult.
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		} else {
			// We have permission
			switch (requestCode) {

			// Access is already granted, so the RingtoneManager type for the code is applied right
			// away; unknown codes do nothing.
			case 1: {
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				break;
			}
			// Clearing here keeps a later onActivityResult from repeating this request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting it only up to
	 * the given age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist. PLAYLIST_CACHE_EXPIRE_MS is
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent(
			"com.example.dangdutevie.Audio611180.PlaylistManager.action.LOAD", null,
			this, Audio611180_PlaylistManager.class);
		loadIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME",
			"Audio611180_playlist.json");
		loadIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Receives the lookup result from a task listener, which may run off the main thread, so all
	 * dialog and field work is posted to handler. infoTask and pendingItem are cleared first, so
	 * an instance state saved after this point no longer restarts the lookup.
	 */
	void showTrackInfo(final AudioItem aItem,
		final ShoutcastInfo details) {
		infoTask = null;

		// Once we're done getting track info, we no longer need a
		// reference to the audio item we're examining.
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					/* Dismiss the progress dialog */
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String trackAlbum = "";
					String trackArtist = "";
					String trackDescription = "";
					String trackTitle = "";
					String trackShoutcast = "";
					String lineSeparator = System.getProperty("line.separator");
					// The comparison with ShoutcastInfo.empty() is by reference. Without details
					// only the item title is shown; otherwise a non-empty details title is
					// appended after a blank line and the stream section is filled.
					if (details == null || details == ShoutcastInfo.empty()) {
						trackTitle = aItem.title;
					} else {
						if (details.getTitle().length() > 0) {
							trackTitle = aItem.title
								+ lineSeparator + lineSeparator
								+ details.getTitle();
						} else {
							trackTitle = aItem.title;
						}
						// online != 0 selects the online string; each following line is a
						// formatted resource, such as the current listener count followed by the
						// unique listener count.
						trackShoutcast = getString(
								details.online != 0 ? R.string.metadata_status_online
									: R.string.metadata_status_offline)
							+ lineSeparator
							+ getString(
								R.string.metadata_current_listeners,
								details.currentListeners,
								details.uniqueListeners)
							+ lineSeparator
							+ getString(
								R.string.metadata_peak_listeners,
								details.peakListeners)
							+ lineSeparator
							+ getString(
								R.string.metadata_max_listeners,
								details.maxListeners)
							+ lineSeparator
							+ getString(
								R.string.metadata_bitrate, details.bitrate);
					}

					trackDescription = aItem.description;

					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections; the scroll position is reset so the description starts at the top.
					trackInfoTitle = trackTitle;
					trackInfoArtist = trackArtist;
					trackInfoAlbum = trackAlbum;
					trackInfoYear = "";
					trackInfoShoutcast = trackShoutcast;
					trackInfoDescription = trackDescription;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog creates the dialog on first use and runs onPrepareDialog each
					// time, which copies these fields into the view.
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(aItem.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the accent color and SHUFFLE tints the current icon
	 * with the text color; the default case sets icon and accent tint and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color = 0;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;

			case SHUFFLE:
				color = textColor;
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to our playlist and to the service's, updates the button, stores the mode
	 * under PLAYLIST_MODE and shows the optional message. getShuffleMode reads that stored value
	 * back, so the preference decides what the next toggle in onClick flips to.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String infoMessage) {
		// Set the playlist to the new mode.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Tell the service about the new mode.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// In shuffle mode the service list is shuffled on its own only when we have no
				// playlist or hasSameOrder reports a different order, so a list that already has
				// our order is not shuffled twice.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the UI.
		updateShuffleIndicator(newMode);

		// Update preferences
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The enum name is stored, and getShuffleMode turns it back into a constant with
				// valueOf.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (infoMessage != null && infoMessage.length() > 0) {
			showToast(infoMessage);
		}
	}

	/**
	 * OFF shows the plain icon in the accent color, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon; the tint applied after the switch is the one that remains, so both on states
	 * end in textColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = 0;
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = textColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = textColor;
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter and to our playlist field, then is stored
	 * under REPEAT_MODE; onClick cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF from that
	 * stored value.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String infoMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		// Update the UI.
		updateRepeatIndicator(newMode);

		// Update preferences
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (infoMessage != null && infoMessage.length() > 0) {
			showToast(infoMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers the back key and taps
	 * outside the dialog.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible when both exist; pause shows only while the service
	 * plays and its playlist matches ours, so playback of another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean weArePlaying = (isPlaying && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (weArePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (weArePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the cached file exists.
	 */
	private boolean cachedFileExists(String fileName) {
		// Without a bound cache service or with an empty name the answer is false without touching
		// the file system; otherwise the key is resolved to a path by the cache service.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null url that differs from lastBadHtml, the url of the last stream whose
	 * lookup failed; a null url never counts as different.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Used when canWriteSettings is false: after the user agrees, the system write-settings screen
	 * opens for this package, and onActivityResult with REQUEST_WRITE_SETTINGS resumes through
	 * setTrackWithPermission with the code and index stored here.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
		final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
	 * Shows the message to the user, without blocking interaction with the
	 * app.
	 *
	 * @param message The message to show.
	 */
	private void showToast(String message) {
		// One Toast is reused with its text replaced, so quick successive messages replace each
		// other instead of queueing; empty messages are ignored.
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
	 * A color of -1 means derive it: the contrast color of the toolbar theme's background becomes
	 * textColor, and if the theme attribute is missing textColor keeps its earlier value.
	 * accentColor is textColor dimmed against that background, or textColor itself without a
	 * theme, and all control icons and labels are retinted. onCreate calls this with -1 and
	 * onToolbarSwatchReady with the extracted title color.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this,
					themeID));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		accentColor = textColor;
		int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			accentColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, themeID), textColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(textColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(textColor);

		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the accent tint; updateShuffleIndicator and
		// updateRepeatIndicator later pick the tint for each mode.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index holding an item, a
	 * non-live item, and telephony for ringtones, and shows a long toast for the first check that
	 * fails. When all pass, SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type, and reports back by broadcast to SetRingtoneReceiver.
	 */
	private void setTrackAs(int trackIndex, int type) {
		String sdCardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Devices with phone type PHONE_TYPE_NONE cannot take a ringtone, but
						// notification and alarm sounds are still allowed there.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent servIntent = new Intent(this, SetRingtoneService.class);
							servIntent.putExtra("com.example.dangdutevie.SetRingtoneService.AUDIO_ITEM", item);
							servIntent.putExtra("com.example.dangdutevie.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							servIntent.putExtra("com.example.dangdutevie.SetRingtoneService.RINGTONE_TYPE", type);
							startService(servIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// getTypeLabel puts the localized name of the sound type into the message.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects the index in our playlist, installs that playlist in the service and sends the play
	 * action with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or the
	 * service is not bound yet.
	 */
	private void playTrack(final int trackIndex) {
		AudioItem selectedItem = null;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The adapter was created by refreshAdapter for the current playlist; a null adapter means
		// no track can be chosen.
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		selectedItem = (adapter != null ? adapter
			.getItem(trackIndex) : null);
		if (selectedItem != null && audioService != null) {
			// Make sure the playlist in the service is the one we're using.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			playIntent
				.putExtra("com.example.dangdutevie.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Clearing titleView makes updatePlaybackUi read the title from the service again for
			// the new track.
			titleView = null;

			// If the connection has not arrived, the same intent is bound and onServiceConnected
			// refreshes the UI; otherwise it is refreshed right away.
			if (!serviceBound) {
				bindingInProgress = true;
				// bindingInProgress stops onStart from binding a second time.
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its localized label; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getTypeLabel(int type) {
		int resID;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resID = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resID = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resID = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resID);
	}

	/**
	 * The view is looked up again whenever titleView has been cleared by onStop or playTrack.
	 */
	private void setTrackTitle(String title) {
		// keep track of the title even if there's no TextView.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds a playlist description (name, source, current modes and the class name as id), hands
	 * it to the manager through the static setCurrentPlaylist, and starts the EXPAND action with
	 * the four track array ids and the JSON file name, asking for a save afterwards. Completion
	 * arrives as PLAYLIST_EXPANDED, or as an ERROR with status ERROR_EXPANDING, and both stop the
	 * refresh animation started here.
	 */
	private void expandPlaylist() {

		/* Ask the playlist manager to expand the playlist */
		Intent expandIntent = new Intent(
			"com.example.dangdutevie.Audio611180.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio611180_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.name = "Audio611180/playlist_1052667_910703_611180";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// The description is handed over through a static setter before startService is called.
		Audio611180_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent
			.putExtra(
				"com.example.dangdutevie.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio611180_track_files);
		expandIntent
			.putExtra(
				"com.example.dangdutevie.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio611180_track_titles);
		expandIntent
			.putExtra(
				"com.example.dangdutevie.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio611180_track_descriptions);
		expandIntent
			.putExtra(
				"com.example.dangdutevie.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio611180_track_types);
		expandIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME",
			"Audio611180_playlist.json");
		expandIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the row saved under LIST_INDEX, defaulting to 0, and may start a pending autoplay.
	 */
	private void refreshAdapter() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio611180));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// This is the activity's own preferences file, written by savePlaybackState, not the
		// shared one from getPrefs.
		SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
		if (data != null) {
			int index = data.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start a pending autoplay if the service isn't already busy with our
		// playlist.
		if (playlist != null && audioService != null) {
			// A pending track plays only if the service is stopped, or paused on a different list,
			// so a running or paused session of this list is not restarted; autoPlayTrack is
			// cleared either way.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped()
					|| (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstPending) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				// With nothing pending the method returns before clearing playFirstPending.
				return;
			}

			playFirstPending = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.dangdutevie.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException
	 * for a stored name that is not a RepeatMode constant, and the playlist and service fallbacks
	 * apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Called from onPause and before a refresh; nothing is saved when layoutManager is null. In
	 * this class only LIST_INDEX is read back, by refreshAdapter.
	 */
	private void savePlaybackState() {
		// Remember the first visible row and the playlist state.
		if (layoutManager != null) {
			int firstPos = layoutManager
				.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list, and is stored as
			// row 0.
			if (firstPos == -1) {
				firstPos = 0;
			}
			SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
			if (data != null) {
				SharedPreferences.Editor editor = data.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, firstPos);
					// Player state and current index are written only when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState",
							playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The play/pause buttons, seek handling, prev/next and AudioServiceReceiver use this to ignore
	 * a service that holds a different list, as decided by matches().
	 */
	private boolean isPlayingPlaylist() {
		// Are we playing our playlist?
		return audioService != null && playlist != null && playlist
			.matches(audioService.getPlaylist());
	}

	/**
	 * Returns true if we are allowed to write system settings.
	 *
	 * @return true if we can write system settings, false otherwise.
	 */
	private boolean canWriteSettings() {
		// Before API 23 the check is skipped and the answer is true.
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony() {
		boolean answer = true;
		TelephonyManager manager = (TelephonyManager)this
			.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			answer = false;
		}
		return answer;
	}

	/**
	 * Expands the refresh item's action view; until onCreateOptionsMenu supplies refreshItem, the
	 * request is kept in startProgressWhenReady and replayed there.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is also cleared so a menu built later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * When the service plays our list, the bar is enabled and, if a track is loaded, its max,
	 * progress, title and times come from the service; otherwise controls reset to 0:00, the
	 * no_track title and a stopped blinker. The seek listener is attached again on each call.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null
				&& isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				// Refresh the title, position and length of the loaded
				// track.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or it still
					// reads no_track, so an error message from an ERROR broadcast stays visible.
					if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					{
						String time = null;
						int pos = audioService.getPosition();
						if (pos != -1) {
							seekBar.setProgress(pos);
							time = TimeFormatter.format(pos);
						} else {
							seekBar.setProgress(0);
							time = "0:00";
						}
						setCurrentTimeText(time);
					}
					{
						String time = null;
						int length = audioService.getDuration();
						if (length != -1) {
							time = TimeFormatter.format(length);
						} else {
							time = "0:00";
						}
						setTotalTimeText(time);
					}
					// Starts the once-a-second progressUpdater loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,
							1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
						int progress,
						boolean fromUser) {
						// Only user drags seek, and only on our playlist; the time label follows
						// the thumb in both cases.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService
									.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
								.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(
						SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(
						SeekBar seekBar) {
					}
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
				// Rows are redrawn so they reflect the reset state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through the static setter and asks it to write the
	 * JSON file; onStop skips this while the manager is already saving or expanding.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent(
			"com.example.dangdutevie.Audio611180.PlaylistManager.action.SAVE", null,
			this, Audio611180_PlaylistManager.class);
		saveIntent.putExtra(
			"com.example.dangdutevie.PlaylistManager.extra.FILENAME",
			"Audio611180_playlist.json");
		Audio611180_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Forces the label visible after stopping, since a tick may have left it hidden; nothing
	 * happens while currentTimeView is null.
	 */
	void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands a newly loaded playlist to the playback service, keeping the
	 * current track selected if the service was playing a matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until a bound service and a new list both exist.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkConsistency();
				// A service list identical to ours needs no index work; otherwise the new list
				// must match the service's list, or the method returns without changing the
				// service.
				if (!oldPlaylist.isIdentical(playlist)) {

					// Make sure the playlists really are paired.
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's index is kept if that slot still holds the service's
					// current item; otherwise the item is searched in the new list with indexOf
					// and then indexOfUrl, and -1 leaves the new list's selection unchanged.
					int currentIndex = oldPlaylist.getCurrentIndex();
					if (currentIndex == -1
						|| !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}

					// If we found an item to select in the new playlist,
					// select it.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied whenever the service had a list, so the new list
				// reports the service's state.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// The new list replaces the service's with start index 0 unless the match check
			// returned early.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Callback for when an item has been selected.
	 */
	@Override
	public void onTrackSelected(int position) {
		// Play the selected file.
		if (position < 0) {
			return;
		}

		// A negative position returns above, before playTrack.
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Callback for when an item is long-pressed.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each entry's group id picks the action in onContextItemSelected and its item id carries
		// the row position: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info
		// needs an existing item and the ringtone entry needs telephony; an invalid position
		// leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio611180_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Tells the activity whether to handle a custom window color or not.
	 *
	 * @return true if the activity handles the window color itself and false
	 * otherwise.
	 */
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

	/**
	 * Returns whether the parent activity is reachable.
	 *
	 * @return true if the parent is reachable, false otherwise.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * Returns whether we should show the toolbar.
	 *
	 * @return true if the toolbar should be shown, false otherwise.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called when an activity returns a result to us.
	 *
	 * @param requestCode The code for the request.
	 * @param resultCode The code we got back.
	 * @param data An intent containing additional data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen resumes a pending request only if access was
		// granted and both pending values are set; a refusal drops it. setTrackWithPermission may
		// then still ask for storage access.
		switch (requestCode) {

		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setTrackWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		// Use the default behavior.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player and indicator buttons by view id; clicks on other views are ignored.
	 */
	@Override
	public void onClick(View view) {
		// Check whether the click is on one of our buttons
		if (view != null) {
			final int id = view.getId();
			// Play installs our list in the service and resumes at its current index, or 0 without
			// a playlist; before the service is bound the click does nothing.
			if (id == R.id.play) {
				if (audioService != null) {
					// Make sure the playlist in the service is the one
					// we're using.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService
							.getClass());
					playIntent
						.putExtra(
							"com.example.dangdutevie.extra.TRACK_INDEX",
							(playlist != null ? playlist
								.getCurrentIndex() : 0));
					playIntent.putExtra("com.example.dangdutevie.extra.PLAYER_TYPE",
						0);
					startService(playIntent);
					Audio611180.getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause button interacts with the playback
				// service.
				if (audioService != null) {
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				// Stop button interacts with the playback service.
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only while it plays our list; otherwise they
				// move our playlist's index and redraw rows without starting playback.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(
						audioService.getPrevAction(), null, this,
						audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler
							.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.MoveReason.MANUAL);
						RecyclerView.Adapter adapter = recycler
							.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggling reads the stored mode, so the button flips between SEQUENTIAL and
				// SHUFFLE and shows a confirmation toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap advances the stored repeat mode one step and names the new mode in a
				// toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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

				default:
					break;
				}
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the row position, as set in
	 * onCreateTrackMenu. Handled groups return true even when their preconditions fail; an item id
	 * of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		// The item id is the track's position in the playlist.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Get the group id
		boolean processed = false;
		switch (item.getGroupId()) {
		// The lookup is not started here: showDialog creates the progress dialog and
		// onPrepareDialog starts a background task for pendingItem.
		case 6:
			processed = true;
			if (playlist != null) {
				final AudioItem aItem = playlist
					.getItem(position);
				if (aItem != null) {
					aItem.type.isLiveStream();
					pendingItem = aItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;

		case 1:
			processed = true;
			if (showRingtoneMenu) {
				// Write-settings access comes first; setTrackWithPermission then checks storage
				// access. The same number travels as request code and type selector.
				if (canWriteSettings()) {
					setTrackWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2:
			processed = true;
			if (showNotificationMenu) {
				if (canWriteSettings()) {
					setTrackWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;

		case 3:
			processed = true;
			if (showAlarmMenu) {
				if (canWriteSettings()) {
					setTrackWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case 4: {
			processed = true;
			if (showShareMenu) {
				// Shares formatNowPlaying's text, or listening_to with the app name when that text
				// is empty.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String sharedInfo = formatNowPlaying(audioItem);
						if (sharedInfo.length() == 0) {
							sharedInfo = getString(R.string.listening_to,
								ResourceNames.getAppName(this, appNameId));
						}
						shareIntent = new Intent(
							Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(
							Intent.EXTRA_TEXT,
							sharedInfo);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		}

		case 11:
			processed = true;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Downloads a downloadable, non-live item and plays it when done. The play
					// intent carries the index, playlist id, manager prefix, title and a
					// PendingIntent that reloads the saved playlist; it is wrapped in a
					// PendingIntent with a request code from IdGenerator.next(), since differing
					// request codes keep the system from merging PendingIntents whose intents are
					// equal.
					int requestCode = IdGenerator
						.next();
					final Playlist podcastPlaylist = playlist;
					String podcastTitle = audioItem.title;
					Intent startAudioIntent = new Intent(
						"com.example.dangdutevie.audio.action.PLAY",
						null,
						this,
						AudioService.class);
					startAudioIntent
						.putExtra(
							"com.example.dangdutevie.extra.TRACK_INDEX",
							position);
					startAudioIntent
						.putExtra(
							"com.example.dangdutevie.extra.PLAYER_TYPE",
							0);
					if (podcastPlaylist != null) {
						startAudioIntent.putExtra(
							"com.example.dangdutevie.extra.PLAYLIST_ID",
							podcastPlaylist.id);
					}
					startAudioIntent
						.putExtra(
							"com.example.dangdutevie.extra.PLAYLIST_MANAGER_PREFIX",
							Audio611180_PlaylistManager
								.getActionPrefix());
					if (podcastTitle != null
						&& !podcastTitle.isEmpty()) {
						startAudioIntent
							.putExtra(
								"com.example.dangdutevie.extra.TITLE",
								podcastTitle);
					}
					Intent loadIntent = Audio611180_PlaylistManager
						.createLoadIntent(
							this,
							"Audio611180_playlist.json");
					PendingIntent loadPendingIntent = PendingIntent
						.getService(
							this,
							IdGenerator
								.next(),
							loadIntent,
							0);
					startAudioIntent
						.putExtra(
							"com.example.dangdutevie.extra.PLAYLIST_LOAD_INTENT",
							loadPendingIntent);
					PendingIntent pendingIntent = PendingIntent
						.getService(
							this,
							requestCode,
							startAudioIntent,
							0);
					if (pendingIntent != null) {
						// A bound cache service starts the download directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY true carries the same PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(
								audioItem.url,
								false,
								true,
								pendingIntent);
						} else {
							Intent cacheIntent = new Intent(
								"com.example.dangdutevie.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
							cacheIntent.putExtra(
								"com.example.dangdutevie.extra.FROM_URI",
								audioItem.url);
							cacheIntent.putExtra(
								"com.example.dangdutevie.extra.AUTOPLAY",
								true);
							cacheIntent.putExtra(
								"com.example.dangdutevie.extra.AUTOPLAY_INTENT",
								pendingIntent);
							startService(cacheIntent);
						}
						Audio611180.getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			break;

		case 12:
			processed = true;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Downloads without autoplay, through the bound service or a DOWNLOAD intent
					// with AUTOPLAY false.
					if (cacheService != null) {
						cacheService.download(audioItem.url);
					} else {
						Intent cacheIntent = new Intent(
							"com.example.dangdutevie.AudioCache.action.DOWNLOAD",
							null,
							this.getApplicationContext(),
							AudioCacheService.class);
						cacheIntent.putExtra("com.example.dangdutevie.extra.FROM_URI",
							audioItem.url);
						cacheIntent.putExtra("com.example.dangdutevie.extra.AUTOPLAY",
							false);
						startService(cacheIntent);
					}
				}
			}
			break;

		case 13:
			processed = true;
			// Cancelling needs the bound cache service; without it the download is left as it is.
			if (playlist != null
				&& cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.url);
				}
			}
			break;

		case 14:
		// Both ids play the row through playTrack.
		case 15: {
			processed = true;
			playTrack(position);
			Audio611180.getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case 16: {
			processed = true;
			// Pause, and stop in the next case, act only when the row is the current track of a
			// service list that matches ours.
			if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist())) {
				if (playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		}
		case 17:
			processed = true;
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
				if (playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				}
			}
			break;

		case 18:
			processed = true;
			if (audioService != null && playlist != null) {
				// Restarts from the beginning: the current track of our served list seeks to 0,
				// any row's saved cache position is reset to 0 when a cache service is bound, and
				// rows are redrawn if either happened.
				boolean restarted = false;
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (sameList && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(position), 0);
					}
					restarted = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUrl(position), 0);
					restarted = true;
				}
				if (restarted) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			processed = true;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Deletes the cached file through the bound service or a DELETE intent.
					if (cacheService != null) {
						cacheService.deleteCached(audioItem.url);
					} else {
						Intent cacheIntent = new Intent(
							"com.example.dangdutevie.AudioCache.action.DELETE",
							null,
							this.getApplicationContext(),
							AudioCacheService.class);
						cacheIntent.putExtra("com.example.dangdutevie.extra.FROM_URI",
							audioItem.url);
						startService(cacheIntent);
					}
				}
			}
			break;

		default:
			break;
		}

		// If it wasn't one of the above, allow the base class to process.
		if (!processed) {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up views and listeners, restores track-info and menu state from the bundle, reads
		// an autoplay index from the launching intent on a fresh start, and obtains the playlist.
		// Binding and receiver registration are left to onStart.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Use the default title
		setToolbarTitle(R.string.Audio611180_activity_title);

		// Load music controls
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls
				.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated root has in its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) /* Insert failed. Hide it. */{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Set up the buttons to control media and indicators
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

		// Wire up indicator buttons
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Grab list view.
		recycler = (RecyclerView)findViewById(R.id.recycler);

		// From here recycler is used without a null check, so the layout must contain
		// R.id.recycler.
		recycler.setHasFixedSize(true);

		// Add layout manager to manage recycler view
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = ResourceNames.getAppNameId(this);
		}

		boolean showingShoutcast = false;

		// A saved pendingItem means a lookup was running, which counts like showing track info
		// when the playlist's max age is chosen below.
		if (savedInstanceState != null) {
			showingShoutcast = savedInstanceState
				.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = showingShoutcast;
			this.lastBadHtml = savedInstanceState
				.getString(LAST_BAD_HTML);
			this.pendingItem = savedInstanceState
				.getParcelable(GETTING_TRACK_INFO);
			if (this.pendingItem != null) {
				showingShoutcast = true;
			}
			trackInfoTitle = savedInstanceState
				.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
				.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
				.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
				.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
				.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
				.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
				TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
				.getBoolean(START_PROGRESS_WHEN_READY);
			this.needRefreshAction = savedInstanceState
				.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Get the activity that called ours, if any.
		Intent callerIntent = getIntent();
		// Only a fresh start reads AUTOPLAY_TRACK, so recreating the activity does not play the
		// track again.
		if (callerIntent != null && savedInstanceState == null) {
			// Get the track to autoplay if we're starting up.
			autoPlayTrack = callerIntent.getIntExtra(AUTOPLAY_TRACK, -1);
			callerIntent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// Load the playlist, either from the playlist manager or from
		// resources.
		if (!Audio611180_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is idle, an expandable list is loaded from the saved file; a fixed
			// list is built straight from the four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio611180_track_types,
				R.array.Audio611180_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
			}
			if (playlistExpandable) {
				// While track info is showing or being fetched the max age is 0; otherwise a saved
				// file up to 86,400,000 ms old is accepted.
				long maxAgeMillis = showingTrackInfo || showingShoutcast ? 0
					: PLAYLIST_CACHE_EXPIRE_MS;
				loadPlaylistWithMaxAge(maxAgeMillis);
			} else {
				Playlist.Builder expander = new Playlist.Builder(
					this);
				expander.name = "Audio611180/playlist_1052667_910703_611180";
				Playlist.Builder loaded = expander.withTracks(
					this,
					R.array.Audio611180_track_files,
					R.array.Audio611180_track_titles,
					R.array.Audio611180_track_descriptions,
					R.array.Audio611180_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.playlistId = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			// Without a bundle the saved flags are absent, so expandability is computed again from
			// the arrays.
			if (savedInstanceState == null) /* If no bundle, then playlist may have changed */{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio611180_track_types,
					R.array.Audio611180_track_files);
			}
			// An expansion already running gets its refresh animation back.
			if (Audio611180_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Wire in ads.
		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		// Remember the display rotation.
		Display windowManagerDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (windowManagerDisplay != null) {
			displayRotation = windowManagerDisplay.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * Create the activity's dialog.
	 *
	 * @param id The id of the dialog to create.
	 * @return The dialog object.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs; other ids go to the superclass.
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch (id) {

		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its fields; OK and cancel both clear showingTrackInfo so the dialog is not
			// restored after recreation.
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
				null);
			builder = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
						int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						showingTrackInfo = false;

					}
				});
			dialog = builder.create();
			break;

		case DIALOG_TRACK_INFO_PROGRESS:
			// Cancelling cancels a running task and clears pendingItem so no lookup is restored;
			// without a task the cancel only dismisses the dialog.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps or removes the share and refresh items by showShareAction and needRefreshAction;
		// refreshItem is captured here so a deferred refresh animation can start now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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


		// Without the refresh action refreshItem is cleared, so startRefreshAnimation only records
		// the request.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	protected void onDestroy() {
		// Cancels an unfinished lookup and drops the service reference; the service connections
		// were released in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * Callback for action item handling.
	 *
	 * @param item The selected menu item.
	 * @return true if the item was processed, false otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// processed decides whether the superclass also sees the item.
		boolean processed = false;
		switch (item.getItemId()) {

		// Always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
			processed = true;
			break;

		// Repeat items need a playlist; without one they fall through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;

		case R.id.share:
			// Prefers the service's now-playing text unless it is empty or no_track, appending the
			// url of a remote current item; without a loaded track it formats our playlist's
			// current item, and the app name is the last fallback.
			String sharedInfo = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
					sharedInfo = getString(R.string.listening_to,
						trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (sharedInfo.length() > 0) {
						sharedInfo += " ";
					}
					sharedInfo += currentItem.url;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					sharedInfo = formatNowPlaying(playlist.getCurrentItem());
				}
			}
			if (sharedInfo.length() == 0) {
				sharedInfo = getString(R.string.listening_to,
					ResourceNames.getAppName(this, appNameId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, sharedInfo);
			startActivity(shareIntent);
			processed = true;
			break;

		case R.id.shuffle_mode_off:
			// processed stays false for both shuffle items, so super.onOptionsItemSelected also
			// receives them.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
					audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(stopIntent);
			}
			processed = true;
			break;

		case R.id.refresh:
			// The scroll row is saved first so refreshAdapter can restore it once the expanded
			// list arrives.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			processed = true;
			break;

		default:
			break;
		}
		if (processed) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll row for the next refreshAdapter;
		// retainingInstance is reset because a retain call comes later, between onStop and
		// onDestroy.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing. The info dialog gets the track-info fields, with heading, line
		// and text hidden for each empty section; the progress dialog starts the lookup for
		// pendingItem: stream data for live streams, asset data for bundled files, HTTP metadata
		// otherwise.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView trackTitle = (TextView)trackInfoView
						.findViewById(R.id.title_text);
					if (trackTitle != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() <= 0) {
							title = getString(R.string.track_has_no_title);
						}
						trackTitle.setText(title);
					}
					View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
					final TextView artistText = (TextView)trackInfoView
						.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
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
					View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
					View albumLine = trackInfoView
						.findViewById(R.id.album_line);
					final TextView albumText = (TextView)trackInfoView
						.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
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
					View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
					View yearLine = trackInfoView
						.findViewById(R.id.year_line);
					final TextView yearText = (TextView)trackInfoView
						.findViewById(R.id.year_text);
					if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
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
					View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)trackInfoView
						.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText
								.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading
								.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView
						.findViewById(R.id.description_text);
					if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading
								.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText
								.setText(trackInfoDescription);
							descriptionText
								.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting waits until the scroll view is laid out, so scrollTo
								// reaches trackInfoScrollY.
								scrollView
									.post(new Runnable() {
										public void run() {
											scrollView
												.scrollTo(
													0,
													trackInfoScrollY);
										}
									});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading
								.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams use ShoutcastInfoTask; a stream whose url failed last time skips
				// the lookup and shows the item's own info at once.
				if (item.type.isLiveStream()) {

					// Look up shoutcast data unless the URI matches the last
					// one; otherwise show the track info without it.
					if (isDifferentFromLastHtml(item.url)) {
						this.pendingItem = item;
						BackgroundTask.Listener listener = new BackgroundTask.Listener() {

							@Override
							public void onSuccess(Object result) {
								ShoutcastInfo shoutcastInfo = (ShoutcastInfo)result;
								showTrackInfo(item, shoutcastInfo);
							}

							@Override
							public void onError(final int msgID) {
								// The failed url is remembered so the next request for the same
								// stream does not retry; the toast shows the listener's message
								// id.
								lastBadHtml = item.url;
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Get rid of the progress dialog.
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											showToast(getString(msgID));
										}
									});
								}
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						infoTask = shoutcastTask;
						// The task runs in the background; its listener calls showTrackInfo, which
						// posts back through handler.
						shoutcastTask.execute(item.url);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingItem = item;
					BackgroundTask.Listener listener = new BackgroundTask.Listener() {

						@Override
						public void onSuccess(Object result) {
							ShoutcastInfo shoutcastInfo = (ShoutcastInfo)result;
							showTrackInfo(item, shoutcastInfo);
						}

						@Override
						public void onError(final int msgID) {
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Get rid of the progress dialog.
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										showToast(getString(msgID));
									}
								});
							}
						}
					};
					// Assets are opened under the playlist folder, so folder "music" and url
					// "a.mp3" give "music/a.mp3"; openFd throws for a missing or compressed asset.
					if (item.isAsset()) {

						// The local file case.
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String itemPath = item.url;
							String folder = playlist.folder;
							if (folder != null && (!"".equals(folder))) {
								itemPath = folder
									+ "/" + itemPath;
							}
							AssetManager assets = Audio611180.this.getAssets();
							assetTask.execute(assets.openFd(itemPath));
						} catch (IOException e) {
							e.printStackTrace();
							// On that failure the lookup is abandoned and the dialog removed
							// without a message.
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									}
								});
							}
						}
					} else {
						HttpMetadataTask metadataTask = new HttpMetadataTask(listener);
						infoTask = metadataTask;
						metadataTask.execute(item.url);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle menu item
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		// Marks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				int shuffleModeIDToCheck = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeIDToCheck = R.id.shuffle_mode_off;
				}
				MenuItem shuffleItem = subMenu.findItem(shuffleModeIDToCheck);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// Check the current repeat menu item
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int repeatModeIDToCheck = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatModeIDToCheck = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatModeIDToCheck = R.id.repeat_mode_single;

					break;

				case ALL_TRACKS:
					repeatModeIDToCheck = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem repeatItem = subMenu.findItem(repeatModeIDToCheck);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
		final String[] permissions, final int[] grantResults) {
		// The callback is received when the user decides what to do with the
		// permission request.

		switch (requestCode) {

		// Codes 1 to 3 finish the ringtone, notification or alarm request with pendingTrackIndex
		// when storage access was granted; empty results mean the request was interrupted.
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
			break;
		}

		}
		// The pending values are cleared in every case, including refusals and codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// An expandable list is expanded again if the manager's last status was EXPANDED, or
		// reloaded from a file up to a day old if it was SAVED; other statuses change nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio611180_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(PLAYLIST_CACHE_EXPIRE_MS);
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
		// Marks that the instance is being retained; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Saves everything onCreate reads back.
		super.onSaveInstanceState(state);

		// Save the current item in case we're currently getting
		// its track info.
		if (pendingItem != null) {
			state.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		state.putString(LAST_BAD_HTML, lastBadHtml);

		// Save whether track info is being displayed.
		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// If we're showing the track info dialog, save its scroll position.
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll position is read from the live view only while the info dialog shows;
			// otherwise the key is absent and onCreate reads 0.
			final View scrollView = trackInfoView
				.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);

		state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

		state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		state.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		// Binds the playback service once per start, binds the cache service, registers the three
		// local receivers if not yet registered, and refreshes the controls; onStop undoes each of
		// these.
		super.onStart();

		// Update the player type.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// If we're not already connected to the service, bind to it and get
		// the current info.
		if (!serviceBound && !bindingInProgress) {
			// Set before binding so playTrack and a second onStart do not bind again while the
			// connection is pending.
			bindingInProgress = true;
			Intent playIntent = new Intent(
				"com.example.dangdutevie.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.example.dangdutevie.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unbind onStop always performs.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// The audio filter covers state, position, now-playing text, track change and error
		// broadcasts.
		if (audioReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.example.dangdutevie.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.example.dangdutevie.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.example.dangdutevie.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.example.dangdutevie.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.example.dangdutevie.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.example.dangdutevie.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.dangdutevie.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.example.dangdutevie.Audio611180.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.example.dangdutevie.Audio611180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.example.dangdutevie.Audio611180.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.example.dangdutevie.Audio611180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.example.dangdutevie.Audio611180.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		// Saves an expandable list unless the manager is busy with it, cancels the cache task,
		// unbinds both services and unregisters the receivers.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio611180_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A pending bind also counts, since bindService was already called even if the connection
		// has not arrived.
		if (serviceBound || bindingInProgress) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The view references are dropped so the next start looks them up again.
		this.titleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// -1 means no background color was found, so the controls keep theirs; the title color
		// goes on to applyToolbarTheme, where -1 again means derive from the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.dangdutevie.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.dangdutevie.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded or expanded list replaces ours with the stored modes and is synced to the
			// service; a failed load triggers expansion; an expansion error stops the refresh
			// animation.
			String action = intent.getAction();
			if ("com.example.dangdutevie.Audio611180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service is bound and has no list or one matching our previous
				// list, so the service takes the new list; a bound service holding another list is
				// left alone. It is computed before playlist is replaced.
				boolean mustStartNewPlaylist = !(audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist()
						.matches(playlist)));
				Playlist.RepeatMode repeatMode = Audio611180.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio611180.this.getShuffleMode();
				Playlist newPlaylist = Audio611180_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back to the file; after expansion the manager
					// saves it itself because SAVE_AFTER_EXPANDING was requested.
					savePlaylist();
					if (mustStartNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();

					// Blink the current time if our playlist is paused.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.example.dangdutevie.Audio611180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing was loaded, the playlist is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.example.dangdutevie.Audio611180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean mustStartNewPlaylist = !(audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist()
						.matches(playlist)));
				Playlist.RepeatMode repeatMode = Audio611180.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio611180.this.getShuffleMode();
				Playlist newPlaylist = Audio611180_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Unlike the load branch, this one neither saves nor refreshes the playback UI
					// before stopping the animation.
					if (mustStartNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.example.dangdutevie.Audio611180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.example.dangdutevie.Audio611180.PlaylistManager.broadcast.ERROR".equals(action)) {
				String pmStatus = intent.getStringExtra("com.example.dangdutevie.PlaylistManager.extra.STATUS");
				if (pmStatus != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(pmStatus);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						// Expanding failed, so stop the refresh animation.
						stopRefreshAnimation();
						break;

					case ERROR_LOADING:
						break;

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
	 * A receiver for updates regarding cached audio files.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * A receiver for updates regarding the state of the playback service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action is ignored while the service holds a list other than ours.
			String action = intent.getAction();

			// Only update the playback UI if the service is playing our
			// playlist.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.example.dangdutevie.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
					.getStringExtra("com.example.dangdutevie.extra.STATE");
				intent.getIntExtra("com.example.dangdutevie.extra.PLAYER_TYPE",
					0);

				// valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException for an unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
					.valueOf(stateString);
				switch (playbackState) {
				// Preparing already shows the pause button and resets the time, so the controls
				// react before playback begins.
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

				// Stopped blanks a real title but leaves the no_track text in place.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
						&& !statusText
							.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing runs the full refresh, which also restarts progressUpdater, and ends any
				// blinking.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Paused keeps the position and starts blinking the current time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}
				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.dangdutevie.broadcast.POSITION_CHANGED".equals(action)) {
				// Ignored until updatePlaybackUi has looked up the seek bar.
				if (seekBar != null) {
					int pos = intent.getIntExtra(
						"com.example.dangdutevie.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.example.dangdutevie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent
					.getStringExtra("com.example.dangdutevie.extra.NOW_PLAYING_TEXT");
				// Blank text shows no_track; while the service is stopped, a real title already
				// showing is blanked instead of replaced.
				if (title == null || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.example.dangdutevie.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.example.dangdutevie.broadcast.ERROR".equals(action)) {
				String message = intent
					.getStringExtra("com.example.dangdutevie.extra.ERROR_MESSAGE");
				// The error text goes into the title area and statusText, so updatePlaybackUi
				// keeps it.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Synchronizes the cache states with the visible playlist in the
	 * background.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reaches the playlist and both services only
		 * through it.
		 */
		Audio611180 owner;

		@Override // AsyncTask
		protected final Object doInBackground(Object[] params) {
			// Walks the playlist in the background and reconciles each tracked cache entry with
			// the files on disk and the service's playback, returning whether any state changed.
			// Each loop stops early once the task is cancelled.
			boolean updatedCacheStates = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheAvailable = NetworkState.isReady();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean served = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead,
					// so no row counts as the one being served.
					AudioItem currentItem = served ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int playlistCount = owner.playlist.size();
					for (int i = 0; i < playlistCount; ++i) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentServedItem = item.isSame(currentItem);
							if (owner.cacheService.isTracked(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								// A retained entry loses that mark when the cache is not ready or
								// its file is gone; a DOWNLOADED entry becomes retained if the
								// file exists and falls back to NONE otherwise.
								if (cacheItem.retained) {
									if (!(cacheAvailable && owner.cachedFileExists(cacheItem.cacheKey))) {
										owner.cacheService.setRetained(uri, false);
										updatedCacheStates = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAvailable && owner.cachedFileExists(cacheItem.cacheKey)) {
										owner.cacheService.setRetained(uri, true);
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updatedCacheStates = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when downloads are
								// allowed; PLAYING or STREAMING marks on rows the service is not
								// playing become STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.cacheService.download(item.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!served || !isCurrentServedItem)) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updatedCacheStates = true;
								}
							}
							// The served row gets STREAMING or PLAYING while the service plays and
							// PAUSED while it is paused; in any other state it is left unchanged.
							if (served && isCurrentServedItem) {
								CacheItem.CacheState state;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								owner.cacheService.setStatus(uri, state);
								updatedCacheStates = true;
							}
						}
					}
				} else {
					// Without a bound playback service only the file checks run, and each changed
					// entry sets the flag.
					int playlistCount = owner.playlist.size();
					for (int i = 0; i < playlistCount; ++i) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (owner.cacheService.isTracked(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.retained) {
									if (cacheAvailable && owner.cachedFileExists(cacheItem.cacheKey)) {
										continue;
									}
									owner.cacheService.setRetained(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && owner.cachedFileExists(cacheItem.cacheKey)) {
										owner.cacheService.setRetained(uri, true);
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updatedCacheStates = true;
							}
						}
					}
				}
			}

			return new Boolean(updatedCacheStates);
		}

		@Override // AsyncTask
		protected final void onCancelled() {
		}

		@Override // AsyncTask
		protected final void onPostExecute(Object result) {
			Boolean updatedCacheStates = (Boolean)result;
			// A cancelled task or a pass with no change leaves the rows as they are.
			if (!this.isCancelled() && updatedCacheStates && owner.recycler != null) {
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
