/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step's progress is written to
 * SharedPreferences under the key "STATUS", so the static status queries work from any context
 * even after the service has stopped. The static currentPlaylist carries state between intents: a
 * successful load sets it, expansion reads it and replaces it, and save writes it out. CANCEL
 * intents are handled on the main thread in onStartCommand. There they set the volatile cancel
 * flag and cancel the current loader or expander, which the worker checks once its step returns.
 */
package com.bellarix.dangdutevie;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio611183_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file holding the one "STATUS" entry; setStatus writes it and getStatus
     * reads it, so both must use this name.
     */
    private static final String PREFS_NAME = "com.example.dangdutevie.Audio611183.PlaylistManager";
    private static final String ACTION_PREFIX = "com.example.dangdutevie.Audio611183.PlaylistManager.";

    private static final String ACTION_LOAD = "com.example.dangdutevie.Audio611183.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.dangdutevie.Audio611183.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.dangdutevie.Audio611183.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.dangdutevie.Audio611183.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.example.dangdutevie.Audio611183.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.example.dangdutevie.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.dangdutevie.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.dangdutevie.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.dangdutevie.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.dangdutevie.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.dangdutevie.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.dangdutevie.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.dangdutevie.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.dangdutevie.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours, used when a LOAD intent carries no max-age extra; createLoadIntent
     * always puts 0, so only LOAD intents built without that extra get this default.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives this service instance, which an IntentService discards once
     * its queue drains; a later EXPAND or SAVE intent and getCurrentPlaylist callers read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker; nothing here clears it, so later intents in the same instance also see it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read this
     * field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can mark the active load or
     * save cancelled from another thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;

    public Audio611183_PlaylistManager() {
        super("Audio611183_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check, because loadPlaylist tests age only when
     * maxAgeMillis is greater than zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio611183_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file. On cancel the status is left
     * as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.Loader();
        if (loader == null) {
            return null;
        }

        PlaylistStatus errorStatus = null;
        try {
            // Taken before the load, so age is measured from the start of the load. Example:
            // maxAge 86400000 and a timestamp 90000000 ms before now gives age 90000000, which is
            // over the limit, so STALE; a timestamp in the future gives a negative age, also
            // STALE.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // No status is set here; onHandleIntent then sees loader.isCancelled() and records
            // CANCELLED_LOADING.
            if (loader.isCancelled()) {
                return null;
            }
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long loadTimeAge = now - loader.timestamp;
            if (maxAgeMillis > 0 && (loadTimeAge < 0 || loadTimeAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller stores the playlist in currentPlaylist and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            errorStatus = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
        }

        // Only the catch blocks reach this point, so errorStatus is never null here and
        // aStatus.name() in setStatus will not fail.
        setStatus(errorStatus);
        return null;
    }

    /**
     * Reads the persisted value, so it works while the service is stopped and returns UNKNOWN when
     * nothing was stored; valueOf throws IllegalArgumentException if the stored text is not an
     * enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
        // broadcast; no loader is created.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Set before the loader is assigned; onDestroy skips cancelling the loader while the
        // status is SAVING.
        setStatus(PlaylistStatus.SAVING);

        // Wrapping the playlist in a Loader stored in the field lets onStartCommand mark the save
        // cancelled.
        loader = new Playlist.Loader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is updated first; commit() writes synchronously, so a getStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", aStatus.name());
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status field goes into the error broadcast, so every caller sets the status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks use the persisted status, so a status left behind by a destroyed instance still
     * counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, a loader that is still loading or saving is marked
        // CANCELLED; an expander that is pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load because a cancel can arrive mid-load from the main thread; it
            // wins over any result, and an expander cancelled during an earlier EXPAND also
            // counts.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load; a failed load leaves the
                    // earlier playlist in place.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // The failure broadcast carries the status that loadPlaylist set, such as STALE,
            // NOT_FOUND or ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // EXPAND works on the playlist already held in currentPlaylist, normally set by an
            // earlier successful LOAD.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each id defaults to 0; getStringArray throws Resources.NotFoundException for an
            // unknown id, and this method does not catch it, so all four ids must be supplied.
            int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding =
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // An empty filename turns off the save; a null filename does not, and savePlaylist
            // then reports ERROR_SAVING.
            if ("".equals(filename)) {
                saveAfterExpanding = false;
            }
            // The cancel flag is checked once before expanding; a cancel during expansion is
            // caught by the expander check below.
            if (!cancelled) {
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts with the id and name and gets the other metadata
                        // copied in; expand takes the four resource arrays.
                        expander = new Playlist.Expander(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.category = playlist.category;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // Order: the status becomes EXPANDED, AudioService is notified, currentPlaylist is
                // replaced, the broadcast is sent, then an optional save moves the status on to
                // SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            }
            // Reached when no expanded playlist was built, for example when getResources()
            // returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; null gives ERROR_SAVING through savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
