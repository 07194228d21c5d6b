/*
 * Shows a fixed list of audio tracks with play controls and connects that list to a playback
 * service and a download cache service. onCreate builds the list from resource arrays, or asks a
 * playlist manager service to load a saved copy, and the result arrives later through a local
 * broadcast. onStart binds both services and registers receivers for playback, ringtone and
 * playlist broadcasts, and onStop undoes each of these steps. When the playback service connects,
 * the activity and the service agree on one playlist object, and button taps and row context menus
 * then become intents sent to the services. Shuffle and repeat modes are kept in shared
 * preferences and read back whenever they are needed. Track details are fetched by background
 * tasks and shown in managed dialogs that survive recreation through the saved instance state.
 */
package com.prilezo.arabic.audio;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons, and the playlist adapter reports
 * row taps and row context menus back to it through the two listener interfaces.
 */
public class Audio66753 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Kept in the activity's own getPreferences file, unlike the shuffle and repeat keys below,
	 * which live in the shared file returned by getPrefs.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * These keys hold enum constant names that getShuffleMode and getRepeatMode parse with
	 * valueOf, so renaming a constant makes a stored old name throw IllegalArgumentException on
	 * the next read.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The STATE_ keys name Bundle entries written in onSaveInstanceState and read back in
	 * onCreate, which carry the track info dialog, the refresh progress flags and the title text
	 * across recreation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_SHOUTCAST_INFO = "TrackInfoShoutcast";
	private static final String STATE_ALBUM_INFO = "TrackInfoAlbum";
	private static final String STATE_ARTIST_INFO = "TrackInfoArtist";
	private static final String STATE_YEAR_INFO = "TrackInfoYear";
	private static final String STATE_TITLE_INFO = "TrackInfoTitle";
	private static final String STATE_DESCRIPTION_INFO = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATE_PROGRESS_ACTION = "StartProgressWhenActionReady";
	private static final String STATE_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	
	/**
	 * Ids for the activity's managed dialogs: onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills it or starts its work every time showDialog is called.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * onActivityResult matches this code when the system write settings screen returns.
	 */
	private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids; each item's id is the track position, so onContextItemSelected gets
	 * back both the action and the row. The first three are also used as permission request codes,
	 * and onRequestPermissionsResult switches on them.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * onContextItemSelected also handles these cache and playback groups, although
	 * onTrackContextMenu adds only the info, sound and share items.
	 */
	private static final int GROUP_CACHE_DOWNLOAD_PLAY = 11;
	private static final int GROUP_CACHE_DOWNLOAD = 12;
	private static final int GROUP_CACHE_CANCEL = 13;
	private static final int GROUP_PLAY_TRACK_DETAIL = 14;
	private static final int GROUP_PLAY_TRACK_LIST = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_REWIND_TRACK = 18;
	private static final int GROUP_CACHE_DELETE_FILE = 19;

	private static boolean enabled = true;
	/**
	 * Used only by isParentReachable to test the current theme.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	
	protected RecyclerView recyclerView;
	/**
	 * Set when the framework retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	
	/** Color tint of the current accent color */
	private int accentColor = -536870913;

	/** Color tint of the current icon color */
	private int iconColor = -536870913;

	/** Background color of the music controls */
	private int swatchColor;
	
	/**
	 * Last text put in the track title. setTrackTitle keeps it up to date even when the view is
	 * missing, onSaveInstanceState saves it, and refreshPlaybackUi and the receiver compare it to
	 * the no_track string.
	 */
	private String statusText;
	/**
	 * Each receiver is non-null only while registered; onStart registers it when null and onStop
	 * unregisters and clears it, so none is ever registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Used to register the local broadcast receivers */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Non-null only after onCreateOptionsMenu found the refresh item while refreshNeeded was true;
	 * while it is null, showRefreshItem records the request in progressStarted instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The list the activity shows. It may be replaced by the service's own object when both
	 * describe the same playlist, or by the list the playlist manager loads or expands.
	 */
	private Playlist playlist;
	/**
	 * True when a saved playlist exists. It makes onStop save the list and onRestart call
	 * AppUtils.refresh.
	 */
	private boolean playlistExpandable;

	/**
	 * These views are looked up lazily through findViewById; onStop clears seekBar and
	 * trackTitleView so that the next use finds them in the current layout.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	/**
	 * Stays -1 until onCreate resolves it; the share paths pass it to StringUtils.getAppName for
	 * the fallback text.
	 */
	int appNameResId = -1;
	
	/** Values related to the WRITE_EXTERNAL_STORAGE permission request process */
	private int permissionRequestCode = -1;
	/**
	 * Both fields are -1 when no sound request is pending. Every path that ends a request, whether
	 * handled, refused or cancelled, resets the two together so a stale index is never applied
	 * later.
	 */
	private int permissionTrackIndex = -1;

	/**
	 * The track info dialog content. These fields are set before showDialog(DIALOG_TRACK_INFO),
	 * read by onPrepareDialog and createTrackInfoString, and saved in onSaveInstanceState.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. Being non-null means a lookup is pending; it is
	 * saved across recreation so that onCreate sets restoringTrackInfo.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task. The progress dialog's cancel listener, stopTrackInfoFetcher and
	 * onDestroy cancel it, and updateLock reads it.
	 */
	TrackInfoTask infoAsyncTask;
	/**
	 * isNewHtml compares stream uris against this value, and a uri equal to it skips the stream
	 * status fetch. It is volatile because it can be touched outside the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True from the moment the info dialog is shown until its OK button or cancel clears it; it is
	 * saved so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	private AudioCacheApi cacheApi;
	/**
	 * A refresh progress request made while no refresh menu item existed; onCreateOptionsMenu acts
	 * on it, and it is saved across recreation.
	 */
	private boolean progressStarted;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean refreshNeeded;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	protected LinearLayoutManager layoutManager;

	/**
	 * A single toast is created and reused, so each new message replaces the text of the one
	 * already on screen instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * serviceStarted is set as soon as a bind is requested, which stops onStart from binding a
	 * second time before onServiceConnected runs; onStop clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * With the ringtone, notification and alarm flags false, those items are neither added to the
	 * context menu nor acted on in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Asks onServiceConnected or refreshAdapter to play track 0 when no explicit autoPlayTrack is
	 * set; onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	/**
	 * Flipped by the blink task on each run to alternate the visibility of the current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it from
	 * task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;
	
	/** Track index passed in the launching Intent to be played once the service is ready */
	private int autoPlayTrack = -1;

	/**
	 * Obtained from the binder in onServiceConnected; the reference may yield null, so every use
	 * checks it first. onDestroy clears it.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Kept so onStop can cancel the sync if it is still running.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Adopts the bound playback service and decides which playlist object the activity and the
	 * service share.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			// The binder holds a reference to the service rather than the service itself; get may
			// return null, which the checks below guard against.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Run before the playlists are reconciled so the controls show the service's state
			// right away.
			refreshPlaybackUi();
			
			// If paused, make sure the indicator is blinking.
			if ( audioService != null )
			{
				if ( isPlayingThisPlaylist() )
				{
					if ( audioService.getState() == AudioService.PlaybackState.Paused )
					{
						startBlinking();
					}
				}
			}

			// If the service has no tracks, it gets the activity's list. If both describe the same
			// playlist, the activity adopts the service's object so selection and state are
			// shared, and the adapter is switched to it. A different playlist in the service is
			// left alone.
			if ( playlist != null )
			{
				if ( audioService != null )
				{
					Playlist serviceList = audioService.getPlaylist();
					if ( serviceList == null || serviceList.size() == 0 )
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						audioService.setAutoResume(false);
					}
					else if ( playlist.isSamePlaylist(serviceList) )
					{
						playlist = serviceList;
						audioService.trackIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist(serviceList);
						}
					}

					// An explicit track from the launching intent takes precedence over the
					// pending play of track 0; both are cleared so the play happens only once.
					if ( autoPlayTrack >= 0 )
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if ( autoPlayPending )
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Indicators are drawn from the stored preferences, not from the service's playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
		
	};

	/**
	 * Points the bound cache service at the shared cache file, merges an older per-screen file
	 * into it, and then starts syncing row states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
	
			// First, see if we need to save an old cache
			String newFilename = "audio_cache.dat";
			if ( newFilename.length() > 0 )
			{
				// If the service already holds a cache under another name, that cache is
				// registered and saved under its own name before switching. A cache without a
				// filename is switched with true, and every other case with false.
				if ( audioCacheService.currentCache != null )
				{
					if ( !newFilename.equals(audioCacheService.currentFilename) )
					{
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
						{
							audioCacheService.switchToFile(newFilename, true);
						}
						else
						{
							AudioCacheService.registerCache(audioCacheService.currentFilename, audioCacheService.currentCache);
							audioCacheService.saveCache(audioCacheService.currentFilename);
							audioCacheService.switchToFile(newFilename, false);
						}
					}
				}
				else
				{
					audioCacheService.switchToFile(newFilename, false);
				}
			}
	
			// Now, see if we need to merge the old cache
			final String mergeFilename = "Audio66753_cache.dat";
			// If the older file was not already marked as not found and is not the current file,
			// AudioCacheLoader is started with extras asking it to merge that file and delete it.
			if ( mergeFilename.length() > 0 )
			{
				if ( !AudioCacheService.wasNotFound(audioCacheService, mergeFilename) )
				{
					if ( !mergeFilename.equals(audioCacheService.currentFilename) )
					{
						Intent load = new Intent(audioCacheService, AudioCacheLoader.class);
						load.putExtra("com.prilezo.arabic.audio.extra.FILENAME", mergeFilename);
						load.putExtra("com.prilezo.arabic.audio.extra.MERGE_AND_DELETE", true);
						audioCacheService.startService(load);
					}
				}
			}

			// Sync the playlist's rows with the cache
			cacheSyncTask = new CacheSyncTask();
			// Set before execute because doInBackground reads every field through this reference.
			cacheSyncTask.activity = Audio66753.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Clearing cacheBound lets the next onStart bind again.
			cacheBound = false;
			// The cache API reference goes away together with the connection.
			cacheApi = null;
		}
	};

	/**
	 * Builds the listening_to share text for one item. Example: title T, artist A, no album, year
	 * Y gives T (A, Y). Without a title the uri alone is used, and a streamable item has its uri
	 * appended after a space.
	 */
	private String describeItem(AudioItem item)
	{
		String desc = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album or year is
				// present; a bare title is used unchanged.
				if ( hasArtist || hasAlbum || hasYear )
				{
					desc = title + " (";
					if ( hasArtist )
					{
						desc += artist;
						if ( hasAlbum )
						{
							desc += ", " + album;
						}
						if ( hasYear )
						{
							desc += ", " + year;
						}
					}
					else
					{
						if ( hasAlbum )
						{
							desc += album;
							if ( hasYear )
							{
								desc += ", " + year;
							}
						}
						else if ( hasYear )
						{
							desc += year;
						}
					}
					desc += ")";
				}
				else
				{
					desc = title;
				}
				// Applies only when the item has a title, because the untitled branch below
				// already used the uri.
				if ( item.isStreamable() )
				{
					if ( desc.length() > 0 )
					{
						desc += " ";
					}
					desc += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
				{
					desc = item.uri;
				}
			}
		}
		// The result always passes through the listening_to format, even when desc stayed empty
		// because both title and uri were missing.
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Saves the request in the permission fields so later callbacks know which track and sound
	 * type to apply. Without storage permission it shows a rationale dialog or asks directly, and
	 * the answer arrives in onRequestPermissionsResult with the group id as request code; with
	 * permission it sets the sound at once.
	 */
	private void setSoundWithPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;

		// Make sure we have permission to save the ringtone (i.e. to write to external storage)
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			// Is the user trying again after rejecting the permission, but not ticking "Don't ask again"?
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				// Show them a rationale as to why we need to save the ringtone
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Ask them again
									ActivityCompat.requestPermissions(Audio66753.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									// Forget it
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Forget it
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// Request the permission directly, without a rationale
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Maps the group id to a RingtoneManager type. Any other request code sets nothing but
			// still clears the pending request.
			switch ( requestCode )
			{
				case GROUP_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}
	
	/**
	 * Called from the stream task's listener, so the UI work is posted to the handler. The pending
	 * item and task are cleared at once, so cancel paths no longer treat the lookup as running.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus status)
	{
		trackInfoItem = null;
		infoAsyncTask = null;
		if ( handler != null )
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String lines = "";
					// With no usable status, only the item title is shown and the status section
					// stays empty.
					if ( status == null || status == StreamStatus.none() )
					{
						trackInfoTitle = item.title;
					}
					else
					{
						String separator = System.getProperty("line.separator");
						if ( status.getStreamTitle().length() > 0 )
						{
							// Example: item title T and stream title S give T, a blank line, then
							// S.
							trackInfoTitle = item.title + separator + separator + status.getStreamTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// One line per value: online state, current and unique listeners, peak,
						// maximum and bitrate, each taken from a string resource with its format
						// arguments.
						lines = getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ separator + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
							+ separator + getString(R.string.metadata_peak_listeners, status.peakListeners)
							+ separator + getString(R.string.metadata_max_listeners, status.maxListeners)
							+ separator + getString(R.string.metadata_bitrate, status.bitrate);
					}
					trackInfoShoutcast = lines;
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
	
					// A freshly shown dialog starts scrolled to the top; only a recreation
					// restores an earlier offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
	
					// The analytics label records whether the uri still differed from lastBadHtml.
					Analytics.trackDetail("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Cancels and clears the running track info lookup, as onDestroy does.
	 */
	void stopTrackInfoFetcher()
	{
		if ( infoAsyncTask != null )
		{
			infoAsyncTask.cancel(true);
			infoAsyncTask = null;
		}
		trackInfoItem = null;
	}

	/**
	 * Holds the screen in its current rotation while track info is being fetched or shown, and
	 * lets it follow the device otherwise.
	 */
	void updateLock()
	{
		setRequestedOrientation(showingTrackInfo || infoAsyncTask != null ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Joins the non-empty trackInfo fields (title, artist, album, year, stream status, description)
	 * into one text, one field a line. It reads the fields, so they must be set first.
	 */
	String createTrackInfoString()
	{
		String separator = System.getProperty("line.separator");
		StringBuilder text = new StringBuilder();
		// Empty and null fields are skipped and the separator goes only between fields. Example:
		// title T and description D with the rest empty give T, a line break, then D.
		for ( String field : new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription } )
		{
			if ( field != null && field.length() > 0 )
			{
				if ( text.length() > 0 )
				{
					text.append(separator);
				}
				text.append(field);
			}
		}
		return text.toString();
	}

	/**
	 * SEQUENTIAL sets the plain shuffle icon with the icon color. SHUFFLE keeps the current
	 * drawable and uses the accent color. Any other value resets to the plain icon and returns
	 * early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		int tint;
		ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
		if ( shuffleImage != null )
		{
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
				{
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					// Use the icon color
					tint = iconColor;
					break;
				}
				case SHUFFLE:
				{
					tint = accentColor;
					break;
				}
				default:
				{
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to both the activity's list and the service's list, then updates the
	 * indicator, stores the mode and shows the optional message. The order matters: the activity's
	 * list is shuffled first so the service can copy its order below.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Tell the playlist
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		// If the audio service has a playlist, update it, too
		Playlist servicePlaylist = null;
		if ( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// Reuse our shuffle order when the track counts match
				boolean restored = false;
				if ( playlist != null )
				{
					if (playlist.shuffleOrder != null)
					{
						if ( servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.tracks.size() )
						{
							// A new list is made so that a later reshuffle of one playlist does
							// not reorder the other.
							servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
							restored = true;
						}
					}
				}
				if ( !restored )
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null )
			{
				// commit writes synchronously, so a getShuffleMode call right after this sees the
				// new value.
				edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				edit.commit();
			}
		}
		// The option menu paths pass null, so only the shuffle button shows a toast.
		if ( message != null && message.length() > 0 )
		{
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the icon color, ONE_TRACK shows the repeat-one icon,
	 * and ALL_TRACKS shows the plain icon. Both active modes end with the accent color applied in
	 * the final setColorFilter call.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		int tint;
		ImageView repeatImage = findViewById(R.id.indicator_repeat);
		if ( repeatImage != null )
		{
			switch ( repeatMode )
			{
				case OFF:
				{
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = iconColor;
					break;
				}
				case ONE_TRACK:
				{
					// Make it repeat-one icon
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = accentColor;
					break;
				}
				case ALL_TRACKS:
				{
					// Make it normal repeat icon
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					tint = accentColor;
					break;
				}
				default:
				{
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, then the activity's list, the indicator and the stored
	 * preference; the toast appears only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null )
			{
				edit.putString(PREF_REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast(message);
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its button argument; back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * Playing counts only when the service is playing this playlist, so a service playing another
	 * list leaves Play visible. Exactly one of the two buttons is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = isPlaying && isPlayingThisPlaylist();
		ImageButton btn;
		if ( playButton == null )
		{
			playButton = findViewById(R.id.play);
		}
		btn = playButton;
		if ( btn != null )
		{
			if ( playing )
			{
				btn.setVisibility(View.GONE);
			}
			else
			{
				btn.setVisibility(View.VISIBLE);
			}
		}
		
		if ( pauseButton == null )
		{
			pauseButton = findViewById(R.id.pause);
		}
		btn = pauseButton;
		if ( btn != null )
		{
			if ( playing )
			{
				btn.setVisibility(View.VISIBLE);
			}
			else
			{
				btn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null uri; otherwise true unless it equals the last value stored in lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Stores the pending request and, on OK, opens the system screen where the user allows this
	 * package to modify settings. onActivityResult resumes the request through
	 * setSoundWithPermission when canWriteSettings then returns true.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.prilezo.arabic.audio"));
							startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Null or empty messages are ignored, so callers can pass optional text straight through.
	 */
	private void showToast(String message)
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText(Audio66753.this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Polls the service once a second while it plays and reschedules itself only while isPlaying
	 * is true, so polling stops by itself when playback ends. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * A color of -1 means the color is taken from the toolbar theme; if no toolbar theme resolves
	 * either, accentColor keeps its previous value. iconColor is the theme's contrast color for
	 * the accent, and it tints the shuffle and repeat indicators, while the accent tints the other
	 * controls and texts.
	 */
	private void applyToolbarTheme(int primaryColor)
	{
		if (primaryColor == -1)
		{
			// No color given: take the primary color of the toolbar theme
			int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
				primaryColor = ThemeUtils.getPrimaryColor(toolbarContext);
				accentColor = primaryColor;
			}
		}
		else
		{
			accentColor = primaryColor;
		}

		// Derive the icon color from the toolbar theme and the accent color
		iconColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
			iconColor = ThemeUtils.getContrastColor(toolbarContext, accentColor);
		}

		// Tint play indicator
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// Tint pause indicator
		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// Tint track title
		TextView textView = findViewById(R.id.track_title);
		if ( textView != null )
		{
			textView.setTextColor(accentColor);
		}
		// Tint time
		textView = findViewById(R.id.time_current);
		if ( textView != null )
		{
			textView.setTextColor(accentColor);
		}
		// Tint previous button
		imageView = findViewById(R.id.prev);
		if ( imageView != null )
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// Tint next button
		imageView = findViewById(R.id.next);
		if ( imageView != null )
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if ( imageView != null )
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if ( imageView != null )
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		// Tint time_total
		textView = findViewById(R.id.time_total);
		if ( textView != null )
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is
	 * playable, the item is not a live stream, and, for ringtones only, that the device has
	 * telephony. Then it hands the item, folder and type to SetRingtoneService; every failed check
	 * shows its own toast instead.
	 */
	private void setRingtone(int item, int type)
	{
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		{
			if ( playlist != null )
			{
				AudioItem audioItem = null;
				if ( playlist.isIndexPlayable(item) )
				{
					audioItem = playlist.getItem(item);
				}
				if ( audioItem != null )
				{
					if ( audioItem.source.isStream() )
					{
						Toast.makeText(Audio66753.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// A device without telephony cannot take a ringtone but can still take
						// notification and alarm sounds.
						boolean phoneEnabled = hasTelephony();
						if ( !phoneEnabled && type == RingtoneManager.TYPE_RINGTONE )
						{
							Toast.makeText(Audio66753.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(Audio66753.this, SetRingtoneService.class);
							intent.putExtra("com.prilezo.arabic.audio.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.prilezo.arabic.audio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.prilezo.arabic.audio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(Audio66753.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio66753.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio66753.this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Each run toggles the current time view between visible and invisible and flips blinkVisible;
	 * startBlinking and stopBlinking control the scheduling.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if ( timeCurrentView != null )
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Looks the view up only on first use; a missing view makes the call a no-op.
	 */
	private void setTimeTotal(String text)
	{
		if ( timeTotalView == null )
		{
			timeTotalView = findViewById(R.id.time_total);
		}
		if ( timeTotalView != null )
		{
			timeTotalView.setText(text);
		}
	}
	
	/**
	 * Marks the track current in the activity's list, checks the row through the adapter's list,
	 * gives the service this playlist and sends a play intent with the index. If the service is
	 * not bound it binds with the same intent so onServiceConnected refreshes the UI; with no
	 * service reference nothing is played.
	 */
	private void playTrack(int item)
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex(item);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if ( adapter != null && adapter.playlist != null )
		{
			audioItem = adapter.playlist.getItem(item);
		}
		if ( audioItem != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.prilezo.arabic.audio.extra.TRACK_INDEX", item);
			startService(intent);

			// Look up the title view again
			trackTitleView = null;
			if ( !serviceBound )
			{
				serviceStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	
	private void setTimeCurrent(String text)
	{
		if ( timeCurrentView == null )
		{
			timeCurrentView = findViewById(R.id.time_current);
		}
		if ( timeCurrentView != null )
		{
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Takes a RingtoneManager type, not a GROUP_ id. Any other value throws
	 * IllegalArgumentException, including GROUP_ALARM.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int typeString;
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeString = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeString = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeString = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(typeString);
	}
	
	/**
	 * statusText is updated even when the view cannot be found, so saved state and later
	 * comparisons still see the latest text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if ( trackTitleView == null )
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText(text);
		}
	}

	// Determines if the user can save a ringtone on this device
	private boolean hasTelephony()
	{
		// A missing TelephonyManager is counted as telephony, so only a reported phone type of
		// NONE blocks ringtones.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * False whenever the service or the playlist is missing; otherwise Playlist.isSamePlaylist
	 * decides whether both describe the same list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist())
			;
	}

	/**
	 * Collapsing the action view stops the refresh progress, and the pending flag is cleared
	 * whether or not the item exists.
	 */
	private void hideRefreshItem()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}
	
	/**
	 * Expanding the action view shows the progress. Without a menu item the request is kept in
	 * progressStarted, which onCreateOptionsMenu and onSaveInstanceState carry forward.
	 */
	private void showRefreshItem() 
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		}
		else
		{
			// Start it once the menu item exists
			progressStarted = true;
		}
	}

	/**
	 * Before VERSION_CODES.M there is no runtime check for writing system settings, so the method
	 * returns true there.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Negative positions are ignored; any other position plays that row and is logged as a play
	 * event.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if ( position >= 0 )
		{
			playTrack(position);
			Analytics.trackEvent("Audio", "Play", "Audio66753");
		}
	}
	
	/**
	 * Every item uses the row position as its id. The info item needs a real item, the ringtone
	 * item also needs telephony, and each sound item needs its enabled flag.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position)
	{
		if ( playlist != null && playlist.isIndexPlayable(position) )
		{
			AudioItem audioItem = playlist.getItem(position);
			if ( audioItem != null )
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			if ( ringtoneMenuEnabled && hasTelephony() )
			{
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationMenuEnabled )
			{
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( alarmMenuEnabled )
			{
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareMenuEnabled )
			{
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio66753_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Up navigation is offered only under a material theme.
		return themeChecker.hasTheme(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The only intent launched for result by this Activity is asking permission to WRITE_SETTINGS
		switch ( requestCode )
		{
			// The result code is not used; canWriteSettings checks the permission again, because
			// the settings screen reports no grant. The follow-up step may still ask for storage
			// permission.
			case ACTIVITY_REQUEST_WRITE_SETTINGS:
			{
				// If we got permission, ask the OS to set the requested sound
				if ( canWriteSettings() )
				{
					if ( permissionRequestCode != -1 && permissionTrackIndex != -1 )
					{
						setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			}
		}
		// super always gets the result too, including for this request code.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Dispatches control taps by view id; a null view or an unknown id does nothing.
	 */
	@Override
	public void onClick(View v)
	{
		if ( v != null )
		{
			int id = v.getId();
			// Resumes from the playlist's current index, or 0 without a playlist. Before the
			// service is bound the tap is ignored.
			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.prilezo.arabic.audio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.prilezo.arabic.audio.extra.PLAYER_TYPE", 0);
					startService(intent);

					Analytics.trackEvent("Audio", "Play", "Audio66753");
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if ( id == R.id.prev )
			{
				// When the service plays this list, the step is forwarded to it. Otherwise only
				// the list's selection moves and the rows are repainted, without starting
				// playback.
				if ( isPlayingThisPlaylist() )
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else
				{
					if ( playlist != null )
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio66753.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ( id == R.id.next )
			{
				if ( isPlayingThisPlaylist() )
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if ( playlist != null )
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio66753.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// Toggles between the two modes, reading the current one from preferences.
				Playlist.ShuffleMode mode = getShuffleMode();
				if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
					{
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Item id -1 marks an item that belongs to no track and goes to super. A case that breaks
	 * without acting still reaches the final return true, so the selection counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int position = item.getItemId();
		if ( position == -1 )
		{
			return super.onContextItemSelected(item);
		}
		switch ( item.getGroupId() )
		{
			case GROUP_RINGTONE:
			{
				// With write settings allowed, the request goes to the storage permission step;
				// otherwise the user is first sent to the write settings screen. Both steps store
				// the position for later.
				if ( ringtoneMenuEnabled )
				{
					if ( canWriteSettings() )
					{
						setSoundWithPermission(GROUP_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(GROUP_RINGTONE, position);
					}
					return true;
				}
				break;
			}
			case GROUP_NOTIFICATION:
			{
				if ( notificationMenuEnabled )
				{
					if ( canWriteSettings() )
					{
						setSoundWithPermission(GROUP_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
					}
					return true;
				}
				break;
			}
			case GROUP_ALARM:
			{
				if ( alarmMenuEnabled )
				{
					if ( canWriteSettings() )
					{
						setSoundWithPermission(GROUP_ALARM, position);
					}
					else
					{
						requestWriteSettingsPermission(GROUP_ALARM, position);
					}
					return true;
				}
				break;
			}
			case GROUP_SHARE:
			{
				// The share text comes from describeItem, and a share sheet opens only when an
				// item was found.
				if ( shareMenuEnabled )
				{
					Intent sendIntent = null;
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null )
						{
							String desc = describeItem(audioItem);
							if ( desc.length() == 0 )
							{
								desc = getString(R.string.listening_to, StringUtils.getAppName(this, appNameResId));
							}
							sendIntent = new Intent(android.content.Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
						}
						else
						{
							Toast.makeText(Audio66753.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio66753.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if ( sendIntent != null )
					{
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			}
			// Both play groups behave like a row tap.
			case GROUP_PLAY_TRACK_DETAIL:
			case GROUP_PLAY_TRACK_LIST:
			{
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio66753");
				return true;
			}
			// Stores the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual lookup.
			case GROUP_TRACK_INFO:
			{
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null )
					{
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; otherwise the case breaks without acting.
			case GROUP_PAUSE_TRACK:
			{
				if ( audioService != null && playlist != null )
				{
					// Only act if this track is the current one in the service's playlist
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
					{
						audioService.trackIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case GROUP_STOP_TRACK:
			{
				if ( audioService != null && playlist != null )
				{
					// Only act if this track is the current one in the service's playlist
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
					{
						audioService.trackIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			// For the current track the service seeks to 0 and the cached position is reset; for
			// another track only the cached position is reset, which needs the cache service. The
			// rows are repainted only when something changed.
			case GROUP_REWIND_TRACK:
			{
				if ( audioService != null && playlist != null )
				{
					boolean changed = false;
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
					{
						audioService.trackIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if ( audioCacheService != null )
						{
							audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
						}
						changed = true;
					}
					else if ( audioCacheService != null )
					{
						audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
						changed = true;
					}
					if ( changed )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Only downloadable items that are not streams qualify. The pending intent carries a
			// play intent with the track, playlist id, manager prefix, title and a reload intent,
			// and the cache service fires it when the download finishes.
			case GROUP_CACHE_DOWNLOAD_PLAY:
			{
				boolean okToDownload = false;
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null && audioItem.isDownloadable() )
					{
						if ( !audioItem.source.isStream() )
						{
							okToDownload = true;
						}
						if ( okToDownload )
						{
							int requestCode = IdGenerator.next();
	
							// Create the callback intent to play this file when it has been downloaded
							// The play intent carries the track index, playlist id, manager
							// prefix, title and a load intent, so the service can find this track
							// once the download ends.
							final Intent intent = new Intent("com.prilezo.arabic.audio.audio.action.PLAY", null, Audio66753.this, AudioService.class);
							intent.putExtra("com.prilezo.arabic.audio.extra.TRACK_INDEX", position);
							intent.putExtra("com.prilezo.arabic.audio.extra.PLAYER_TYPE", 0);
							if ( playlist != null )
							{
								intent.putExtra("com.prilezo.arabic.audio.extra.PLAYLIST_ID", playlist.playlistId);
							}
							intent.putExtra("com.prilezo.arabic.audio.extra.PLAYLIST_MANAGER_PREFIX", Audio66753_PlaylistManager.getActionPrefix());
							if ( audioItem.title != null && !audioItem.title.isEmpty() )
							{
								intent.putExtra("com.prilezo.arabic.audio.extra.TITLE", audioItem.title);
							}
							// Used if the service wants to reload the current playlist
							Intent load = Audio66753_PlaylistManager.createLoadIntent(this, "Audio66753_playlist.json");
							// Each pending intent gets its own request code from IdGenerator, so
							// the system does not match it to an existing pending intent with an
							// equal Intent.
							intent.putExtra("com.prilezo.arabic.audio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio66753.this, IdGenerator.next(), load, 0));
	
							PendingIntent pendingIntent = PendingIntent.getService(Audio66753.this, requestCode, intent, 0);
							if ( pendingIntent != null )
							{
								// The bound service is called directly; without it the same data
								// goes in a DOWNLOAD intent to AudioCacheService.
								if ( audioCacheService != null )
								{
									audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent download = new Intent("com.prilezo.arabic.audio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.prilezo.arabic.audio.extra.FROM_URI", audioItem.uri);
									download.putExtra("com.prilezo.arabic.audio.extra.AUTOPLAY", true);
									download.putExtra("com.prilezo.arabic.audio.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(download);
								}
								Analytics.trackEvent("Audio", "Play", "Audio66753");
								return true;
							}
							// A null pending intent only shows an error, but the selection still
							// counts as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}
			// Same checks as download and play, but no play intent is attached and autoplay is
			// false.
			case GROUP_CACHE_DOWNLOAD:
			{
				boolean okToDownload = false;
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null && audioItem.isDownloadable() )
					{
						if ( !audioItem.source.isStream() )
						{
							okToDownload = true;
						}
						if ( okToDownload )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.requestDownload(audioItem.uri);
							}
							else
							{
								Intent download = new Intent("com.prilezo.arabic.audio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.prilezo.arabic.audio.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.prilezo.arabic.audio.extra.AUTOPLAY", false);
								startService(download);
							}
							return true;
						}
					}
				}
				break;
			}
			case GROUP_CACHE_DELETE_FILE:
			{
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null )
					{
						// Delete through the bound cache service if there is one
						if ( audioCacheService != null )
						{
							audioCacheService.deleteFile(audioItem.uri);
						}
						// Otherwise ask the cache service to do it
						else
						{
							Intent delete = new Intent("com.prilezo.arabic.audio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.prilezo.arabic.audio.extra.FROM_URI", audioItem.uri);
							startService(delete);
						}
						return true;
					}
				}
				break;
			}
			// Needs the bound cache service, because the status lookup reads its current cache;
			// only queued or running downloads lead to a CANCEL intent.
			case GROUP_CACHE_CANCEL:
			{
				if ( playlist != null && audioCacheService != null )
				{
					AudioItem audioItem = playlist.getItem(position);
					if ( audioItem != null )
					{
						String uri = audioItem.uri;
						if ( audioCacheService.currentCache != null && uri != null && uri.length() > 0 )
						{
							// Only queued or running downloads can be cancelled
							CacheItem.CacheStatus status = audioCacheService.currentCache.getStatus(uri);
							if ( status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING )
							{
								Intent intent = new Intent("com.prilezo.arabic.audio.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.prilezo.arabic.audio.extra.FROM_URI", uri);
								intent.putExtra("com.prilezo.arabic.audio.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.prilezo.arabic.audio.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
								audioCacheService.startService(intent);
								return true;
							}
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
		
	}
	
	/**
	 * Order matters here: the control views must be inflated before listeners are attached, and
	 * the saved state is restored before the playlist decision, which reads showingTrackInfo and
	 * restoringTrackInfo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio66753_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if ( stub != null )
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			if ( stub.inflate() == null )
			{
				stub.setVisibility(View.GONE);
			}
		}
		if ( playButton == null )
		{
			playButton = findViewById(R.id.play);
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener(this);
		}

		if ( pauseButton == null )
		{
			pauseButton = findViewById(R.id.pause);
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton imageButton = findViewById(R.id.prev);
		if ( imageButton != null )
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if ( imageButton != null )
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_shuffle);
		if ( imageButton != null )
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_repeat);
		if ( imageButton != null )
		{
			imageButton.setOnClickListener(this);
		}
		
		// The layout must contain this RecyclerView, because it is used without a null check here
		// and elsewhere.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name's resource is resolved once. It supplies the fallback name in share texts.
		if ( appNameResId == -1 )
		{
			appNameResId = StringUtils.getAppNameResId(this);
		}

		boolean restoringTrackInfo = false;
		if ( savedInstanceState != null )
		{
			// Only the track info fields, status text and refresh flags are restored here; the
			// playlist itself is rebuilt or reloaded below.
			this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			// The info dialog was open or its lookup in flight. Only maxAge below reads this.
			restoringTrackInfo = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			this.trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if ( this.trackInfoItem != null )
			{
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(STATE_TITLE_INFO);
			this.trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM_INFO);
			this.trackInfoArtist = savedInstanceState.getString(STATE_ARTIST_INFO);
			this.trackInfoYear = savedInstanceState.getString(STATE_YEAR_INFO);
			this.trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST_INFO);
			this.trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION_INFO);
			this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
			this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if ( statusText != null )
			{
				setTrackTitle(statusText);
			}
			// A restored progressStarted makes onCreateOptionsMenu start the refresh progress
			// again.
			this.progressStarted = savedInstanceState.getBoolean(STATE_PROGRESS_ACTION);
			this.refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if ( intent != null )
		{
			// A non-negative value names the track to play once the service is ready; -1 means no
			// autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// When the manager is idle, a saved playlist is loaded through it, and otherwise a static
		// list is built here. When the manager is already busy, the activity waits for its
		// broadcast and only shows progress if it is expanding.
		if ( !Audio66753_PlaylistManager.isLoading(this) )
		{
			// If we have a saved playlist, see if it's expandable
			boolean hasSaved = Playlist.hasSavedPlaylist(this);
			playlistExpandable = hasSaved;
			if ( hasSaved )
			{
				refreshNeeded = true;

				// Any age is accepted while restoring the track info
				long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;

				// Load the saved playlist
				Intent intentToLoad = new Intent("com.prilezo.arabic.audio.Audio66753.PlaylistManager.action.LOAD", null, this, Audio66753_PlaylistManager.class);
				intentToLoad.putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.FILENAME", "Audio66753_playlist.json");
				// Example: a plain launch sends 86,400,000 ms, which is DateUtils.DAY_IN_MILLIS; a
				// recreation with the dialog open or its lookup pending sends 0.
				intentToLoad.putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intentToLoad);
			}
			else
			{
				// Tracks come from four resource arrays handed together to setTracks; shuffle and
				// repeat come from preferences, so the new list matches the indicators.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio66753/playlist_483023_492409_66753";
				String[] uris;
				String[] titles;
				String[] descriptions;
				String[] types;
				builder.mode = Playlist.PlaylistBuilder.Mode.STATIC;
				Resources resources = getResources();
				uris = resources.getStringArray(R.array.Audio66753_track_files);
				titles = resources.getStringArray(R.array.Audio66753_track_titles);
				descriptions = resources.getStringArray(R.array.Audio66753_track_descriptions);
				types = resources.getStringArray(R.array.Audio66753_track_types);
				builder.setTracks(uris, titles, descriptions, types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = this.getClass().getName();
				playlist = builder.build();
				// audioService is still null in onCreate, so any autoplay waits for
				// onServiceConnected.
				refreshAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes these flags; a recreation keeps the values restored
			// above.
			if ( savedInstanceState == null )
			{
				refreshNeeded = Playlist.hasSavedPlaylist(this);
				playlistExpandable = refreshNeeded;
			}
			if ( Audio66753_PlaylistManager.isExpanding(this) )
			{
				// If there's a visible Refresh item, start it rotating
				showRefreshItem();
			}
		}

		// Make the volume controls change the music stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AppUtils.init();

		// The default display's rotation is stored once at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null )
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the colors from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch ( id )
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next showDialog builds it again and onPrepareDialog starts a new lookup.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if ( infoAsyncTask != null )
						{
							infoAsyncTask.cancel(true);
							infoAsyncTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both ways of closing clear the flag, so a later recreation does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		MenuItem shareItem;
		// With showShareAction set, the share item is forced into the toolbar with its icon;
		// otherwise it is removed.
		if ( showShareAction )
		{
			shareItem = menu.findItem(R.id.share);
			if ( shareItem != null )
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item stays only while refreshNeeded is true, and a progress request made
		// before the menu existed starts now.
		if ( refreshNeeded )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Start the progress that was requested before the menu existed
			if ( progressStarted )
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AppUtils.init();
	}

	/**
	 * Cancels any lookup, as stopTrackInfoFetcher does, and drops the service reference before the
	 * base class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if ( infoAsyncTask != null )
		{
			infoAsyncTask.cancel(true);
			infoAsyncTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch ( item.getItemId() )
		{
			// This item always answers with the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(Audio66753.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.share:
			{
				// With a loaded service, the text comes from its current title, ignoring the
				// no_track placeholder, plus the uri for streamable items. Otherwise it comes from
				// the playlist's current item, and the app name is the last fallback.
				String desc = "";
				if ( audioService != null && audioService.isLoaded() )
				{
					String title = audioService.getCurrentTitle();
					if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) )
					{
						desc = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null )
					{
						if ( audioItem.isStreamable() )
						{
							if ( desc.length() > 0 )
							{
								desc += " ";
							}
							desc += audioItem.uri;
						}
					}
				}
				else
				{
					if ( playlist != null && playlist.getCurrentIndex() != -1 )
					{
						AudioItem audioItem = playlist.getCurrentItem();
						desc = describeItem(audioItem);
					}
				}
				if ( desc.length() == 0 )
				{
					desc = getString(R.string.listening_to, StringUtils.getAppName(this, appNameResId));
				}
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(sendIntent);
				break;

			}
			// The shuffle menu items set handled to false, so super also sees them after the mode
			// is applied.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			// Repeat items act only with a playlist; without one they are passed to super.
			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			// The list position is saved first so refreshAdapter can scroll back to it after the
			// expanded list arrives.
			case R.id.refresh:
			{
				savePlaybackState();

				refreshPlaylist();
				Analytics.trackEvent("Audio", "Refresh", "Audio66753");
				Analytics.trackDetail("Audio", "Refresh", null);

				break;
			}
			case R.id.stop:
			{
				if ( audioService != null )
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			default:
				handled = false;
				break;
		}
		if ( !handled )
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Saving in onPause keeps the list position and track even if the process ends before onStop.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each optional section, made of a heading, a line and a text, is shown only when its
		// field is non-empty; the title falls back to track_has_no_title.
		if ( id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null )
		{
			TextView textView = trackInfoView.findViewById(R.id.title_text);
			if ( textView != null )
			{
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View divider = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
			{
				if ( divider != null )
				{
					divider.setVisibility(View.VISIBLE);
				}
				if ( line != null )
				{
					line.setVisibility(View.VISIBLE);
				}
				if ( textView != null )
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if ( divider != null )
				{
					divider.setVisibility(View.GONE);
				}
				if ( line != null )
				{
					line.setVisibility(View.GONE);
				}
				if ( textView != null )
				{
					textView.setVisibility(View.GONE);
				}
			}
			
			divider = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
			{
				if ( divider != null )
				{
					divider.setVisibility(View.VISIBLE);
				}
				if ( line != null )
				{
					line.setVisibility(View.VISIBLE);
				}
				if ( textView != null )
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if ( divider != null )
				{
					divider.setVisibility(View.GONE);
				}
				if ( line != null )
				{
					line.setVisibility(View.GONE);
				}
				if ( textView != null )
				{
					textView.setVisibility(View.GONE);
				}
			}
			
			divider = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if ( trackInfoYear != null && trackInfoYear.length() > 0 )
			{
				if ( divider != null )
				{
					divider.setVisibility(View.VISIBLE);
				}
				if ( line != null )
				{
					line.setVisibility(View.VISIBLE);
				}
				if ( textView != null )
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if ( divider != null )
				{
					divider.setVisibility(View.GONE);
				}
				if ( line != null )
				{
					line.setVisibility(View.GONE);
				}
				if ( textView != null )
				{
					textView.setVisibility(View.GONE);
				}
			}
			
			divider = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
			{
				if ( divider != null )
				{
					divider.setVisibility(View.VISIBLE);
				}
				if ( line != null )
				{
					line.setVisibility(View.VISIBLE);
				}
				if ( textView != null )
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if ( divider != null )
				{
					divider.setVisibility(View.GONE);
				}
				if ( line != null )
				{
					line.setVisibility(View.GONE);
				}
				if ( textView != null )
				{
					textView.setVisibility(View.GONE);
				}
			}
			
			divider = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
			{
				if ( divider != null )
				{
					divider.setVisibility(View.VISIBLE);
				}
				if ( line != null )
				{
					line.setVisibility(View.VISIBLE);
				}
				if ( textView != null )
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Restore the scroll position once the view has been laid out
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if ( scrollView != null )
					{
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if ( divider != null )
				{
					divider.setVisibility(View.GONE);
				}
				if ( line != null )
				{
					line.setVisibility(View.GONE);
				}
				if ( textView != null )
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if ( id == DIALOG_GETTING_TRACK_INFO )
		{
			// A stream gets a stream status lookup, or none when its uri equals lastBadHtml. An
			// asset is read through its file descriptor, and any other item is looked up remotely
			// by uri.
			final AudioItem audioItem = trackInfoItem;
			if ( audioItem != null )
			{
				if ( audioItem.source.isStream() )
				{
					if ( isNewHtml(audioItem.uri) )
					{
						trackInfoItem = audioItem;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener()
						{
							@Override
							public final void onStatusReady(StreamStatus status)
							{
								showTrackInfo(audioItem, status);
							}
						});
						infoAsyncTask = streamTask;
						// The task is stored before it runs so every cancel path can stop it.
						streamTask.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, StreamStatus.none());
					}
					return;
				}

				trackInfoItem = audioItem;
				TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
				{
					@Override
					public final void onTrackInfo(final String title, final String album, final String artist, final String year)
					{
						// The task state is cleared at once, and the dialog work is posted to the
						// handler, because this callback may not run on the UI thread.
						infoAsyncTask = null;
						trackInfoItem = null;
						if ( handler != null )
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									// A title found in the metadata wins over the item title; the
									// stream status section stays empty for these items.
									trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if ( audioItem.isAsset() )
				{
					AssetInfoTask task = new AssetInfoTask(infoListener);
					infoAsyncTask = task;
					try
					{
						String file = audioItem.uri;
						// Example: playlist folder audio and uri a.mp3 open the asset audio/a.mp3;
						// an empty or null folder opens the uri as is.
						String folder = playlist.folder;
						if ( folder != null && !"".equals(folder) )
						{
							file = folder + "/" + file;
						}
						AssetFileDescriptor afd = getAssets().openFd(file);
						task.execute(new AssetFileDescriptor[] { afd });
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the lookup state is cleared and only the
						// progress dialog is closed; no info dialog appears.
						e.printStackTrace();
						infoAsyncTask = null;
						trackInfoItem = null;

						if ( handler != null )
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
					}
				}
				else
				{
					RemoteInfoTask task = new RemoteInfoTask(infoListener);
					infoAsyncTask = task;
					task.execute(new String[] { audioItem.uri });
				}
			}
			else
			{
				// With no item to look up, for example after the item was cleared, the progress
				// dialog is closed and the case is logged.
				if ( handler != null )
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				Analytics.trackDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleItem != null )
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if ( subMenu != null )
			{
				// Checks the submenu item matching the stored shuffle mode, so the menu always
				// reflects the preferences.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(id);
				if ( subItem != null )
				{
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if ( repeatItem != null )
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if ( subMenu != null )
			{
				// The repeat submenu item is chosen from the stored mode in the same way, and OFF
				// is the starting choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatActionId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
					{
						repeatActionId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						repeatActionId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatActionId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem subItem = subMenu.findItem(repeatActionId);
				if ( subItem != null )
				{
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Note: It's impossible to get WRITE_SETTINGS from here. Use onActivityResult and verify using canWriteSettings().
		switch ( requestCode )
		{
			case GROUP_RINGTONE:
			{
				// The track comes from the stored permissionTrackIndex, because the callback
				// receives only the request code.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case GROUP_NOTIFICATION:
			{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case GROUP_ALARM:
			{
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, including codes passed to super and
		// denials.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ( playlistExpandable )
		{
			AppUtils.refresh();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag marks that a configuration change is under way; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// super runs first, so the base class saves its own state before these entries are added.
		super.onSaveInstanceState(outState);

		if ( trackInfoItem != null )
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog, so the recreated dialog returns to where
		// the user was.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TITLE_INFO, trackInfoTitle);
		outState.putString(STATE_ALBUM_INFO, trackInfoAlbum);
		outState.putString(STATE_ARTIST_INFO, trackInfoArtist);
		outState.putString(STATE_YEAR_INFO, trackInfoYear);
		outState.putString(STATE_SHOUTCAST_INFO, trackInfoShoutcast);
		outState.putString(STATE_DESCRIPTION_INFO, trackInfoDescription);

		outState.putBoolean(STATE_PROGRESS_ACTION, progressStarted);
		outState.putBoolean(STATE_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
	}
	
	/**
	 * Binds the playback service once per start, binds the cache service unless it is already
	 * bound, and registers the three receivers. refreshPlaybackUi usually runs before the
	 * connection arrives and shows the idle state until onServiceConnected refreshes it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ( !serviceBound && !serviceStarted )
		{
			serviceStarted = true;
			Intent intent = new Intent("com.prilezo.arabic.audio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.prilezo.arabic.audio.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed, so the binding works even when
			// nothing else started it.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if ( !cacheBound )
		{
			bindService(new Intent("com.prilezo.arabic.audio.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if ( audioServiceReceiver == null )
		{
			// LocalBroadcastManager delivers only broadcasts sent within this process, and the
			// service sends these actions there.
			IntentFilter audioServiceFilter = new IntentFilter("com.prilezo.arabic.audio.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.prilezo.arabic.audio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.prilezo.arabic.audio.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.prilezo.arabic.audio.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.prilezo.arabic.audio.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.prilezo.arabic.audio.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.prilezo.arabic.audio.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.prilezo.arabic.audio.Audio66753.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.prilezo.arabic.audio.Audio66753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.prilezo.arabic.audio.Audio66753.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.prilezo.arabic.audio.Audio66753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.prilezo.arabic.audio.Audio66753.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		refreshPlaybackUi();
	}

	/**
	 * The steps mirror onStart: save the playlist, cancel the sync, unbind both services,
	 * unregister each receiver, and drop cached views so they are looked up again on the next
	 * start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if it's expandable, unless the PlaylistManager is already saving it
		if ( playlistExpandable && !Audio66753_PlaylistManager.isSaving(this) )
		{
			savePlaylist();
		}
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if ( serviceBound )
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if ( cacheBound )
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * Colors the music controls with the toolbar swatch and retints the controls.
	 *
	 * @param color the swatch color, or -1 if there is none
	 * @param iconColor the color used to tint the controls
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int iconColor)
	{
		// A swatch of -1 keeps the current background, but the controls are still retinted with
		// the given icon color.
		if (color != -1)
		{
			swatchColor = color;

			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if ( musicControlsLayout != null )
			{
				musicControlsLayout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarTheme(iconColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Attaches the playlist to the list, restores the list position and starts a pending track
	 */
	private void refreshAdapter()
	{
		if ( recyclerView == null )
		{
			return;
		}
		// The adapter is created once with the activity as its listeners and later reused through
		// setPlaylist.
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = Audio66753.this.getPreferences(MODE_PRIVATE);
		if ( prefs != null )
		{
			// Scrolls to the row saved by savePlaybackState, or to 0 when none was saved.
			int item = prefs.getInt(PREF_LIST_INDEX, 0);
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition(item);
			}
		}

		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				Playlist currentList = audioService.getPlaylist();

				boolean playingThisList = playlist.isSamePlaylist(currentList);
				// Example: a service paused on this same list stays paused; one that is active, or
				// paused on another list, starts the requested track. The request is cleared
				// either way.
				if ( audioService.isActive() || (audioService.isPaused() && !playingThisList) )
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if ( autoPlayPending )
			{
				Playlist currentList = audioService.getPlaylist();

				boolean playingThisList = playlist.isSamePlaylist(currentList);
				if ( audioService.isActive() || (audioService.isPaused() && !playingThisList) )
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Instructs the PlaylistManager to expand this playlist and starts the refresh progress.
	 */
	private void refreshPlaylist()
	{
		// Tell the PlaylistManager to refresh the playlist
		Intent intentToExpand = new Intent("com.prilezo.arabic.audio.Audio66753.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio66753_PlaylistManager.class);
		// The built playlist has no tracks; the manager fills it from the resource ids in the
		// intent and saves it when done.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio66753/playlist_483023_492409_66753";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = this.getClass().getName();
		Audio66753_PlaylistManager.setCurrentPlaylist(builder.build());
		intentToExpand.putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66753_track_files);
		intentToExpand.putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66753_track_titles);
		intentToExpand.putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66753_track_descriptions);
		intentToExpand.putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66753_track_types);
		intentToExpand.putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.FILENAME", "Audio66753_playlist.json");
		intentToExpand.putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intentToExpand);

		showRefreshItem();
	}

	/**
	 * A named shared file rather than getPreferences, so these modes are not tied to this
	 * activity's private preferences file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.prilezo.arabic.audio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF and is parsed with valueOf. The playlist, then the service,
	 * then OFF are used only when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			String text = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(text);
		}
		if ( repeatMode == null )
		{
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			String text = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(text);
		}
		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list position and the playlist's player state and current track.
	 */
	private void savePlaybackState()
	{
		// Save the list index
		if ( layoutManager != null )
		{
			// Example: with row 7 the first fully visible row, 7 is stored; an empty or unmeasured
			// list gives NO_POSITION, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if ( playlist != null )
					{
						// The player state and the current track are stored next to the list index
						// in the same commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The seek bar is looked up again on every call. It is enabled only while the service plays
	 * this playlist; otherwise every control is reset to the idle state, blinking stops and the
	 * rows are repainted.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if ( seekBar != null )
		{
			if ( audioService != null && isPlayingThisPlaylist() )
			{
				seekBar.setEnabled(true);
				if ( audioService.isLoaded() )
				{
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown text only when no title view is cached
					// yet or the text is missing or no_track, so a newer status message is kept.
					if ( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
					{
						setTrackTitle(audioService.getCurrentTitle());
					}
					int position = audioService.getPosition();
					String time;
					if ( position != -1 )
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setTimeCurrent(time);

					int total = audioService.getDuration();
					setTimeTotal((total != -1) ? TimeFormatter.format(total) : "0:00");
					if ( audioService.isPlaying() )
					{
						// The first poll runs one second later, and progressRunnable keeps polling
						// while playback continues.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// A drag seeks only when this playlist is playing, but the time label
						// always follows the thumb.
						if ( fromUser && audioService != null )
						{
							if ( isPlayingThisPlaylist() )
							{
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent
	 * starts it.
	 */
	private void savePlaylist()
	{
		Intent intentToSave = new Intent("com.prilezo.arabic.audio.Audio66753.PlaylistManager.action.SAVE", null, this, Audio66753_PlaylistManager.class);
		intentToSave.putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.FILENAME", "Audio66753_playlist.json");
		Audio66753_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intentToSave);
	}

	private void resetProgress()
	{
		if ( seekBar == null )
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if ( seekBar != null )
		{
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * The running flag prevents a second post. The first toggle comes after blinkTimer.interval.
	 */
	private void startBlinking()
	{
		if ( blinkTimer != null )
		{
			if ( !blinkTimer.running )
			{
				blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * Nothing happens if the time view was never found, so the running flag can stay set in that
	 * case.
	 */
	private void stopBlinking()
	{
		if ( blinkTimer != null && timeCurrentView != null )
		{
			blinkTimer.handler.removeCallbacks(blinkTimer.task);
			blinkTimer.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False for a missing service or an empty name; otherwise the result depends on the file at
	 * the cache service's path for that name.
	 */
	private boolean cachedFileExists(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getCachedFilePath(filename)).exists();
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's current track selected.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		// If the service has no playlist, the new one is handed over directly. Otherwise the two
		// lists count as the same when they are one object or all ten compared fields are equal. A
		// differing service list that is not the same playlist as the new one ends the method
		// without handing anything over.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.init();
				Playlist current = playlist;
				boolean same = true;
				if ( current != servicePlaylist )
				{
					if ( current != null )
					{
						if ( !ObjectUtils.equals(servicePlaylist.source, current.source)
							|| !ObjectUtils.equals(servicePlaylist.playlistId, current.playlistId)
							|| !ObjectUtils.equals(servicePlaylist.ownerName, current.ownerName)
							|| !ObjectUtils.equals(servicePlaylist.folder, current.folder)
							|| !ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode)
							|| !ObjectUtils.equals(servicePlaylist.title, current.title)
							|| !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode)
							|| !ObjectUtils.equals(servicePlaylist.description, current.description)
							|| !ObjectUtils.equals(servicePlaylist.tracks, current.tracks)
							|| !ObjectUtils.equals(servicePlaylist.shuffleOrder, current.shuffleOrder) )
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}
				if ( !same )
				{
					if ( !servicePlaylist.isSamePlaylist(newPlaylist) )
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept if it still points at the service's current
					// item; otherwise that item is searched in the new list first with equals,
					// then by case-insensitive uri.
					if ( index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
					{
						// Find the service's current item in the new playlist, first by identity, then by URI
						index = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null && newPlaylist.tracks != null )
						{
							int size = newPlaylist.tracks.size();
							for ( int i = 0; i < size; i++ )
							{
								if ( currentItem.equals(newPlaylist.tracks.get(i)) )
								{
									index = i;
									break;
								}
							}
							if ( index == -1 && currentItem.uri != null )
							{
								for ( int i = 0; i < size; i++ )
								{
									if ( currentItem.uri.equalsIgnoreCase(newPlaylist.tracks.get(i).uri) )
									{
										index = i;
										break;
									}
								}
							}
						}
					}
					// An index that is not playable, including -1 when no match was found, leaves
					// the new list's selection unchanged.
					if ( newPlaylist.isIndexPlayable(index) )
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the new list reports the same state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}
	
	/** Used to receive current play status from the AudioService */
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		/**
		 * Broadcasts are ignored unless the service plays this activity's playlist, so another
		 * list's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( !isPlayingThisPlaylist() )
			{
				return;
			}
			if ( "com.prilezo.arabic.audio.broadcast.STATE_CHANGED".equals(action) )
			{
				String stateName = intent.getStringExtra("com.prilezo.arabic.audio.extra.STATE");
				// The extra carries the name of an AudioService.PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch ( state )
				{
					case Preparing:
					{
						// Preparing shows the pause button ahead of time and resets the progress
						// for the new track.
						if ( audioService != null )
						{
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if ( seekBar != null )
						{
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					}
					case Stopped:
					{
						// The title is cleared to empty, not to no_track, and is left alone when
						// it already shows no_track.
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						// refreshPlaybackUi reloads the duration and restarts the once-a-second
						// polling.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						// Paused shows Play and blinks the current time until playback resumes or
						// stops.
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}
				// Update the adapter to repaint rows with new Icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.prilezo.arabic.audio.broadcast.POSITION_CHANGED".equals(action) )
			{
				if ( seekBar != null )
				{
					int pos = intent.getIntExtra("com.prilezo.arabic.audio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeCurrent(TimeFormatter.format(pos));
				}
			}
			else if ( "com.prilezo.arabic.audio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				// An empty text becomes no_track; while the service is stopped, a non-empty text
				// is blanked unless the title already shows no_track.
				String text = intent.getStringExtra("com.prilezo.arabic.audio.extra.NOW_PLAYING_TEXT");
				if ( text == null || text.length() == 0 )
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// Keep the title empty while the service is stopped
					if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) )
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ( "com.prilezo.arabic.audio.broadcast.TRACK_CHANGED".equals(action) )
			{
				// No implementation
			}
			else if ( "com.prilezo.arabic.audio.broadcast.ERROR".equals(action) )
			{
				// Error messages replace the title text; a missing message changes nothing.
				String text = intent.getStringExtra("com.prilezo.arabic.audio.extra.ERROR_MESSAGE");
				if ( text != null )
				{
					setTrackTitle(text);
				}
			}
		}
	}

	/** Receives the results of the SetRingtoneService */
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both ringtone results are received, and neither changes the screen.
			if ( "com.prilezo.arabic.audio.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if ( "com.prilezo.arabic.audio.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

	/** Receives broadcasts from the AudioCacheService */
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/** Syncs the cache states of the playlist's tracks with the cache service and the audio service */
	final class CacheSyncTask
	extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Set before execute; the task reads the playlist and both services through this reference
		 * while running in the background.
		 */
		Audio66753 activity;

		/**
		 * Reconciles each track's cache record with storage and with the service, and returns
		 * whether any record changed. With a bound playback service it also requests queued
		 * downloads when online and marks the current track's status; without one it only checks
		 * stored files.
		 */
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean changed = false;
			if ( activity.playlist != null && activity.audioCacheService != null )
			{
				String extStorageState = Environment.getExternalStorageState();
				// Storage counts as readable when mounted read-write or read-only; otherwise every
				// stored file is treated as missing.
				boolean canWriteToStorage = Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
				boolean isConnected = ConnectivityChecker.isConnected();
				if ( activity.audioService != null )
				{
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// If the audio service is playing from this playlist, get its current AudioItem so we can compare it to our own items
					AudioItem activeItem = null;
					if ( playingThisList )
					{
						activeItem = activity.audioService.getCurrentItem();
					}
					else
					{
						activeItem = AudioItem.placeholder();
					}
					// Loop through the main audio list and sync with the cache service
					int trackCount = activity.playlist.size();
					for ( int index = 0; index < trackCount && !isCancelled(); index++ )
					{
						AudioItem item = activity.playlist.getItem(index);
						if ( item != null )
						{
							String uri = item.uri;
							boolean trackIsCurrent = false;
							if ( activeItem != null && item.uri != null && activeItem.uri != null )
							{
								// Uris are normalized and compared without case, so two spellings
								// of one uri match.
								String nrmCheckingUri = AudioItem.normalizeUri(item.uri);
								String nrmActiveUri = AudioItem.normalizeUri(activeItem.uri);
								trackIsCurrent = nrmCheckingUri.equalsIgnoreCase(nrmActiveUri);
							}
							// If the cache knows about this item, update its status
							if ( activity.audioCacheService.isTracked(uri) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved item whose file is gone is marked as not downloaded; a
								// DOWNLOADED status is confirmed when the file exists and reset to
								// NONE when it does not.
								if ( cacheItem.saved )
								{
									// Verify that the file still exists
									boolean fileExists = canWriteToStorage && activity.cachedFileExists(cacheItem.filename);
									if ( !fileExists )
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if ( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED )
								{
									// Verify that the file still exists
									boolean fileExists = canWriteToStorage && activity.cachedFileExists(cacheItem.filename);
									if ( fileExists )
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// A queued download is requested again only when online and only
								// for downloadable items that are not streams.
								if ( isConnected && status == CacheItem.CacheStatus.QUEUED )
								{
									if ( item.isDownloadable() && !item.source.isStream() )
									{
										activity.audioCacheService.requestDownload(item.uri);
									}
								}
								else if ( status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING )
								{
									// A track left in PLAYING or STREAMING after playback moved on
									// is reset to STOPPED.
									if ( !playingThisList || !trackIsCurrent )
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// If the audio service is playing this track, set its current status
							if ( playingThisList )
							{
								// The current track gets STREAMING, PLAYING or PAUSED from the
								// service; in any other state the loop moves to the next track
								// without changing it.
								if ( trackIsCurrent )
								{
									CacheItem.CacheStatus status;
									if ( activity.audioService.isPlaying() )
									{
										if ( activity.audioService.isStreaming() )
										{
											status = CacheItem.CacheStatus.STREAMING;
										}
										else
										{
											status = CacheItem.CacheStatus.PLAYING;
										}
									}
									else if ( activity.audioService.isPaused() )
									{
										status = CacheItem.CacheStatus.PAUSED;
									}
									else
									{
										continue;
									}
									activity.audioCacheService.setItemStatus(uri, status);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// The audio service is not running, so just compare this playlist to our cache database.
					int trackCount = activity.playlist.size();
					for ( int index = 0; index < trackCount && !isCancelled(); index++ )
					{
						AudioItem item = activity.playlist.getItem(index);
						if ( item != null )
						{
							String uri = item.uri;
							if ( activity.audioCacheService.isTracked(uri) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if ( cacheItem.saved )
								{
									// Verify that the file still exists
									boolean fileExists = canWriteToStorage && activity.cachedFileExists(cacheItem.filename);
									if ( !fileExists )
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if ( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED )
								{
									// Verify that the file still exists
									boolean fileExists = canWriteToStorage && activity.cachedFileExists(cacheItem.filename);
									if ( fileExists )
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// The result is boxed as a Boolean because onPostExecute receives it as an Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object returnValue)
		{
			Boolean changed = (Boolean)returnValue;
			// Rows are repainted only when the task was not cancelled and at least one record
			// changed.
			if ( !isCancelled() && changed && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results: swaps in loaded or expanded lists, retries a failed
	 * load by expanding, and stops the refresh progress.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "com.prilezo.arabic.audio.Audio66753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Computed before the playlist is replaced, so it compares the service with the
				// old list; a service without a playlist also counts.
				boolean playingThisList = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio66753_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist == null )
				{
					return;
				}

				// The loaded list takes the stored shuffle and repeat modes before it is merged
				// into the service and shown.
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				mergePlaylist(playlist);

				refreshAdapter();
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());

				// After loading, resave the playlist
				savePlaylist();

				if ( playingThisList )
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
				}

				refreshPlaybackUi();

				// If paused, make sure the indicator is blinking.
				if ( audioService != null )
				{
					if ( isPlayingThisPlaylist() )
					{
						if ( audioService.getState() == AudioService.PlaybackState.Paused )
						{
							startBlinking();
						}
					}
				}
			}
			else if ( "com.prilezo.arabic.audio.Audio66753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// No saved playlist could be loaded, so ask the PlaylistManager to build it
				refreshPlaylist();
			}
			else if ( "com.prilezo.arabic.audio.Audio66753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				// Same handling as a load, but without a resave, because refreshPlaylist asks the
				// manager to save after expanding.
				boolean playingThisList = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) );

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio66753_PlaylistManager.getCurrentPlaylist();
				if ( expandedPlaylist != null )
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if ( playingThisList )
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// The progress stops even when the manager returned no list.
				hideRefreshItem();
			}
			else if ( "com.prilezo.arabic.audio.Audio66753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if ( "com.prilezo.arabic.audio.Audio66753.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String statusName = intent.getStringExtra("com.prilezo.arabic.audio.PlaylistManager.extra.STATUS");
				if ( statusName != null )
				{
					// The extra carries a PlaylistStatus constant name; only ERROR_EXPANDING
					// changes the screen, by stopping the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch ( status )
					{
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
}
