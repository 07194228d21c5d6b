/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by the LOAD, EXPAND, SAVE and CANCEL action intents. Results go out as
 * LocalBroadcastManager broadcasts whose extras carry the filename, the playlist id or the status
 * name. The last loaded or expanded playlist lives in the static currentPlaylist, which EXPAND and
 * SAVE read, so a load or a setCurrentPlaylist call must come first. Each phase is recorded by
 * updateStatus both in a volatile field and in SharedPreferences; the static isLoading, isSaving
 * and isExpanding read the latter without a service instance. CANCEL is acted on in
 * onStartCommand, ahead of the queue, so it can reach work already running.
 */
package com.prilezo.arabic.audio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving of the playlist in a worker thread.
 */
public class Audio66753_PlaylistManager extends IntentService
{
	/**
	 * This is the last status set by updateStatus. It is volatile because onDestroy reads it on
	 * the main thread while the worker writes it, and it is also put into broadcast extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String ACTION_PREFIX =
		"com.prilezo.arabic.audio.Audio66753.PlaylistManager.";
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME =
		"com.prilezo.arabic.audio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
		"com.prilezo.arabic.audio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.prilezo.arabic.audio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.prilezo.arabic.audio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.prilezo.arabic.audio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.prilezo.arabic.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.prilezo.arabic.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.prilezo.arabic.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.prilezo.arabic.audio.PlaylistManager.extra.STATUS";
	
	/**
	 * These are fields rather than locals so that onStartCommand and onDestroy, running on the
	 * main thread, can flag the job the worker is running.
	 */
	private volatile Playlist.Serializer playlistSerializer;
	private volatile Playlist.Expander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by a CANCEL and never reset. Once set, later LOAD and EXPAND requests handled by this
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty. Other classes reach it through the package-private accessors.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the saved file is used however
	 * old it is. An intent without this extra would instead default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio66753_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Attempts to load the playlist from a file that has already been saved
	 * @param playlistFilename The name of file containing the playlist that was saved previously
	 * @param maximumAgeMilliseconds If the loaded stale playlist's "last modified"
	 *                               time is more than this age, then it is considered
	 *                               too old to be adequate for the current day and
	 *                               is not loaded
	 * @return Returns the last saved playlist or null if it could not be used
	 */
	private Playlist loadPlaylist(final String playlistFilename,
		final long maximumAgeMilliseconds)
	{
		Playlist savedPlaylist = null;
		playlistSerializer = new Playlist.Serializer();
		try
		{
			final long now = System.currentTimeMillis();
			playlistSerializer.load(this,
				playlistFilename);
			// A cancelled or failed read leaves the status unchanged and returns null.
			if (!playlistSerializer.isCancelled()
				&& (playlistSerializer.state !=
					Playlist.Serializer.State.FAILED))
			{
				final long playlistFileAge = now -
					playlistSerializer.lastModified;
				// A non-positive limit accepts any age. Otherwise the file must be between 0 and
				// the limit old, so a modification time in the future also counts as stale. E.g. a
				// one-day limit and a file saved 25 hours earlier gives STALE and a null result.
				if ((maximumAgeMilliseconds <= 0) ||
					((playlistFileAge >= 0) &&
					(playlistFileAge <=
					maximumAgeMilliseconds)))
				{
					savedPlaylist = new Playlist(
						playlistSerializer, this);
					updateStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(savedPlaylist);
				}
				else
				{
					updateStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (final FileNotFoundException e)
		{
			// A missing file is reported as a different status from read errors; both paths return
			// null.
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return savedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the playlist is currently in the process of loading or expanding
	 * @param contextWrapper The context used to read the status
	 * @return True if the playlist is currently in the process
	 * of loading or expanding; False otherwise
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Whether the playlist is currently saving or expanding
	 * @param contextWrapper The context used to read the status
	 * @return True if the playlist is currently saving or expanding;
	 * False otherwise
	 */
	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Loads the playlist status from SharedPreferences
	 * @param contextWrapper The context used to read the status
	 */
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(
			"com.prilezo.arabic.audio.Audio66753.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				// The enum is stored by its name. UNKNOWN is returned when no status was ever
				// written.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
			}
		}
		return status;
	}
	
	public Audio66753_PlaylistManager()
	{
		// The name labels the worker thread.
		super("Audio66753_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained here because the service gets its base Context only when attached, which
		// happens before onCreate but after construction.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled, so a destroy during SAVING lets the write
		// run to its end. A load still pending or running is flagged CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (playlistSerializer != null))
		{
			if ((playlistSerializer.state ==
				Playlist.Serializer.State.PENDING) ||
				(playlistSerializer.state ==
				Playlist.Serializer.State.RUNNING))
			{
				playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
			}
		}
		if ((playlistExpander != null) &&
			((playlistExpander.state == Playlist.Expander.State.PENDING) ||
			(playlistExpander.state == Playlist.Expander.State.RUNNING)))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Loading playlist
				updateStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(
					Audio66753_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day when the extra is missing, although createLoadIntent always
				// sets 0.
				final long maximumAgeMilliseconds = intent.getLongExtra(
					Audio66753_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				
				// A null or empty name skips loading altogether and reports ERROR_LOADING.
				if ((playlistFilename != null) && (!"".equals(
					playlistFilename)))
				{
					final Playlist savedPlaylist = loadPlaylist(playlistFilename,
						maximumAgeMilliseconds);
					// Cancellation is checked before the result, so even a playlist read
					// successfully is dropped and reported as CANCELLED_LOADING.
					if (cancelled || ((playlistSerializer != null) &&
						playlistSerializer.isCancelled()) || ((playlistExpander != null) &&
						playlistExpander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (savedPlaylist != null)
					{
						final Intent completionIntent = new Intent();
						completionIntent.setAction(
							BROADCAST_PLAYLIST_LOADED);
						completionIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, and the id placed in the extra is taken
						// from it.
						currentPlaylist = savedPlaylist;
						completionIntent.putExtra(
							Audio66753_PlaylistManager.EXTRA_FILENAME,
							playlistFilename);
						completionIntent.putExtra(
							Audio66753_PlaylistManager.EXTRA_PLAYLIST_ID,
							currentPlaylist.id);
						localBroadcastManager.sendBroadcast(completionIntent);
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, e.g. NOT_FOUND or STALE, so
						// receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS,
							status.name());
						broadcastIntent.putExtra(
							Audio66753_PlaylistManager.EXTRA_FILENAME,
							playlistFilename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expanding playlist
				updateStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// Kept because currentPlaylist is replaced on success; error broadcasts name
					// the playlist that was being expanded.
					final String oldPlaylistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each array id is 0 when its extra is missing.
					final int filesArrayResId = intent.getIntExtra(
						Audio66753_PlaylistManager.EXTRA_FILES_RES_ID,
						0);
					final int titlesArrayResId = intent.getIntExtra(
						Audio66753_PlaylistManager.EXTRA_TITLES_RES_ID,
						0);
					final int descriptionsArrayResId = intent.getIntExtra(
						Audio66753_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
						0);
					final int trackTypesArrayResId = intent.getIntExtra(
						Audio66753_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
						0);
					final String playlistFilename = intent.getStringExtra(
						Audio66753_PlaylistManager.EXTRA_FILENAME);
					// Only an empty name turns saving off here. A null name with the flag set
					// still calls savePlaylist, which then reports ERROR_SAVING.
					final boolean shouldSaveAfterExpanding = !"".equals(playlistFilename) &&
						intent.getBooleanExtra(
							Audio66753_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false);
					
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
							final String[] files = resources.getStringArray(filesArrayResId);
							final String[] titles = resources.getStringArray(titlesArrayResId);
							final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
							// The old playlist's track index, repeat, shuffle and position are
							// copied onto the expander before expand and build.
							playlistExpander.currentTrackIndex = playlist.currentTrackIndex;
							playlistExpander.repeat = playlist.repeatMode;
							playlistExpander.shuffle = playlist.shuffleMode;
							playlistExpander.position = playlist.position;
							expandedPlaylist = playlistExpander.expand(files,
								titles, descriptions, trackTypes).build();
						}
					}
					// A cancel that arrives during expansion takes precedence over a built result.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent completionIntent = new Intent();
						completionIntent.setAction(
							BROADCAST_PLAYLIST_EXPANDED);
						completionIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						completionIntent.putExtra(
							Audio66753_PlaylistManager.EXTRA_PLAYLIST_ID,
							currentPlaylist.id);
						localBroadcastManager.sendBroadcast(completionIntent);
						// Saving runs in the same worker pass, after the expanded broadcast, and
						// moves the status on to SAVING and then to SAVED or ERROR_SAVING.
						if (shouldSaveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither a filename nor an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saving playlist
				updateStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever currentPlaylist holds at this moment; a null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread while the worker may be busy. Handled in onHandleIntent instead,
		// the cancel would only run after the current job had finished.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistSerializer != null)
			{
				playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// Stops the service; onDestroy then cancels anything still pending or running.
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Saves the playlist to allow it to be reloaded later
	 * @param playlist The playlist to be saved
	 * @param playlistFilename The name of file where the playlist is to be saved
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename)
	{
		if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename)))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		
		boolean saved = false;
		
		updateStatus(PlaylistStatus.SAVING);
		// Stored in the field so that a CANCEL arriving during the write can flag this serializer.
		playlistSerializer = new Playlist.Serializer(playlist);
		
		try
		{
			playlistSerializer.state = Playlist.Serializer.State.RUNNING;
			
			DataOutputStream dataOutputStream = null;
			try
			{
				dataOutputStream = new DataOutputStream(
					new BufferedOutputStream(openFileOutput(
					playlistFilename, Context.MODE_PRIVATE)));
				playlistSerializer.write(dataOutputStream);
				playlistSerializer.state = Playlist.Serializer.State.FINISHED;
			}
			catch (final IOException e)
			{
				// Marked FAILED before rethrowing so the outer catch reports ERROR_SAVING.
				playlistSerializer.state = Playlist.Serializer.State.FAILED;
				throw e;
			}
			finally
			{
				if (dataOutputStream != null)
				{
					try
					{
						// Flush is attempted before close, and close runs even if flush throws. An
						// exception from either also ends in the outer catch.
						dataOutputStream.flush();
					}
					finally
					{
						dataOutputStream.close();
					}
				}
			}
			saved = true;
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			saved = false;
		}
		
		if (saved)
		{
			updateStatus(PlaylistStatus.SAVED);
			
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
				Audio66753_PlaylistManager.EXTRA_FILENAME,
				playlistFilename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
		else
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	
	/**
	 * Saves the playlist status to SharedPreferences
	 * @param status The playlist status to save
	 */
	private void updateStatus(final PlaylistStatus status)
	{
		// The field is set first, so a following broadcast carries the new status even when
		// preferences are unavailable. commit writes synchronously, so a readStatus call right
		// afterwards sees the new value.
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(
			"com.prilezo.arabic.audio.Audio66753.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null)
		{
			return;
		}
		final SharedPreferences.Editor preferencesEditor = preferences.edit();
		if (preferencesEditor != null)
		{
			preferencesEditor.putString("STATUS", status.name());
			preferencesEditor.commit();
		}
	}
	
	/**
	 * Broadcasts a playlist error
	 * @param playlistFilename The name of the file where the playlist is loaded/saved
	 * @param playlistId The ID of the playlist if it is being expanded
	 */
	private void broadcastError(final String playlistFilename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status gives the reason, e.g. CANCELLED_LOADING or ERROR_SAVING. The filename and id
		// are added only when they are known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
		{
			broadcastIntent.putExtra(
				Audio66753_PlaylistManager.EXTRA_FILENAME,
				playlistFilename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(
				Audio66753_PlaylistManager.EXTRA_PLAYLIST_ID,
				playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
