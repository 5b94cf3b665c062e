package com.bellarix.dangdutevie;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving of {@link Playlist} objects via an
 * {@link IntentService}. Progress is reported through local broadcasts and a
 * status value kept in SharedPreferences.
 */
public class Audio611180_PlaylistManager extends IntentService
{
    /**
     * Used as the worker thread name that IntentService creates for onHandleIntent.
     */
    private static final String MY_NAME = Audio611180_PlaylistManager.class.getSimpleName();

    private static final String           ACTION_PREFIX       = "com.example.dangdutevie.Audio611180.PlaylistManager";
    private static final String                  EXTRA_PREFIX = "com.example.dangdutevie.PlaylistManager";
    private static final String               ACTION_LOAD     = ACTION_PREFIX + ".action.LOAD";
    private static final String               ACTION_EXPAND   = ACTION_PREFIX + ".action.EXPAND";
    private static final String               ACTION_SAVE     = ACTION_PREFIX + ".action.SAVE";
    private static final String                      EXTRA_FILENAME = EXTRA_PREFIX   + ".extra.FILENAME";
    private static final String           EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX   + ".extra.MAX_AGE_MILLISECS";
    private static final String          EXTRA_TITLES_RES_ID        = EXTRA_PREFIX   + ".extra.TITLES_RES_ID";
    private static final String          EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX   + ".extra.DESCRIPTIONS_RES_ID";
    private static final String          EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX   + ".extra.TRACK_TYPES_RES_ID";
    private static final String                ACTION_CANCEL   = ACTION_PREFIX + ".action.CANCEL";
    private static final String                 EXTRA_STATUS        = EXTRA_PREFIX   + ".extra.STATUS";
    private static final String         BROADCAST_PREFIX             = "com.example.dangdutevie.Audio611180.PlaylistManager.broadcast";
    private static final String          BROADCAST_ERROR            = BROADCAST_PREFIX + ".ERROR";
    private static final String   BROADCAST_PLAYLIST_LOADED         = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX   + ".extra.PLAYLIST_ID";
    private static final String   BROADCAST_PLAYLIST_NOT_LOADED     = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String   EXTRA_FILES_RES_ID          = EXTRA_PREFIX   + ".extra.FILES_RES_ID";
    private static final String   BROADCAST_PLAYLIST_EXPANDED       = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String   EXTRA_SAVE_AFTER_EXPANDING        = EXTRA_PREFIX   + ".extra.SAVE_AFTER_EXPANDING";
    private static final String        PLAYLIST_MANAGER_PREFS       = "com.example.dangdutevie.Audio611180.PlaylistManager";
    private static final String          BROADCAST_PLAYLIST_SAVED   = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String                   SP_KEY_STATUS               = "STATUS";

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared by
     * every caller in the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by ACTION_CANCEL and never reset, so every later load or expand in this service
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio611180_PlaylistManager() {
        super(MY_NAME);
    }

    /**
     * Creates an intent to load a playlist from the given file, without any age limit.
     * If the playlist could not be loaded, the {@link #BROADCAST_PLAYLIST_NOT_LOADED}
     * will be broadcast by this manager.
     *
     * @param ctx the current Context
     * @param filename the name of the playlist file
     * @return the intent that starts up this manager to perform this action
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent it = new Intent(ACTION_LOAD, null, ctx, Audio611180_PlaylistManager.class);
        it.putExtra(EXTRA_FILENAME, filename);

        // Zero turns the age check off, because loadPlaylist tests only positive limits. Without
        // this extra the handler would use its one-day default instead.
        it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return it;
    }

    /**
     * Loads a playlist from the specified file. If maxAgeMillis is positive, then the
     * playlist is considered stale if it was stored more than maxAgeMillis milliseconds
     * earlier. Sets the {@link #status} based on the success or failure of loading the playlist.
     *
     * @return the loaded playlist, or null if loading failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can cancel a load that is still running.
        loader = new Playlist.Loader();

        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel returns without a new status, so LOADING stays stored.
                if (loader.isCancelled()) {
                    // loading was cancelled, so just bail out now
                    return null;
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Check that data loaded is not stale, if needed
                long age = start - loader.timestamp;

                // A timestamp in the future (negative age) also counts as stale. Example: limit
                // 86400000, age 90000000 gives STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // playlist is stale so just bail out
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } // end of try
            catch (FileNotFoundException e) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // end of if (loader != null)

        return playlist;
    }

    /**
     * Reads the playlist status value from the static SharedPreferences managed by this class
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SP_KEY_STATUS)) {
            String statusAsString = prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored name is no longer an enum constant, so renaming a
            // constant breaks statuses already stored.
            status = PlaylistStatus.valueOf(statusAsString);
        }
        return status;
    }

    /**
     * Gets this class's prefix for playlist action constants
     */
    public static String getActionPrefix() {
        // The trailing dot lets callers match actions by prefix without matching a longer,
        // unrelated name.
        return ACTION_PREFIX + ".";
    }

    /**
     * Updates the value of the current playlist
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves the specified playlist into a file of the given name
     *
     * @param playlist the playlist to save
     * @param filename name for the new file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or filename falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, where onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent it = new Intent();
                    it.setAction(BROADCAST_PLAYLIST_SAVED);
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(it);
                    // Skips the error path below, which runs only on a rejected argument or an
                    // IOException.
                    return;
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the specified status value to the static SharedPreferences managed by this class
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit writes synchronously, so
        // readStatus sees the new value as soon as this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(SP_KEY_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Always carries the current status name. Filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent it = new Intent();
        it.setAction(BROADCAST_ERROR);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            it.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            it.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(it);
    }

    /**
     * Gets the current playlist
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether this manager is busy expanding a playlist
     *
     * @return true if playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the stored status rather than the field, so it works without a service instance.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether this manager is busy loading or expanding a playlist
     *
     * @return true if playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether this manager is busy saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast below needs it. All broadcasts stay inside the app
        // process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel pending loading (unless currently saving, in which case we
        // want this operation to go ahead)
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                // Cancels by setting the state directly. The loader notices this on its own
                // thread.
                loader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }
        // also cancel any pending expansion
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86400000 ms) applies only when the extra is absent.
                // createLoadIntent always supplies 0.
                long maxAge     = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // LOADING is already stored at this point, so a missing filename overwrites it
                // with ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; //to quit immediately
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load, so a cancel that arrived mid-load is reported here
                // rather than as a failed load.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return; //to quit immediately
                }
                // The status sent here is whatever loadPlaylist stored: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist == null) {
                    Intent it = new Intent();
                    it.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    it.putExtra(EXTRA_STATUS, status.name());
                    it.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(it);
                } else {
                    if (playlist != null) {
                        Intent it = new Intent();
                        it.setAction(BROADCAST_PLAYLIST_LOADED);
                        it.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers can fetch it with
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        it.putExtra(EXTRA_FILENAME, filename);
                        it.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(it);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist, so a load or setCurrentPlaylist
                // must come first.
                Playlist pl = currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return; //to quit immediately
                }
                Playlist expandedPlaylist = null;
                String pid = (pl != null ? pl.id : null);
                // All four resource ids must be supplied. The default 0 names no resource, and
                // getStringArray throws for it.
                int fileRes     = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesRes   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descRes     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesRes    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist later rejects it with
                // ERROR_SAVING.
                boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); //test for !"".equals(), not equals(""), to avoid NPE
                String[] files = null;
                String[] titles = null;
                String[] desc = null;
                String[] types = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl != null ? pl.id : null);
                    return;
                } else if (pl != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so a cancel arriving on the main thread can reach it.
                        expander = new Playlist.Expander(pl.id, pl.name);
                        if (expander != null) {
                            files = res.getStringArray(fileRes);
                            titles = res.getStringArray(titlesRes);
                            desc = res.getStringArray(descRes);
                            types = res.getStringArray(typesRes);
                            // transfer various head properties from original playlist
                            expander.description = pl.description;
                            expander.source = pl.source;
                            expander.category     = pl.category;
                            expander.imageUrl = pl.imageUrl;

                            expandedPlaylist = expander.expand(files, titles, desc, types).build();
                        }
                    }
                }
                // Checked before the success branch so a cancel during expand takes precedence
                // over a built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return; //to quit immediately
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent it = new Intent();
                        it.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        it.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers reading getCurrentPlaylist
                        // see the expanded version.
                        currentPlaylist = expandedPlaylist;
                        it.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(it);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // No action needed: cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent processes intents one at a
            // time, so a cancel queued there would wait behind the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping triggers onDestroy, which also cancels queued loader or expander work.
                stopSelf();
            }
        }
        // Still passed to super, so the intent is queued and ignored later by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
