/*
 * An IntentService that handles load, expand and save requests for a playlist one at a time on its
 * worker thread. It records each step as a PlaylistStatus, both in the status field and in private
 * SharedPreferences, so other components can read progress through getStatus. Results go out as
 * local broadcasts (loaded, not loaded, expanded, saved or error) carrying filename, status or
 * playlist ID extras. The static currentPlaylist links the requests: LOAD and EXPAND replace it,
 * EXPAND uses it as its source and SAVE writes it out, so one must be set before EXPAND or SAVE
 * can succeed. CANCEL is acted on in onStartCommand and marks the running loader and expander
 * cancelled, so the running request ends with a CANCELLED status.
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

public class Audio611181_PlaylistManager extends IntentService
{
  /**
   * Set by CANCEL on the main thread and read on the worker thread, hence volatile. Nothing resets
   * it, so once set, every later LOAD or EXPAND handled by this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each load and each save, so onDestroy and CANCEL act only on the most recent one.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.Expander expander;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * In-memory copy of the status. broadcastError and the PLAYLIST_NOT_LOADED broadcast read it, so
   * setStatus must run before they do.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private static Playlist currentPlaylist; // static so that other classes can access it

  public Audio611181_PlaylistManager()
  {
    super("Audio611181_PlaylistManager");
  }

  /**
   * Returns null without touching the status when the loader was cancelled, so the caller's
   * LOADING status stays in place; a failed load sets ERROR_LOADING. With a one-day limit, a
   * timestamp two days old gives an age of 172800000, which is over 86400000, so the result is
   * STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) // returns null on error, cancel or stale playlist
  {
    Playlist playlist = null;
    loader = new Playlist.Loader();
    if (loader == null) return playlist;
    try
    {
      // Taken before loading starts, so the age is measured from the start of the request and time
      // spent reading the file is not counted.
      long now = System.currentTimeMillis();
      loader.load(this, filename); // perform actual loading here
      if (!loader.isCancelled() && !loader.hasFailed()) // if neither cancelled nor failed
      {
        long age = now - loader.timestamp;
        // A limit of zero or less accepts any timestamp; createLoadIntent passes 0. A negative
        // age, meaning a timestamp later than now, is treated as stale.
        if (maxAgeInMillisecs <= 0 // ignoring max age
          || (age >= 0 && age <= maxAgeInMillisecs)) // or, if playlist's age is valid and not over max
        {
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent stores the playlist in currentPlaylist and
          // broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      else if (loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Writes the playlist through a Loader wrapping it. Success gives SAVED and a PLAYLIST_SAVED
   * broadcast with the filename. A null playlist, a null or empty filename, or an IOException
   * gives ERROR_SAVING and an ERROR broadcast. The status is set before broadcastError because
   * that broadcast reads it.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null
      || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null); // pass filename to broadcast
      return; // from savePlaylist
    }
    // While the status is SAVING, onDestroy leaves the loader alone, so a write in progress is not
    // cancelled.
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.Loader(playlist);
    if (loader == null) return;
    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", filename);
      localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null); // pass filename to broadcast
    }
  }

  /**
   * Saves the status name under the key STATUS with commit, which finishes writing before it
   * returns, so a receiver of the next broadcast that calls getStatus sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences sPrefs = getSharedPreferences("com.example.dangdutevie.Audio611181.PlaylistManager", Context.MODE_PRIVATE);
    if (sPrefs == null) return;
    SharedPreferences.Editor editor = sPrefs.edit();
    if (editor == null) return;
    editor.putString("STATUS", newStatus.name());
    editor.commit();
  }

  /**
   * Sends ERROR with the current status name. A null filename or ID is left out of the extras, so
   * receivers must check which one is present: load errors carry the filename and expand errors
   * carry the playlist ID.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) broadcastIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) broadcastIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Matches the start of the action and broadcast names used here, but not the extra keys, which
   * lack the Audio611181 part.
   */
  public static String getPackagePrefix()
  {
    return "com.example.dangdutevie.Audio611181.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * This helper and the two below read the stored status rather than the field, so they work from
   * any component without a reference to the service.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return PlaylistStatus.EXPANDING == Audio611181_PlaylistManager.getStatus(context);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = Audio611181_PlaylistManager.getStatus(context);
    return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = Audio611181_PlaylistManager.getStatus(context);
    return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sPrefs = context.getSharedPreferences("com.example.dangdutevie.Audio611181.PlaylistManager", Context.MODE_PRIVATE);
    if (sPrefs == null) return status;
    if (sPrefs.contains("STATUS"))
    {
      status = PlaylistStatus.valueOf(sPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Builds an explicit intent to this service. Because the max age is set to 0, the one-day
   * default in onHandleIntent is never used for intents built here.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent("com.example.dangdutevie.Audio611181.PlaylistManager.action.LOAD", null, context, Audio611181_PlaylistManager.class);
    loadIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0); // load fresh playlist by ignoring max age
    return loadIntent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses this manager, so all of them depend on onCreate having run
    // first, which the service lifecycle ensures before any intent is handled.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // An active load is marked cancelled on destroy, but a loader is never cut off while the
    // status is SAVING.
    if (status != PlaylistStatus.SAVING
      && loader != null && (loader.isLoading() || loader.isSaving()))
    {
      loader.state = Playlist.Loader.LoaderState.CANCELLED; // cancel loading
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel(); // cancel expansion
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread for each start, before super queues the intent. A CANCEL therefore
    // takes effect while an earlier request is still running on the worker thread. The CANCEL
    // intent is still passed to super, reaches onHandleIntent and does nothing there.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.example.dangdutevie.Audio611181.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loader != null) loader.state = Playlist.Loader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf(); // stop PlaylistManager service immediately if cancelled
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.example.dangdutevie.Audio611181.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first so isLoadingOrExpanding reports true for the whole request,
        // including the filename check.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME");
        // The default maximum age is one day.
        long maxAgeInMillisecs = intent.getLongExtra("com.example.dangdutevie.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null); // pass filename to broadcast
          return; // from onHandleIntent
        }
        Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
        // Checked after loading because loadPlaylist leaves the status as LOADING on cancel. This
        // turns it into CANCELLED_LOADING before any other result is reported.
        if (cancelled || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null); // pass filename to broadcast
          return; // from onHandleIntent
        }
        if (playlist == null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Here status is STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(broadcastIntent);
          return; // from onHandleIntent
        }
        else if (playlist != null)
        {
          broadcastPlaylist:
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before the broadcast is sent, so receivers can read it
            // through getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if ("com.example.dangdutevie.Audio611181.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The source is whatever the last LOAD or EXPAND left. With none set, the result is
        // ERROR_EXPANDING and an ERROR broadcast with no extras except the status.
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return; // from onHandleIntent
        }
        Playlist expandedPlaylist = null;
        final int filesResId = intent.getIntExtra("com.example.dangdutevie.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra("com.example.dangdutevie.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra("com.example.dangdutevie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra("com.example.dangdutevie.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFilename = intent.getStringExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME");
        boolean savePlaylist = false;
        // An empty filename turns saving off whatever the flag says.
        if (! "".equals(saveFilename)) savePlaylist = intent.getBooleanExtra("com.example.dangdutevie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        // Checked before the expander is built, so an earlier CANCEL skips all resource reading.
        if (cancelled) // if cancelled via onStartCommand
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id); // pass playlist ID to broadcast
          return; // from onHandleIntent
        }
        if (sourcePlaylist != null)
        {
          Resources res = getResources();
          if (res != null)
          {
            // The new playlist keeps the source's ID, name and metadata; its tracks come from four
            // string arrays in the app resources.
            expander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);
            if (expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.description = sourcePlaylist.description;
              expander.author = sourcePlaylist.author;
              expander.imageUrl = sourcePlaylist.imageUrl;
              expander.version = sourcePlaylist.version;
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id); // pass playlist ID to broadcast
          return; // from onHandleIntent
        }
        if (expandedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // Pass null for saveFilename and pass playlist ID to broadcast.
          broadcastError(null, sourcePlaylist.id);
          return; // from onHandleIntent
        }
        else if (expandedPlaylist != null)
        {
          // EXPANDED is set before AudioService is told and before the broadcast. Any save that
          // follows then moves the status on to SAVING and then SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastPlaylist:
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.dangdutevie.Audio611181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the current playlist means a later SAVE or EXPAND works on the expanded
            // playlist, not the loaded one.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
          // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers get that first and
          // then PLAYLIST_SAVED or ERROR.
          if (savePlaylist)
          {
            savePlaylist(expandedPlaylist, saveFilename);
          }
        }
      }
      else if ("com.example.dangdutevie.Audio611181.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist LOAD or EXPAND last stored. If there is none, savePlaylist
        // reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      }
      else if ("com.example.dangdutevie.Audio611181.PlaylistManager.action.CANCEL".equals(action))
      {
        // handled in onStartCommand
      }
    }
  }
}
