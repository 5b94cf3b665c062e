/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread in onStartCommand so they take effect while work
 * is still queued or running. Each step writes its status to a volatile field and to
 * SharedPreferences, so other components can poll it through readStatus and the isLoading,
 * isSaving and isExpanding helpers. A static current playlist links the steps: a load or expand
 * stores its result there, and later expand and save requests read it. Results go out as local
 * broadcasts, and failures go out as one error action carrying the status name.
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

public class Audio611178_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = Audio611178_PlaylistManager.getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Audio611178_PlaylistManager.getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Audio611178_PlaylistManager.getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Audio611178_PlaylistManager.getPrefix() + "action.CANCEL";

    /**
     * Volatile because the worker thread replaces these, while onStartCommand and onDestroy read
     * and cancel them on the main thread.
     */
    private volatile Playlist.Loader store;
    private volatile Playlist.Expander expander;

    private static final String PLAYLISTS_PREFS = "com.example.dangdutevie.Audio611178.PlaylistManager";
    private static final String PM_STATUS_PREF = "STATUS";

    /**
     * Always updated through setStatus so it matches the persisted preference; broadcastError and
     * the not-loaded broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request; the load and expand branches check it before reporting success.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single service instance and is shared by load, expand,
     * save and the static accessors.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    private static final String EXTRA_PREFIX = "com.example.dangdutevie.PlaylistManager.extra.";

    public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String PLAYLIST_LOADED_ACTION = Audio611178_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = Audio611178_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = Audio611178_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = Audio611178_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = Audio611178_PlaylistManager.getPrefix() + "broadcast.ERROR";

    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used only as the default maximum age when a load intent
     * has no age extra.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000L;

    public Audio611178_PlaylistManager() {
        super("Audio611178_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which makes loadPlaylist accept a stored copy of any age.
     */
    static Intent newLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio611178_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null when the copy is stale, missing, unreadable or cancelled, and sets a matching
     * status in each case except cancellation, which the caller detects from store.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist thePlaylist = null;
        store = new Playlist.Loader();
        if ( null == store ) return null;
        try {
            // The time is taken before loading, so the time spent reading the file does not add to
            // the playlist's age.
            long now = System.currentTimeMillis();
            store.load(this, filename);
            if ( !store.isCancelled() && !store.hasFailed() ) {
                long age = now - store.timestamp;
                // With maxAgeMillis 86,400,000 and a timestamp two days old, age is 172,800,000,
                // which is greater, so the status becomes STALE. A negative age (a timestamp in
                // the future) is also stale. A maxAgeMillis of 0 skips the check.
                if ( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis) ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                thePlaylist = store.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(thePlaylist);
            }
            else if ( store.hasFailed() ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and has to be caught first to get
            // its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return thePlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; otherwise the stored name must be a
     * PlaylistStatus constant, because valueOf throws IllegalArgumentException for any other
     * string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLISTS_PREFS, Context.MODE_PRIVATE);
        if (null != settings) {
            if (settings.contains(PM_STATUS_PREF)) {
                result = PlaylistStatus.valueOf(settings.getString(PM_STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPrefix() {
        return "com.example.dangdutevie.Audio611178.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist thePlaylist) {
        Audio611178_PlaylistManager.currentPlaylist = thePlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING, and nothing is
     * written.
     */
    private void savePlaylist(Playlist thePlaylist, String filename) {
        if ( thePlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so a cancel request can reach it, although onDestroy leaves it alone
        // while the status is SAVING.
        store = new Playlist.Loader(thePlaylist);
        if (null == store) return;
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent response = new Intent();
            response.setAction(PLAYLIST_SAVED_ACTION);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra(FILENAME_EXTRA, filename);
            broadcaster.sendBroadcast(response);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preference so broadcastError, called right after, sends the new
     * status. commit() writes synchronously, so a readStatus that runs after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences settings = getSharedPreferences(PLAYLISTS_PREFS, Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(PM_STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status was set last, so callers call setStatus first; the filename and ID
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent response = new Intent();
        response.setAction(ERROR_ACTION);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(STATUS_EXTRA, status.name());
        if (null != filename) {
            response.putExtra(FILENAME_EXTRA, filename);
        }
        if (null != playlistID) {
            response.putExtra(PLAYLIST_ID_EXTRA, playlistID);
        }
        broadcaster.sendBroadcast(response);
    }

    static Playlist getCurrentPlaylist() {
        return Audio611178_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audio611178_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = Audio611178_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, as well as SAVING itself.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = Audio611178_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it has to exist before any intent is
        // handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load or save is marked cancelled unless the status is SAVING, so a save in
        // progress is allowed to finish. A running or pending expander is cancelled either way.
        if ( PlaylistStatus.SAVING != this.status && null != store ) {
            if ( store.isLoading() || store.isSaving() ) {
                store.state = Playlist.Loader.LoaderState.CANCELLED;
            }
        }
        if ( null != expander && (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent == null ) return;
        final String action = intent.getAction();
        if ( ACTION_LOAD.equals(action) ) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // When the extra is absent the maximum age is one day. Intents from newLoadIntent
            // carry 0 and skip the check.
            long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,MILLISECS_PER_DAY);
            if ( null == filename || "".equals(filename) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }
            // try to load a local copy of the playlist
            Playlist thePlaylist = loadPlaylist(filename,maxAgeMillis);
            // Cancellation is checked before the result, so a cancelled load reports
            // CANCELLED_LOADING through the error action even if a playlist was returned.
            if ( cancelled || (null!=store && store.isCancelled() ) || (null!=expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
            }
            else
            if ( null != thePlaylist ) {
                if ( null == thePlaylist ) {
                    return;
                }
                Intent response = new Intent();
                response.setAction(PLAYLIST_LOADED_ACTION);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                // This writes the static field, the same one the static accessors use.
                this.currentPlaylist=thePlaylist;
                response.putExtra(FILENAME_EXTRA, filename);
                response.putExtra(PLAYLIST_ID_EXTRA,thePlaylist.id);
                broadcaster.sendBroadcast(response);
            }
            else {
                Intent response = new Intent();
                response.setAction(PLAYLIST_NOT_LOADED_ACTION);
                response.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, so
                // receivers can tell these cases apart.
                response.putExtra(STATUS_EXTRA, this.status.name());
                response.putExtra(FILENAME_EXTRA, filename);
                broadcaster.sendBroadcast(response);
            }

        }
        else if ( ACTION_EXPAND.equals(action) ) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist already stored by an earlier load or by
            // setCurrentPlaylist.
            Playlist thePlaylist = Audio611178_PlaylistManager.currentPlaylist;
            if ( null == thePlaylist ) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
                return;
            }
            String playlistID = thePlaylist.id;
            // All four array resource IDs have to be supplied; each one defaults to 0.
            int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // An empty filename turns saving off. A null filename leaves it on if the flag is set,
            // and savePlaylist then fails with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,false);
            Playlist expandedPlaylist = null;
            if ( cancelled ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, thePlaylist.id);
                return;
            }
            else {
                Resources res = getResources();
                if ( null != res ) {
                    // Kept in the field so onStartCommand and onDestroy can cancel it; the
                    // expander takes its id and name here and its other metadata from the current
                    // playlist below.
                    expander = new Playlist.Expander(thePlaylist.id, thePlaylist.name);
                    if ( null != expander ) {
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        expander.author = thePlaylist.author;
                        expander.url = thePlaylist.url;
                        expander.imageUrl = thePlaylist.imageUrl;
                        expander.category = thePlaylist.category;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation during expand takes priority over any result.
            if ( null!=expander && expander.isCancelled() ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            if ( null != expandedPlaylist ) {
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist replaces the current one, so a later save request writes
                // the expanded version.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if ( null != expandedPlaylist ) {
                    Intent response = new Intent();
                    response.setAction(PLAYLIST_EXPANDED_ACTION);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    this.currentPlaylist=expandedPlaylist;
                    response.putExtra(PLAYLIST_ID_EXTRA,expandedPlaylist.id);
                    broadcaster.sendBroadcast(response);
                }

                // The save runs after the expanded broadcast, so the status then moves from
                // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                if ( saveAfterExpanding ) {
                    savePlaylist(expandedPlaylist,filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }

        }
        else if ( ACTION_SAVE.equals(action) ) {
            // Saves the static current playlist; savePlaylist sets SAVING again unless its
            // arguments are invalid.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(Audio611178_PlaylistManager.currentPlaylist,filename);
        }
        else if ( ACTION_CANCEL.equals(action) ) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancellation
        // reaches work already running. The intent is still passed to super, queued, and ignored
        // in onHandleIntent.
        if ( null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if ( null != store ) {
                store.state = Playlist.Loader.LoaderState.CANCELLED;
            }
            if ( null != expander ) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
