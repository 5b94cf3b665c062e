/*
 * Runs playlist load, expand and save requests as an IntentService, handling one intent at a time
 * on its worker thread, while CANCEL is caught earlier in onStartCommand on the main thread.
 * Progress is kept as a PlaylistStatus, which setStatus writes both to a volatile field and to
 * shared preferences, so the static getStatus, isLoading, isExpanding and isSaving can read it
 * from other components. The static currentPlaylist is the shared result: LOAD and EXPAND replace
 * it on success, and SAVE and EXPAND read it. Outcomes go out as local broadcasts, and every error
 * path sets the status before broadcastError copies it into the intent.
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

public class Audio611182_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent in onStartCommand and not cleared again in this instance; the
     * worker checks it before expanding and after loading.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, and the expander by each expand, so onStartCommand and
     * onDestroy can cancel whichever one is current from the main thread.
     */
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Static, so it outlives a single service instance; it is set by setCurrentPlaylist and by a
     * successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast goes through it, so they stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio611182_PlaylistManager() {
        super("Audio611182_PlaylistManager");
        // Sets only the in-memory status; the STATUS stored in preferences keeps whatever was last
        // written until this instance calls setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so a
     * file of any age is accepted; without that extra onHandleIntent would use 86,400,000 ms, one
     * day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.bellarix.dangdutevie.Audio611182.PlaylistManager.action.LOAD", null, context, Audio611182_PlaylistManager.class);
        intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null and leaves the status untouched if the header read was cancelled, so the status
     * stays as the caller set it; a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new Loader per call, stored in the field so that a CANCEL arriving during the load can
        // mark it cancelled.
        this.playlistLoader = new Playlist.Loader();
        if (this.playlistLoader != null) {
            PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
            try {
                // The clock is read before the load, so the age compares the file timestamp with
                // the moment loading began.
                long timeNow = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (this.playlistLoader.isCancelled()) {
                    return null;
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                } else if (maxAgeMillis <= 0 || ((timeNow - playlistLoader.timestamp) >= 0 && (timeNow - playlistLoader.timestamp) <= maxAgeMillis)) {
                    Playlist playlist = this.playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
            return null;
        }
        return null;
    }

    /**
     * Reads the status persisted by setStatus in any instance and returns UNKNOWN when no STATUS
     * key is stored, so callers need only a ContextWrapper, not a running service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bellarix.dangdutevie.Audio611182.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Matches the start of every action and broadcast string used in this class; the extra keys
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.bellarix.dangdutevie.Audio611182.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes to SAVING, then to SAVED with a PLAYLIST_SAVED
     * broadcast carrying the filename, or to ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a Loader and stores it in playlistLoader, where onStartCommand can
        // mark it cancelled during the write.
        this.playlistLoader = new Playlist.Loader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.bellarix.dangdutevie.Audio611182.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first, then persists the name under STATUS with commit, which writes
     * synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.bellarix.dangdutevie.Audio611182.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so callers set the specific error status before
     * calling this. FILENAME and PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bellarix.dangdutevie.Audio611182.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, just as it counts as saving in isSaving, so both checks
     * are true for the whole expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader CANCELLED only while it is still loading or saving and the service
        // status is not SAVING, so a save in progress is left alone. The expander is cancelled
        // only if it is pending or running.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isLoading() && !this.playlistLoader.isSaving()))) {
            this.playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename;
        Intent broadcastIntent;
        // Every action except LOAD is dispatched inside this block (EXPAND, SAVE, CANCEL and
        // unknown ones), and each returns from it; LOAD continues after the block.
        if (!"com.bellarix.dangdutevie.Audio611182.PlaylistManager.action.LOAD".equals(intent.getAction())) {
            if ("com.bellarix.dangdutevie.Audio611182.PlaylistManager.action.EXPAND".equals(intent.getAction())) {
                // The status goes to EXPANDING before the null check, so an empty currentPlaylist
                // still passes through EXPANDING before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // Four string-array resource IDs, each 0 when absent, passed to expand in the
                // order files, titles, descriptions, track types.
                int filesResId = intent.getIntExtra("com.bellarix.dangdutevie.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.bellarix.dangdutevie.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.bellarix.dangdutevie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.bellarix.dangdutevie.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.bellarix.dangdutevie.PlaylistManager.extra.FILENAME");
                // A missing FILENAME is null and still passes the empty-string test, so the
                // boolean extra alone decides; savePlaylist then rejects the null name with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra("com.bellarix.dangdutevie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                // A CANCEL handled before this point stops the expand before any resources are
                // read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source id and name and copies its
                        // description, image URL, author and URL, so only the tracks come from the
                        // resources.
                        this.playlistExpander = new Playlist.Expander(source.id, source.name);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.Expander expander = this.playlistExpander;
                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            expander.author = source.author;
                            expander.url = source.url;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after the build, so a cancel that reached the expander during the run
                // takes precedence over a non-null result.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bellarix.dangdutevie.Audio611182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so a receiver calling getCurrentPlaylist sees
                    // the expanded playlist.
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    // The save runs on the same worker thread after EXPANDED and moves the status
                    // on to SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.bellarix.dangdutevie.Audio611182.PlaylistManager.action.SAVE".equals(intent.getAction())) {
                // SAVE always writes the static currentPlaylist; if that is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.bellarix.dangdutevie.PlaylistManager.extra.FILENAME");
                Playlist toSave = Audio611182_PlaylistManager.getCurrentPlaylist();
                savePlaylist(toSave, filename);
                return;
            }
            if ("com.bellarix.dangdutevie.Audio611182.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Cancelling is handled in onStartCommand.
            }
            return;
        }
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.bellarix.dangdutevie.PlaylistManager.extra.FILENAME");
        // Without this extra the limit is 86,400,000 ms, one day; createLoadIntent sends 0 to turn
        // the limit off.
        long maxAgeMillis = intent.getLongExtra("com.bellarix.dangdutevie.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked after loading and overrides any status loadPlaylist set, even
        // FRESH, with CANCELLED_LOADING; currentPlaylist is then left unchanged, although
        // AudioService may already have been told of a fresh load.
        if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if (playlist != null) {
            if (playlist != null) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.bellarix.dangdutevie.Audio611182.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before sending, so receivers of PLAYLIST_LOADED can read it through
                // getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.bellarix.dangdutevie.Audio611182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.bellarix.dangdutevie.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a LOAD or
        // EXPAND still running on the worker through the volatile fields. The CANCEL intent is
        // still passed to super and queued, and onHandleIntent does nothing with it.
        if (intent != null && "com.bellarix.dangdutevie.Audio611182.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf without a start id asks the service to stop; onDestroy then cancels any
            // loader or expander that is still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
