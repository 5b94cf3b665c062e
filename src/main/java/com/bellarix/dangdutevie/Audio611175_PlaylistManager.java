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

/**
 * PlaylistManager
 * <p>
 * Loads playlists from a passed file name and returns a Playlist object; also expands and saves playlists. The action "LOAD" will cause playlist loading to begin in the background, and later broadcast a message when complete. Load-request intents can use
 * createLoadIntent() to retrieve an intent that takes care of the mechanics so the caller does not have to. In all cases, a "status" variable is set to one of the elements in the PlaylistStatus enum, so components can handle
 * the various circumstances appropriately. The status is also broadcast with the "playlist not loaded" and error messages. Static methods are provided to interpret the status in various ways.
 * @see				Playlist
 * @see				PlaylistStatus
 */
public class Audio611175_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written on the main thread by onStartCommand() and onDestroy() and read on
	 * the worker thread by onHandleIntent(), so they are volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Expander expander;
	private volatile Playlist.Loader loader;
	
	/**
	 * The currently active playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Create an intent that can be sent to PlaylistManager to load the playlist in the given file.
	 * @return			A new intent ready to send to PlaylistManager for loading a playlist.
	 * @param context	The context from which to associate and send the intent.
	 * @param filename	The filename of the playlist to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.example.dangdutevie.Audio611175.PlaylistManager.action.LOAD", null, context, Audio611175_PlaylistManager.class); 

		intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME",					filename);
		// A maximum age of 0 turns off the age check in loadPlaylist(). An intent without this
		// extra gets the one-day default of 86,400,000 ms instead.
		intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.MAX_AGE_MILLISECS",		0L);
		return intent;
	}

	
	// public getters
	/**
	 * Get the action prefix for intents that can be sent to this IntentService.
	 * @return			The action prefix for intents that can be sent to this IntentService.
	 */
	public static String 					getActionPrefix() 					{ return "com.example.dangdutevie.Audio611175.PlaylistManager."; }

	// package getters
	static Playlist							getCurrentPlaylist()				{ return currentPlaylist; }
	/**
	 * These read the stored status rather than the field, so they work from static code in other
	 * components.
	 */
	static boolean 							isExpanding(ContextWrapper context)	{ PlaylistStatus status = readStatus(context);	return status == PlaylistStatus.EXPANDING; }
	static boolean 							isLoadingOrExpanding(ContextWrapper context) { final PlaylistStatus status = readStatus(context);	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
	static boolean 							isSavingOrExpanding(ContextWrapper context) { final PlaylistStatus status = readStatus(context); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }
	static PlaylistStatus 					readStatus(ContextWrapper context) 	{ 
		PlaylistStatus	status	= PlaylistStatus.UNKNOWN; 
		final SharedPreferences prefs	= context.getSharedPreferences("com.example.dangdutevie.Audio611175.PlaylistManager", Context.MODE_PRIVATE); 

		// valueOf() throws if the stored text is not an enum constant name. setStatus() only ever
		// writes name().
		if(prefs != null && prefs.contains("STATUS")) { status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); } 
									

		return status;
	}

	// setters
	/**
	 * Set the currently active playlist.
	 * @param playlist	The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist	= playlist;
	}

		
	// Constructor. Call the superclass constructor to create a worker thread.
	public Audio611175_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio611175_PlaylistManager");
	}

	// Cancel a running loader (unless a save is in progress) and a running expander.
	@Override
	public void onDestroy() {
		// A running save is left to finish; only reads and expansions are cancelled here.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isLoading() || loader.isSaving())) { loader.state = Playlist.Loader.LoaderState.CANCELLED;	}
		}

		if(expander != null) {
			if(expander.isPending() || expander.isRunning())	{ expander.cancel();	}
		}

		super.onDestroy();
	}

	// When the service is asked to load, expand or save playlists, do it and broadcast a message indicating the success (or failure) of the task.
	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent != null) {
			final String action = intent.getAction();

			// LOAD:  Load a playlist (if it exists, and if it is recent enough). Allow canceling. Broadcast a message when complete, including the filename (so the recipient can determine whether 
			//		this applies to them).
			if("com.example.dangdutevie.Audio611175.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename	= intent.getStringExtra(		"com.example.dangdutevie.PlaylistManager.extra.FILENAME");
				long maxAgeMillis	= intent.getLongExtra(	"com.example.dangdutevie.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist	= loadPlaylist(filename, maxAgeMillis);

					// Any of the three cancel flags wins over a loaded playlist, which is then
					// discarded.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.example.dangdutevie.Audio611175.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting so receivers calling getCurrentPlaylist()
							// see the new playlist.
							currentPlaylist = playlist;

							loadedIntent.putExtra(	"com.example.dangdutevie.PlaylistManager.extra.FILENAME",	filename);
							loadedIntent.putExtra(	"com.example.dangdutevie.PlaylistManager.extra.PLAYLIST_ID",	playlist.id);

							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(	"com.example.dangdutevie.Audio611175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(	Intent.CATEGORY_DEFAULT);

						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(		"com.example.dangdutevie.PlaylistManager.extra.STATUS",	status.name());
						notLoadedIntent.putExtra(		"com.example.dangdutevie.PlaylistManager.extra.FILENAME",	filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}

			// EXPAND: Expand a playlist after it was loaded.  Allow the user to cancel.  Broadcast a success or failure message.
			else if("com.example.dangdutevie.Audio611175.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist	= null;
				Playlist current	= currentPlaylist;
				String playlistId	= null;

				if(current != null) {
					playlistId	= current.id;
					// All four resource ids must be supplied. The default 0 is never a valid id,
					// and getStringArray() throws for it.
					final int filesResourceId		= intent.getIntExtra("com.example.dangdutevie.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId		= intent.getIntExtra("com.example.dangdutevie.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId= intent.getIntExtra("com.example.dangdutevie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId	= intent.getIntExtra("com.example.dangdutevie.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename			= intent.getStringExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename passes this check, and
					// savePlaylist() then reports ERROR_SAVING.
					final boolean saveAfter			= ! "".equals(filename) && intent.getBooleanExtra("com.example.dangdutevie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else {
						playlist	= null;

						if(current != null) {
							Resources r			= getResources();
							if(r != null) {
								expander		= new Playlist.Expander(current.id, current.name);

								if(expander != null) {
									final String[] playlistFiles			= r.getStringArray(filesResourceId);
									final String[] playlistTitles			= r.getStringArray(titlesResourceId);
									final String[] playlistDescriptions	= r.getStringArray(descriptionsResourceId);
									final String[] playlistTrackTypes		= r.getStringArray(trackTypesResourceId);

									// Reads the volatile field once, so the overrides and expand()
									// act on the same expander.
									final Playlist.Expander activeExpander	= expander;
									activeExpander.filesOverride			= current.filesOverride;
									activeExpander.titlesOverride			= current.titlesOverride;
									activeExpander.descriptionsOverride	= current.descriptionsOverride;
									activeExpander.trackTypesOverride		= current.trackTypesOverride;
									playlist		= activeExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
								}
							}
						}
					}

					// Checked before the null test, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when expand() returned null.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}						
					else if(playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced just below.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.example.dangdutevie.Audio611175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist	= playlist;
							expandedIntent.putExtra("com.example.dangdutevie.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if(saveAfter) 				{ savePlaylist(playlist, filename); }
					}
				}
				else {
					// With no current playlist there is nothing to expand, so no filename or id is
					// sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// SAVE: (No cancellation option). Broadcast a success or failure message.
			else if("com.example.dangdutevie.Audio611175.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; a null playlist or missing filename gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME"));
			}

			// CANCEL: Handled in onStartCommand(), nothing left to do here.
			else if("com.example.dangdutevie.Audio611175.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	// Handle cancellation immediately, stopping any loader or expander, before passing the intent on to the queue.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so the cancel reaches a loader or expander while the
		// worker is busy with them.
		if(intent != null && "com.example.dangdutevie.Audio611175.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled	= true;
			
			if(loader != null) { loader.state = Playlist.Loader.LoaderState.CANCELLED; }
			if(expander != null) {	expander.cancel();	}
			
			// stopSelf() also leads to onDestroy(), and intents still queued behind the running
			// one are not handled.
			stopSelf();
		}

		// The CANCEL intent is still queued and reaches onHandleIntent() as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	// Save the playlist to the given file and broadcast the result.
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so onDestroy() and CANCEL can reach it. onDestroy() skips it
			// while the status is SAVING.
			loader = new Playlist.Loader(playlist);

			if(loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent	= new Intent();
					savedIntent.setAction("com.example.dangdutevie.Audio611175.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					savedIntent.putExtra(	"com.example.dangdutevie.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// Load a playlist unless it is older than maxAgeMillis (a non-positive maximum age accepts any age).
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist	= null;

		loader			= new Playlist.Loader();

		if(loader != null) {
			try {
				// Taken before reading, so the time spent reading does not count toward the age.
				final long now	= System.currentTimeMillis();

				loader.load(this, filename);

				if(! loader.isCancelled() && ! loader.hasFailed()) {
					final long age	= now - loader.timestamp;

					// A negative age (saved time in the future) is also stale. Example: max
					// 86,400,000 with the file saved 25 hours ago gives an age of 90,000,000,
					// which is STALE.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { setStatus(PlaylistStatus.STALE); }
					else {
						playlist	= loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the PLAYLIST_LOADED broadcast and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
			}
			catch(FileNotFoundException fnfe) {	setStatus(PlaylistStatus.NOT_FOUND); }
			catch(IOException ioe) { ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);	}
		}
		return playlist;
	}

	// Set the status, both locally and in shared preferences.
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because the broadcasts read it. commit() writes synchronously, so
		// readStatus() sees the new value once this returns.
		status		= newStatus;
		final SharedPreferences prefs	= getSharedPreferences("com.example.dangdutevie.Audio611175.PlaylistManager", Context.MODE_PRIVATE);

		if(prefs != null) {
			final SharedPreferences.Editor editor	= prefs.edit();

			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	// Broadcast an appropriate error message.
	private void broadcastError(String filename, String playlistId) {
		final Intent intent	= new Intent();
		intent.setAction("com.example.dangdutevie.Audio611175.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Callers set the status before calling, and receivers use it to tell the kinds of error
		// apart.
		intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.STATUS", status.name());

		if(filename != null) intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) intent.putExtra("com.example.dangdutevie.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);				
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here so it exists before any intent is handled.
		broadcastManager	= LocalBroadcastManager.getInstance(this);
	}
}
