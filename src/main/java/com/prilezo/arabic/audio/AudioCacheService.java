/*
 * Keeps an in-memory map of downloaded audio items (AudioCacheMap) for one named cache file and
 * runs helper services around it. FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads that belong
 * to a cache file other than the current one. Requests arrive as onStartCommand actions or as
 * direct calls through the ServiceBinder. Each helper answers by local broadcast; the matching
 * inner receiver updates item status, the pending-download set and the active-download count, and
 * the service re-broadcasts AudioCache.broadcast.* events. A static registry keyed by cache
 * filename lets the saver and loader, which are handed only a filename, reach the same map
 * objects. Changes count as unsaved while lastUpdateTime is later than lastSaveTime, and they are
 * saved when the last active download finishes and again in onDestroy.
 */
package com.prilezo.arabic.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi query and setter goes to whichever map currentCache holds at the time of the
 * call, and falls back to an empty result or a no-op when there is none.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Name of the private SharedPreferences file that holds only the not-found flags written by
	 * markNotFound.
	 */
	private final static String PREFS_FILE = "AudioCacheService";
	/**
	 * Each flag key is this prefix plus the cache filename; for a filename "a.cache" the key is
	 * "notfound_a.cache".
	 */
	private final static String NOT_FOUND_PREFIX = "notfound_";
	
	/**
	 * Built on first use and then reused, so the PROGRESS handler updates the same notification
	 * that downloadFile put in the foreground.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file that currentCache stands for. Download replies compare their
	 * AUDIO_CACHE_FILENAME extra against it to decide which map they belong to.
	 */
	String currentFilename = "";
	/**
	 * File the saver is writing, or "" when no save runs. startSaving drops a second request for
	 * the same name, and the saver receiver ignores replies for any other name.
	 */
	private String savingFilename;
	/**
	 * File the loader is reading, or "" when idle. startLoading refuses a repeat request for it,
	 * and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies only act when their filename
	 * matches it.
	 */
	private String loadingFilename;
	/**
	 * When non-empty, the saver receiver loads this file as soon as the running save ends with any
	 * outcome. startLoading and an adopted LOADED reply clear it.
	 */
	private String queuedLoadFilename = "";
	/**
	 * Number of downloads holding the foreground notification. Every decrement clamps it at zero,
	 * and reaching zero saves and calls stopForeground.
	 */
	private int activeDownloads;
	/**
	 * URIs whose downloader has been started or reported as running and has not yet sent a final
	 * reply. The field goes back to null whenever its last entry is removed.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Set by every status change through statusBroadcaster and by an adopted load; compared with
	 * lastSaveTime to detect unsaved changes.
	 */
	private long lastUpdateTime;
	/**
	 * Set only when the saver confirms SAVED for savingFilename, so a cancelled or failed save
	 * leaves the changes counted as unsaved.
	 */
	private long lastSaveTime;
	AudioCacheMap currentCache;
	/**
	 * Static, so it outlives any one service instance; created lazily by registerCache. Its
	 * concurrent map type tolerates access from the helper services' threads.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	
	/**
	 * Assigned first in onCreate. All events from this class and from the helpers travel through
	 * it and so stay inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Turns the map's per-file delete results into a DELETED broadcast or an ERROR broadcast
	 * carrying a localized message with the path.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener =
	   new AudioCacheMap.CacheDeleteListener() {
		
  		@Override
  		public final void onCacheFileDeleted(
  		   String fromUri,
  		   String path,
  		   boolean deleted) {
  			if (deleted) {
  				broadcastDeleted(fromUri, path);
  			} else {
  				broadcastErrorFor(
  				   fromUri,
  				   getString(R.string.unable_to_delete_file, path));
  			}
  		}
  };
  
  /**
   * Attached to every map this service adopts. Each status change marks the cache unsaved by
   * stamping lastUpdateTime, broadcasts STATUS_CHANGE with the enum name and the URI, and then
   * passes the change on to the external listener.
   */
  private AudioCacheApi.ItemStatusListener statusBroadcaster =
     new AudioCacheApi.ItemStatusListener() {
        
        @Override
        public final void setItemStatus(
           String uri,
           CacheItem.CacheStatus status) {
           lastUpdateTime = System.currentTimeMillis();
           Intent intent = new Intent();
           intent.setAction("com.prilezo.arabic.audio.AudioCache.broadcast.STATUS_CHANGE");
           intent.addCategory(Intent.CATEGORY_DEFAULT);
           intent.putExtra("com.prilezo.arabic.audio.extra.STATUS", status.name());
           intent.putExtra("com.prilezo.arabic.audio.extra.FILE", uri);
           localBroadcastManager.sendBroadcast(intent);
           if (externalStatusListener != null) {
              externalStatusListener.setItemStatus(
                 uri,
                 status);
           }
        }
  };
  
  /**
   * Optional second receiver of status changes; while it is null only the local broadcast is sent.
   */
  private AudioCacheApi.ItemStatusListener externalStatusListener;

  /**
   * A null cache removes the filename's entry and a non-null one replaces it. Null or empty
   * filenames are ignored entirely, so the registry is created only for a usable name.
   */
  public static void registerCache(
     String filename,
     AudioCacheMap cache) {
     if (filename != null &&
         filename.length() > 0) {
        if (cacheRegistry == null) {
           cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cache != null) {
           cacheRegistry.put(
              filename,
              cache);
        } else {
           cacheRegistry.remove(filename);
        }
     }
  }
  
  /**
   * Callers must pass a non-null filename. An empty name returns false without reading
   * preferences; otherwise the result is the stored flag, defaulting to false.
   */
  static boolean wasNotFound(
     Context c,
     String filename) {
     boolean notFound = false;
     if (filename.length() > 0) {
        SharedPreferences sp = c.getSharedPreferences(
           PREFS_FILE,
           Context.MODE_PRIVATE);
        if (sp != null) {
           notFound = sp.getBoolean(
              NOT_FOUND_PREFIX + filename,
              false);
        }
     }
     return notFound;
  }
  
  /**
   * Records that a cache file should be treated as absent. apply() writes asynchronously, and
   * nothing in this class resets the flag to false.
   */
  private static void markNotFound(
     Context c,
     String filename) {
     if (filename != null &&
         filename.length() > 0) {
        SharedPreferences sp = c.getSharedPreferences(
           PREFS_FILE,
           Context.MODE_PRIVATE);
        if (sp != null) {
           SharedPreferences.Editor ed = sp.edit();
           if (ed != null) {
              ed.putBoolean(
                 NOT_FOUND_PREFIX + filename,
                 true);
              ed.apply();
           }
        }
     }
  }
	
  /**
   * Starts a save only when a status change or adopted load happened after the last confirmed
   * save. For example, an update at 1600 ms after a save confirmed at 1500 ms triggers one.
   */
  private void saveCurrentCache() {
     if (hasUnsavedChanges()) {
        startSaving(
           currentFilename,
           currentCache);
     }
  }
  
  /**
   * The map is registered under the filename before the saver starts, because the saver receives
   * only the name and must find the map through getCache. Setting savingFilename first makes a
   * repeat request for the same file a no-op until the saver's reply clears it. The saver is
   * started with startForegroundService, so under Android's rules it must itself call
   * startForeground soon after starting.
   */
  private void startSaving(
     String filename,
     AudioCacheMap current) {
     if (filename != null &&
         filename.length() > 0 &&
         current != null &&
         !filename.equals(savingFilename)) {
        Intent saver = new Intent(
           this,
           AudioCacheSaver.class);
        registerCache(
           filename,
           current);
        saver.putExtra(
           "com.prilezo.arabic.audio.extra.FILENAME",
           filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saver);
     }
  }
  
  /**
   * Returns null when the name is null or empty, when nothing has been registered yet, or when no
   * map is stored under that name.
   */
  public static AudioCacheMap getCache(
     String filename) {
     AudioCacheMap cache = null;
     if (filename != null &&
         filename.length() > 0 &&
         cacheRegistry != null) {
        cache = cacheRegistry.get(filename);
     }
     return cache;
  }
  
  /**
   * Example: a status change at 1000 ms and a save confirmed at 1500 ms gives false; another
   * change at 1600 ms gives true. Both times start at 0, so a new instance starts with false.
   */
  private boolean hasUnsavedChanges() {
     return (lastUpdateTime > lastSaveTime);
  }
  
  /**
   * The channel id "audio_cache" must match the channel created in onCreate on Android 8 and
   * later. The notification is ongoing, alerts only once and shows no timestamp.
   */
  private NotificationCompat.Builder
     getNotificationBuilder() {
     if (notificationBuilder == null) {
        notificationBuilder = new
           NotificationCompat.Builder(
              getApplicationContext(),
              "audio_cache")
            .setContentTitle(
               getString(R.string.status_downloading))
            .setCategory(
               NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(
               android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
     }
     return notificationBuilder;
   }
   
   /**
    * The set is created on first use; adding a URI that is already present leaves it unchanged.
    */
   private void addPendingDownload(
      String fromUri) {
      if (pendingDownloads == null) {
         pendingDownloads = new ArraySet<>();
      }
      pendingDownloads.add(fromUri);
   }
   
   /**
    * Unlike saveCurrentCache, this saves currentCache under the given name whether or not anything
    * changed, subject to the same duplicate check in startSaving.
    */
   final void saveCache(
      String filename) {
      startSaving(
         filename,
         currentCache);
   }
   
   /**
    * A request for the file already being loaded is dropped. The loader is started as a plain
    * service, and its answer arrives at AudioCacheLoaderReceiver; if the file was queued, the
    * queue is cleared because its load has now begun.
    */
   final void startLoading(
      String filename) {
      if (filename != null &&
          filename.length() > 0 &&
          !filename.equals(loadingFilename)) {
         Intent loader = new Intent(
            this,
            AudioCacheLoader.class);
         loader.putExtra(
            "com.prilezo.arabic.audio.extra.FILENAME",
            filename);
         loadingFilename = filename;
         startService(loader);
         if (filename.equals(queuedLoadFilename)) {
            queuedLoadFilename = "";
         }
      }
   }
   
   /**
    * If the registry already holds a map for the file, that map is adopted and, when merge is set,
    * cache.merge(currentCache) is called on it with the old current map as argument. Otherwise an
    * empty map is created, registered and loaded in the background. Both paths attach this
    * service's listeners, so status changes on the new current map are broadcast.
    */
   final void switchToFile(
      String filename,
      boolean merge) {
      AudioCacheMap cache = getCache(filename);
      if (cache == null) {
         currentCache = new AudioCacheMap(deleteListener);
         currentCache.statusListener = statusBroadcaster;
         registerCache(filename, currentCache);
         startLoading(filename);
      } else {
         cache.deleteListener = deleteListener;
         cache.statusListener = statusBroadcaster;
         if (merge &&
             currentCache != null &&
             cache != currentCache) {
            cache.merge(currentCache);
         }
         currentCache = cache;
      }
      currentFilename = filename;
   }
   
   /**
    * Generic failure event with an empty FILE extra and no ERROR_MESSAGE; used when no specific
    * message is available.
    */
   final void broadcastError() {
      Intent broadcast = new Intent();
      broadcast.setAction(
         "com.prilezo.arabic.audio.AudioCache.broadcast.ERROR");
      broadcast.addCategory(
         Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(
         "com.prilezo.arabic.audio.extra.FILE",
         "");
      localBroadcastManager
         .sendBroadcast(broadcast);
   }
   
   /**
    * Same ERROR action as broadcastError, but it carries the affected file or URI and a readable
    * message.
    */
   final void broadcastErrorFor(
      String file,
      String error) {
      Intent broadcast = new Intent();
      broadcast.setAction(
         "com.prilezo.arabic.audio.AudioCache.broadcast.ERROR");
      broadcast.addCategory(
         Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(
         "com.prilezo.arabic.audio.extra.ERROR_MESSAGE",
         error);
      broadcast.putExtra(
         "com.prilezo.arabic.audio.extra.FILE",
         file);
      localBroadcastManager
         .sendBroadcast(broadcast);
   }
   
   /**
    * Carries both the source URI and the local path, so listeners can play the file without
    * looking it up in the map.
    */
   final void broadcastDownloaded(
      String fromUri,
      String toPath) {
      Intent broadcast = new Intent();
      broadcast.setAction(
         "com.prilezo.arabic.audio.AudioCache.broadcast.DOWNLOADED");
      broadcast.addCategory(
         Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(
         "com.prilezo.arabic.audio.extra.FROM_URI",
         fromUri);
      broadcast.putExtra(
         "com.prilezo.arabic.audio.extra.TO_PATH",
         toPath);
      localBroadcastManager
         .sendBroadcast(broadcast);
   }
   
   /**
    * Sent after a cached file was removed from disk, with the same two extras as DOWNLOADED.
    */
   final void broadcastDeleted(
      String fromUri,
      String toPath) {
      Intent broadcast = new Intent();
      broadcast.setAction(
         "com.prilezo.arabic.audio.AudioCache.broadcast.DELETED");
      broadcast.addCategory(
         Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(
         "com.prilezo.arabic.audio.extra.FROM_URI",
         fromUri);
      broadcast.putExtra(
         "com.prilezo.arabic.audio.extra.TO_PATH",
         toPath);
      localBroadcastManager
         .sendBroadcast(broadcast);
   }
   
   /**
    * Tells listeners that the named cache file's contents are now in currentCache.
    */
   final void broadcastLoaded(
      String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction(
         "com.prilezo.arabic.audio.AudioCache.broadcast.LOADED");
      broadcast.addCategory(
         Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(
         "com.prilezo.arabic.audio.extra.FILENAME",
         filename);
      localBroadcastManager
         .sendBroadcast(broadcast);
   }
   
   /**
    * Used for both cancelled saves and cancelled loads; the FILENAME extra is the only thing
    * telling listeners which file it was.
    */
   final void broadcastCancelled(
      String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction(
         "com.prilezo.arabic.audio.AudioCache.broadcast.CANCELLED");
      broadcast.addCategory(
         Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(
         "com.prilezo.arabic.audio.extra.FILENAME",
         filename);
      localBroadcastManager
         .sendBroadcast(broadcast);
   }
   
   /**
    * Null-safe check: false when no download is pending or the URI is null.
    */
   final boolean isPendingDownload(
      String fromUri) {
      return (pendingDownloads != null &&
              fromUri != null &&
              pendingDownloads.contains(fromUri));
   }
   
   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }
   
   @Override
   public void onTaskRemoved(
      Intent intent) {
      super.onTaskRemoved(intent);
   }
   
   /**
    * Each bind gets a new ServiceBinder around this instance, which clients use to call the public
    * methods directly.
    */
   @Override
	public IBinder onBind(Intent intent) {
	   return (new ServiceBinder<>(this));
	}
	
	/**
	 * Returning true asks Android to call onRebind rather than onBind when clients bind again
	 * later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
	   return true;
	}
	
   /**
    * The broadcast manager is fetched first because every receiver registration below needs it.
    * The map base directory and the connectivity checker's context are set before any download or
    * load can run.
    */
   @Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		AudioCacheMap.setBaseDirectory(this);
		ConnectivityChecker.setContext(this);
		notificationManager = (NotificationManager) getSystemService(
		   NOTIFICATION_SERVICE);
	   // NotificationChannel exists only from Android 8 (API 26), where a channel is required
	   // before posting; low importance, no badge, light or vibration keeps the progress
	   // notification silent.
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	      NotificationChannel notificationChannel = new NotificationChannel(
	         "audio_cache",
	         getString(R.string.audio_manager_notification_channel),
	         NotificationManager.IMPORTANCE_LOW);
	      notificationChannel.setLockscreenVisibility(
	         NotificationCompat.VISIBILITY_SECRET);
	      notificationChannel.setShowBadge(
	         false);
	      notificationChannel.enableLights(
	         false);
	      notificationChannel.enableVibration(
	         false);
	      notificationManager.createNotificationChannel(
	         notificationChannel);
	   }
	   // The shared AudioCacheMap.EMPTY object is replaced by a fresh map, so the status listener
	   // set below is never attached to that shared instance.
	   if (currentCache == null ||
	       currentCache == AudioCacheMap.EMPTY) {
   	   currentCache =
   	      new AudioCacheMap(
   	         deleteListener);
	   }
	   currentCache.statusListener = statusBroadcaster;
	   // Registers one receiver for each helper service, each filtered to that helper's actions
	   // plus CATEGORY_DEFAULT, which every broadcast in this class also adds.
	   if (downloaderReceiver == null) {
         IntentFilter filter = new IntentFilter(
            "com.prilezo.arabic.audio.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction(
            "com.prilezo.arabic.audio.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction(
            "com.prilezo.arabic.audio.FileDownloader.broadcast.PROGRESS");
         filter.addAction(
            "com.prilezo.arabic.audio.FileDownloader.broadcast.CANCELLED");
         filter.addAction(
            "com.prilezo.arabic.audio.FileDownloader.broadcast.ERROR");
         filter.addCategory(
            Intent.CATEGORY_DEFAULT);
         downloaderReceiver =
            new FileDownloaderReceiver();
         localBroadcastManager.registerReceiver(downloaderReceiver, filter); 
	   }
	   if (saverReceiver == null) {
         IntentFilter filter = new IntentFilter(
            "com.prilezo.arabic.audio.AudioCacheSaver.broadcast.SAVED");
         filter.addAction(
            "com.prilezo.arabic.audio.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction(
            "com.prilezo.arabic.audio.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(
            Intent.CATEGORY_DEFAULT);
         saverReceiver =
            new AudioCacheSaverReceiver();
         localBroadcastManager.registerReceiver(saverReceiver, filter);
         // Registering the saver receiver also resets the save marker, so a new instance never
         // waits for a reply to an earlier save.
         savingFilename = "";
      }
	   if (loaderReceiver == null) {
         IntentFilter filter = new IntentFilter(
            "com.prilezo.arabic.audio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
            "com.prilezo.arabic.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction(
            "com.prilezo.arabic.audio.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction(
            "com.prilezo.arabic.audio.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(
            Intent.CATEGORY_DEFAULT);
         loaderReceiver =
            new AudioCacheLoaderReceiver();
         localBroadcastManager.registerReceiver(
            loaderReceiver,
            filter);
         // Likewise resets the load marker, so startLoading accepts any file name.
         loadingFilename = "";
      }
	   if (updaterReceiver == null) {
         IntentFilter filter = new IntentFilter(
            "com.prilezo.arabic.audio.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction(
            "com.prilezo.arabic.audio.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction(
            "com.prilezo.arabic.audio.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(
            Intent.CATEGORY_DEFAULT);
         updaterReceiver =
            new AudioCacheUpdaterReceiver();
         localBroadcastManager.registerReceiver(
            updaterReceiver,
            filter);
      }
	}
   
	/**
	 * Every start intent must carry an action, because action.equals is called on it directly.
	 * START and SET_ITEM only ensure that the service is running. START_NOT_STICKY means Android
	 * will not restart the service on its own after killing it.
	 */
	@Override
	public int onStartCommand(
	      Intent intent,
	      int flags,
	      int startId) {
	   final String action = intent.getAction();
	   if (action.equals(
	      "com.prilezo.arabic.audio.AudioCache.action.START")) {
	   } else if (action.equals(
	      "com.prilezo.arabic.audio.AudioCache.action.SAVE_CACHE")) {
         String filename = intent.getStringExtra(
            "com.prilezo.arabic.audio.extra.FILENAME");
         // A missing or empty FILENAME falls back to currentFilename; if both are empty, saveCache
         // gets the empty name and startSaving does nothing.
         if ((filename == null ||
              filename.length() == 0) &&
              currentFilename != null &&
              currentFilename.length() > 0) {
            filename = currentFilename;
         }
         // With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges; without it, the
         // cache is saved even if nothing changed.
         boolean onlyIfChanged = intent.getBooleanExtra(
            "com.prilezo.arabic.audio.extra.ONLY_IF_CHANGED",
            false);
	      if (!onlyIfChanged ||
	          hasUnsavedChanges()) {
	         saveCache(filename);
	      }
	   } else if (action.equals(
         "com.prilezo.arabic.audio.AudioCache.action.LOAD_CACHE")) {
         // Uses the same filename fallback as SAVE_CACHE; an empty result makes startLoading do
         // nothing.
         String filename = intent.getStringExtra(
            "com.prilezo.arabic.audio.extra.FILENAME");
         if ((filename == null ||
              filename.length() == 0) &&
              currentFilename != null &&
              currentFilename.length() > 0) {
            filename = currentFilename;
         }
         startLoading(filename);
      } else if (action.equals(
         "com.prilezo.arabic.audio.AudioCache.action.SET_ITEM")) {
      } else if (action.equals(
         "com.prilezo.arabic.audio.AudioCache.action.DOWNLOAD")) {
         // All download options come from extras: a missing FROM_URI makes downloadFile start
         // nothing and return false, and a missing AUTOPLAY_INTENT means nothing is sent when the
         // download finishes.
         String fromUri = intent.getStringExtra(
            "com.prilezo.arabic.audio.extra.FROM_URI");
         boolean overwrite = intent.getBooleanExtra(
            "com.prilezo.arabic.audio.extra.OVERWRITE",
            false);
         boolean autoplay = intent.getBooleanExtra(
            "com.prilezo.arabic.audio.extra.AUTOPLAY",
            false);
         PendingIntent pendingIntent = intent.getParcelableExtra(
            "com.prilezo.arabic.audio.extra.AUTOPLAY_INTENT");
         downloadFile(
            fromUri,
            overwrite,
            autoplay,
            pendingIntent);
	   } else if (action.equals(
         "com.prilezo.arabic.audio.AudioCache.action.DELETE")) {
         // Deletion is asynchronous; the outcome arrives later as a DELETED or ERROR broadcast.
         String fromUri = intent.getStringExtra(
            "com.prilezo.arabic.audio.extra.FROM_URI");
         deleteFile(fromUri);
      }
	   return START_NOT_STICKY;
	}
	
	/**
	 * Receivers are unregistered first so late helper replies no longer touch this instance.
	 * Unsaved changes are then handed to the saver, which finds the map through the static
	 * registry. Finally the map's listeners are cleared so the registered map no longer calls back
	 * into the destroyed service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
		   localBroadcastManager.unregisterReceiver(downloaderReceiver);
		   downloaderReceiver = null;
		}
		if (saverReceiver != null) {
		   localBroadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFilename = "";
		}
		if (loaderReceiver != null) {
         localBroadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFilename = "";
      }
		if (updaterReceiver != null) {
		   localBroadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }
		saveCurrentCache();
		if (currentCache != null) {
    	   currentCache.statusListener = null;
    	   currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}
	
	/**
	 * These three AudioCacheApi setters pass straight through to currentCache, so status changes
	 * still reach statusBroadcaster, and they do nothing when no map is current.
	 */
	@Override
	public final void setItemStatus(
     String uri,
     CacheItem.CacheStatus status) {
	   if (currentCache != null) {
         currentCache.setStatus(
            uri,
	         status);
      }
	}
	
	@Override
	public final void setDownloaded(
	   String uri,
	   boolean downloaded) {
      if (currentCache != null) {
         currentCache.setDownloaded(
            uri,
            downloaded);
      }
	}
   
   @Override
   public final void setItemProgress(
      String uri,
      int percent) {
      if (currentCache != null) {
         currentCache.setProgress(
            uri,
            percent);
      }
  }
	
	/**
	 * Convenience form of downloadFile: no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean requestDownload(
	   String uri) {
	   return downloadFile(
	      uri,
	      false,
	      false,
	      null);
	}
	
   /**
    * Returns true when the URI is already pending, when a cached copy exists on disk, or when a
    * downloader was started. It returns false with no current map, an empty URI, or no allowed
    * connection. Trace for a cached file with no other download running: the count goes 0 to 1,
    * the item becomes READY, ALREADY_IN_CACHE is sent, and the count returns to 0, removing the
    * notification.
    */
   public final boolean downloadFile(
      final String fromUri,
      boolean overwrite,
      boolean autoplay,
      PendingIntent autoplayIntent) {
      boolean success = false;
      if (isPendingDownload(fromUri)) {
         success = true;
      } else {
         // Display notification: Downloading...
         Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
         // Each non-pending call is counted. The receivers decrement the count on DOWNLOADED,
         // CANCELLED or ERROR and leave the foreground when it reaches zero; a call that starts
         // no downloader is uncounted below.
         activeDownloads++;
         // The service enters the foreground before any check, using the same notification id that
         // the PROGRESS handler later updates.
         startForeground(
            R.id.audio_download_notification,
            notification);
         // Check cache
         if (currentCache != null &&
             fromUri != null &&
             fromUri.length() > 0) {
            // The map can report a URI as cached while its file is gone; then inCache stays false
            // and the file is downloaded again. With overwrite set, the cache check is skipped
            // entirely.
            boolean inCache = false;
            if (!overwrite &&
                currentCache.isCached(fromUri)) {
               String path = currentCache.getFilePath(fromUri);
               if (new File(path).exists()) {
                  currentCache.setStatus(
                     fromUri,
                     CacheItem.CacheStatus.READY);
                  Intent broadcast = new Intent();
                  broadcast.setAction(
                     "com.prilezo.arabic.audio.AudioCache.broadcast.ALREADY_IN_CACHE");
                  broadcast.addCategory(
                     Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra(
                     "com.prilezo.arabic.audio.extra.FROM_URI",
                     fromUri);
                  broadcast.putExtra(
                     "com.prilezo.arabic.audio.extra.TO_PATH",
                     path);
                  localBroadcastManager
                     .sendBroadcast(broadcast);
                  success = true;
                  inCache = true;
               }
            }
            if (!inCache) {
               // When ConnectivityChecker refuses, the item's status is left unchanged and the
               // method returns false after undoing the count below.
               if (ConnectivityChecker.canDownload()) {
                  currentCache.setStatus(
                     fromUri,
                     CacheItem.CacheStatus.QUEUED);
                  // Download file
                  new File(currentCache.getCacheDirectory())
                         .mkdirs();
                  // A new target path is generated and stored in the map before the downloader
                  // starts, so TO_PATH is read back from the map and matches what later lookups
                  // return.
                  String toPath = currentCache.createFilePath(fromUri);
                  currentCache.setFilePath(
                     fromUri,
                     toPath);
                  Intent downloader = new Intent(
                     this,
                     FileDownloader.class);
                  downloader.putExtra(
                     "com.prilezo.arabic.audio.extra.FROM_URI",
                     fromUri);
                  downloader.putExtra(
                     "com.prilezo.arabic.audio.extra.TO_PATH",
                     currentCache.getFilePath(fromUri));
                  downloader.putExtra(
                     "com.prilezo.arabic.audio.extra.ACCEPT_HEADER",
                     "audio/*");
                  downloader.putExtra(
                     "com.prilezo.arabic.audio.extra.AUTOPLAY",
                     autoplay);
                  // Tags the request with the current cache file; if the current file changes
                  // before the reply arrives, FileDownloaderReceiver hands the result to
                  // AudioCacheUpdater instead.
                  downloader.putExtra(
                     "com.prilezo.arabic.audio.extra.AUDIO_CACHE_FILENAME",
                     currentFilename);
                  downloader.putExtra(
                     "com.prilezo.arabic.audio.extra.TIMESTAMP",
                     System.currentTimeMillis());
                  if (autoplayIntent != null) {
                     downloader.putExtra(
                        "com.prilezo.arabic.audio.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
                  }
                  // The downloader always receives OVERWRITE false; the overwrite parameter only
                  // decides whether the cache-hit check above runs.
                  downloader.putExtra(
                     "com.prilezo.arabic.audio.extra.OVERWRITE",
                     false);
                  ArrayList<String> unacceptableTypes = new ArrayList<>();
                  unacceptableTypes.add("text/html");
                  downloader.putStringArrayListExtra(
                     "com.prilezo.arabic.audio.extra.UNACCEPTABLE_MIME_TYPES",
                     unacceptableTypes);
                  startService(downloader);
                  // The URI becomes pending only after startService returns, and that makes the
                  // uncounting check below leave the count in place.
                  addPendingDownload(fromUri);
                  success = true;
               }
            }
         }
         // Only a started downloader replies, so a call that started none is uncounted here.
         if (!isPendingDownload(fromUri)) {
            activeDownloads--;
            if (activeDownloads <= 0) {
               activeDownloads = 0;
               stopForeground(true);
            }
         }
      }
      return success;
   }
   
   /**
    * Returns true whenever the map marks the URI cached and a connection is allowed, even if the
    * path is empty or the later deletion fails. A file already missing from disk is marked not
    * downloaded and READY at once, with no broadcast. An existing file is deleted in the
    * background, and the callback updates the item and broadcasts the result.
    */
   public final boolean deleteFile(
      final String uri) {
      boolean success = false;
      if (currentCache != null &&
          uri != null &&
          uri.length() > 0) {
         if (ConnectivityChecker.canDownload()) {
            if (currentCache.isCached(uri)) {
               final String path = currentCache.getFilePath(uri);
               if (path != null &&
                   path.length() > 0) {
                  if (new File(path).exists()) {
                     FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.FileDeleteCallback() {
                           @Override
                           public final void onDeleted(
                              boolean deleted) {
                              if (deleted) {
                                 currentCache.setDownloaded(
                                    uri,
                                    false);
                                 currentCache.setStatus(
                                    uri,
                                    CacheItem.CacheStatus.READY);
                                 broadcastDeleted(
                                    uri,
                                    path);
                              } else {
                                 broadcastErrorFor(
                                    uri,
                                    getString(
                                       R.string.unable_to_delete_file,
                                       path));
                              }
                           }
                     });
                     deleteTask.execute(path);
                  } else {
                     currentCache.setDownloaded(
                        uri,
                        false);
                     currentCache.setStatus(
                        uri,
                        CacheItem.CacheStatus.READY);
                  }
               }
               success = true;
            }
         }
      }
      return success;
   }
	
   /**
    * Falls back to CacheItem.empty() with no current map, so callers always get an item object.
    */
   @Override
   public final CacheItem getItem(
      String uri) {
      return (currentCache != null ?
         currentCache.getItem(uri) :
         CacheItem.empty());
   }
              
   /**
    * False when there is no current map; otherwise the map decides.
    */
   @Override
   public final boolean isTracked(
      String uri) {
      boolean tracked = false;
      if (currentCache != null) {
         tracked = currentCache.isTracked(uri);
      }
      return tracked;
   }
   
   /**
    * Same fallback as isTracked: false without a current map.
    */
   @Override
   public final boolean isCached(
      String uri) {
      return (currentCache != null ?
         currentCache.isCached(uri) :
         false);
   }
   
   /**
    * Returns the empty string, not null, when there is no current map.
    */
   @Override
   public final String getFilePath(
      String uri) {
      return (currentCache != null ?
         currentCache.getFilePath(uri) :
         "");
   }
   
   /**
    * Keeps a track's playback position in its cache entry. Untracked URIs have no entry to keep
    * it in.
    */
   public final void setPlaybackPosition(
      String uri,
      int position) {
      if (currentCache != null &&
          currentCache.isTracked(uri)) {
         currentCache.getItem(uri).playbackPosition = position;
      }
   }
   
   /**
    * The path of a file named in a cache entry (CacheItem.filename) in the cache directory.
    */
   public final String getCachedFilePath(
      String filename) {
      // Returns the empty string when there is no current map. Otherwise the name is joined to the
      // map's cache directory by java.io.File.
      return (currentCache != null ?
         new File(currentCache.getCacheDirectory(), filename).getPath() :
         "");
   }
   
   /***************************************************************************
    * Handles:                                                                *
    * ACTION_DOWNLOADING                                                      *
    * ACTION_DOWNLOADED                                                       *
    * ACTION_CANCELLED                                                        *
    * ACTION_PROGRESS                                                         *
    * ACTION_ERROR                                                            *
    * EXTRA_FROM_URI                                                          *
    * EXTRA_TO_PATH                                                           *
    * EXTRA_AUDIO_CACHE_FILENAME                                              *
    * EXTRA_AUTOPLAY                                                          *
    * EXTRA_AUTOPLAY_INTENT                                                   *
    * EXTRA_ERROR_MESSAGE                                                     *
    * EXTRA_PROGRESS_BYTES                                                    *
    * EXTRA_TOTAL_BYTES                                                       *
    * LocalBroadcastManager from FileDownloader                               *
    **************************************************************************/ 
	public class FileDownloaderReceiver extends BroadcastReceiver {
	   
	   /**
	    * A reply belongs to the current file when its AUDIO_CACHE_FILENAME equals currentFilename;
	    * other replies are still handled for URIs the current map tracks. The action checks are
	    * separate ifs, but each intent matches at most one of them.
	    */
	   @Override
	   public void onReceive(
	      Context c,
	      Intent intent) {
	      final String action = intent.getAction();
	      final String filename = intent.getStringExtra(
           "com.prilezo.arabic.audio.extra.AUDIO_CACHE_FILENAME");
	      final boolean isCurrent = (filename != null &&
                                    filename.equals(currentFilename));
	      if ("com.prilezo.arabic.audio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	         String fromUri = intent.getStringExtra(
	            "com.prilezo.arabic.audio.extra.FROM_URI");
	         if (fromUri != null &&
	             fromUri.length() > 0 &&
	             (isCurrent ||
	              currentCache.isTracked(fromUri))) {
	            String toPath = intent.getStringExtra(
	               "com.prilezo.arabic.audio.extra.TO_PATH");
	            currentCache.setStatus(
	               fromUri,
	               CacheItem.CacheStatus.DOWNLOADING);
	            // Seeing a running download puts its URI in the pending set; a URI already there
	            // stays once.
	            addPendingDownload(fromUri);
	            Intent broadcast = new Intent();
	            broadcast.setAction(
	               "com.prilezo.arabic.audio.AudioCache.broadcast.DOWNLOADING");
	            broadcast.addCategory(
	               Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra(
	               "com.prilezo.arabic.audio.extra.FROM_URI",
	               fromUri);
	            broadcast.putExtra(
	               "com.prilezo.arabic.audio.extra.TO_PATH",
	               toPath);
	            localBroadcastManager
	               .sendBroadcast(broadcast);
	         }
	      }
	      // DOWNLOADED
	      if ("com.prilezo.arabic.audio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.FROM_URI");
            if (fromUri != null &&
                fromUri.length() > 0) {
               if (isCurrent ||
                   currentCache.isTracked(fromUri)) {
    	            String toPath = intent.getStringExtra(
                  "com.prilezo.arabic.audio.extra.TO_PATH");
                  // The item is marked downloaded and given DOWNLOADED status before listeners
                  // hear of it, so a listener reading the map sees the final state.
                  currentCache.setDownloaded(fromUri, true);
                  currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                  boolean autoplay = intent.getBooleanExtra(
                     "com.prilezo.arabic.audio.extra.AUTOPLAY",
                     false);
                  // The autoplay PendingIntent is fired only when AUTOPLAY is true; if its creator
                  // has cancelled it, the exception is swallowed and nothing plays.
                  if (autoplay) {
                     PendingIntent autoplayIntent = intent.getParcelableExtra(
                        "com.prilezo.arabic.audio.extra.AUTOPLAY_INTENT");
                     if (autoplayIntent != null) {
                        try {
                           autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                     }
                  }
                  // wasActive must be read before the URI is removed below, because
                  // isPendingDownload becomes false once it is gone.
                  boolean wasActive = false;
                  if (isCurrent ||
                      isPendingDownload(fromUri)) {
                     wasActive = true;
                  }
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(fromUri);
                     if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                     }
                  }
                  broadcastDownloaded(
                     fromUri,
                     toPath);
                  // Only a counted download lowers the count. When the last one ends, the cache is
                  // saved and stopForeground(true) removes the notification.
                  if (wasActive) {
                     activeDownloads--;
                     if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                     }
                  }
               }
               // This runs independently of the branch above, so a URI tracked in the current map
               // but downloaded for another file updates both the current map and, through
               // AudioCacheUpdater, the other file.
               if (!isCurrent) {
                  // Downloaded for another cache file: let AudioCacheUpdater record it there
                  String toPath = intent.getStringExtra(
                     "com.prilezo.arabic.audio.extra.TO_PATH");
                  if (filename != null &&
                      !filename.isEmpty() &&
                      fromUri != null &&
                      !fromUri.isEmpty() &&
                      toPath != null &&
                      !toPath.isEmpty()) {
                     // All the downloader's extras are copied, including AUTOPLAY and
                     // AUTOPLAY_INTENT, so the updater's SAVED reply can still trigger autoplay;
                     // KEY and PATH name the entry to record.
                     Intent updateIntent = new Intent(
                        "com.prilezo.arabic.audio.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null,
                        getApplicationContext(),
                        AudioCacheUpdater.class);
                     if (intent != null) {
                        updateIntent.putExtras(intent.getExtras());
                     }
                     updateIntent.putExtra(
                        "com.prilezo.arabic.audio.extra.AUDIO_CACHE_FILENAME",
                        filename);
                     updateIntent.putExtra(
                        "com.prilezo.arabic.audio.extra.KEY",
                        fromUri);
                     updateIntent.putExtra(
                        "com.prilezo.arabic.audio.extra.PATH",
                        toPath);
                     ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                  }
               }
            }
	      }
	      // PROGRESS
	      if ("com.prilezo.arabic.audio.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.FROM_URI");
            if (fromUri != null &&
                fromUri.length() > 0 &&
                (isCurrent ||
                 currentCache.isTracked(fromUri))) {
               long progressBytes = intent.getLongExtra(
                  "com.prilezo.arabic.audio.extra.PROGRESS_BYTES",
                  0);
               long totalBytes = intent.getLongExtra(
                  "com.prilezo.arabic.audio.extra.TOTAL_BYTES",
                  0);
               // Shows only the last path segment. For example "/data/cache/abc.mp3" gives
               // "abc.mp3"; a path with only backslashes is split on '\\', and a path with no
               // separator is shown whole.
               String displayPath = "";
               String toPath = intent.getStringExtra(
                  "com.prilezo.arabic.audio.extra.TO_PATH");
               if (toPath != null) {
                  displayPath = toPath;
                  int lastSlash = displayPath.lastIndexOf('/');
                  if (lastSlash < 0) {
                     lastSlash = displayPath.lastIndexOf('\\');
                  }
                  if (lastSlash >= 0) {
                     displayPath = displayPath.substring(lastSlash + 1);
                  }
               }
               // The shared builder is updated and posted under the foreground notification's id,
               // replacing that notification rather than adding a second one.
               Notification notification = getNotificationBuilder()
                  .setContentText(displayPath)
                  .setProgress(
                     (int) totalBytes,
                     (int) progressBytes,
                     false)
                  .build();
               notificationManager.notify(
                  R.id.audio_download_notification,
                  notification);
            }
	      } 
	      // CANCELLED
	      if ("com.prilezo.arabic.audio.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // Bookkeeping matches DOWNLOADED, but no event is broadcast here beyond the
            // STATUS_CHANGE that the CANCELLED status causes.
            String fromUri = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.FROM_URI");
            if (fromUri != null &&
                fromUri.length() > 0 &&
                (isCurrent ||
                 currentCache.isTracked(fromUri))) {
               currentCache.setStatus(
                  fromUri,
                  CacheItem.CacheStatus.CANCELLED);
               boolean wasActive = false;
               if (isCurrent ||
                   isPendingDownload(fromUri)) {
                  wasActive = true;
               }
               if (pendingDownloads != null) {
                  pendingDownloads.remove(fromUri);
                  if (pendingDownloads.isEmpty()) {
                     pendingDownloads = null;
                  }
               }
               if (wasActive) {
                  activeDownloads--;
                  if (activeDownloads <= 0) {
                     activeDownloads = 0;
                     saveCurrentCache();
                     stopForeground(true);
                  }
               }
            }
	      }
	      // ERROR
	      if ("com.prilezo.arabic.audio.FileDownloader.broadcast.ERROR".equals(action)) {
            // The downloader's own message is forwarded together with the URI when present;
            // otherwise the generic ERROR event with an empty file is sent.
            String fromUri = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.FROM_URI");
            if (fromUri != null &&
                fromUri.length() > 0 &&
                (isCurrent ||
                 currentCache.isTracked(fromUri))) {
               currentCache.setStatus(
                  fromUri,
                  CacheItem.CacheStatus.ERROR);
	            String error = intent.getStringExtra(
                  "com.prilezo.arabic.audio.extra.ERROR_MESSAGE");
	            if (error != null &&
	                error.length() > 0) {
	               Intent broadcast = new Intent();
	               broadcast.setAction("com.prilezo.arabic.audio.AudioCache.broadcast.ERROR");
	               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	               broadcast.putExtra(
	                  "com.prilezo.arabic.audio.extra.ERROR_MESSAGE",
                     error);
	               broadcast.putExtra(
	                  "com.prilezo.arabic.audio.extra.FILE",
                     fromUri);
	               localBroadcastManager
	                  .sendBroadcast(broadcast);
	            } else {
	               broadcastError();
	            }
               // Same pending and count bookkeeping as for DOWNLOADED and CANCELLED, so a failed
               // download also releases the foreground when it was the last one.
               boolean wasActive = false;
               if (isCurrent ||
                   isPendingDownload(fromUri)) {
                  wasActive = true;
               }
               if (pendingDownloads != null) {
                  pendingDownloads.remove(fromUri);
                  if (pendingDownloads.isEmpty()) {
                     pendingDownloads = null;
                  }
               }
               if (wasActive) {
                  activeDownloads--;
                  if (activeDownloads <= 0) {
                     activeDownloads = 0;
                     saveCurrentCache();
                     stopForeground(true);
                  }
               }
            }
	      }
	   }
	}
	
	/**
	 * Receives the outcome of downloads recorded into another cache file by AudioCacheUpdater. Its
	 * extras are keyed by KEY, the source URI, rather than FROM_URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
	   
      @Override
      public void onReceive(
         Context c,
         Intent intent) {
         final String action = intent.getAction();
         // On SAVED, autoplay fires first. DOWNLOADED is broadcast whether or not the key was
         // pending, but only a pending key lowers the active count and can end the foreground
         // state.
         if ("com.prilezo.arabic.audio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String key = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.KEY");
            if (key != null &&
                key.length() > 0) {
               String path = intent.getStringExtra(
                  "com.prilezo.arabic.audio.extra.PATH");
               boolean autoplay = intent.getBooleanExtra(
                  "com.prilezo.arabic.audio.extra.AUTOPLAY",
                  false);
               if (autoplay) {
                  PendingIntent autoplayIntent = intent.getParcelableExtra(
                     "com.prilezo.arabic.audio.extra.AUTOPLAY_INTENT");
                  if (autoplayIntent != null) {
                     try {
                        autoplayIntent.send();
                     } catch (PendingIntent.CanceledException e) {
                     }
                  }
               }
               if (isPendingDownload(key)) {
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(key);
                     if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                     }
                  }
                  broadcastDownloaded(
                     key,
                     path);
                  activeDownloads--;
                  if (activeDownloads <= 0) {
                     activeDownloads = 0;
                     saveCurrentCache();
                     stopForeground(true);
                  }
               } else {
                  broadcastDownloaded(
                     key,
                     path);
               }
            }
         } else if ("com.prilezo.arabic.audio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            // Cancelled and failed updates send no broadcast; they only release a pending key and
            // its share of the count.
            String key = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.KEY");
            if (key != null &&
                key.length() > 0) {
               if (isPendingDownload(key)) {
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(key);
                     if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                     }
                  }
                  activeDownloads--;
                  if (activeDownloads <= 0) {
                     activeDownloads = 0;
                     saveCurrentCache();
                     stopForeground(true);
                  }
               }
            }
         } else if ("com.prilezo.arabic.audio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String key = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.KEY");
            if (key != null &&
                key.length() > 0) {
               if (isPendingDownload(key)) {
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(key);
                     if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                     }
                  }
                  activeDownloads--;
                  if (activeDownloads <= 0) {
                     activeDownloads = 0;
                     saveCurrentCache();
                     stopForeground(true);
                  }
               }
            }
         }
      }
   }

	/***************************************************************************
    * Handles:                                                                *
    * ACTION_SAVED                                                            *
    * ACTION_CANCELLED                                                        *
    * ACTION_ERROR                                                            *
    * EXTRA_FILENAME                                                          *
    * LocalBroadcastManager from AudioCacheSaver                              *
    **************************************************************************/
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	   
      /**
       * Acts only on replies whose filename matches savingFilename. Every outcome clears
       * savingFilename and then starts any queued load, so a queued file is read only after the
       * save has ended.
       */
      @Override
      public void onReceive(
         Context c,
         Intent intent) {
         final String action = intent.getAction();
         if ("com.prilezo.arabic.audio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String filename = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.FILENAME");
            if (filename != null &&
                filename.equals(savingFilename)) {
               // Only a confirmed save stamps lastSaveTime, which is what makes hasUnsavedChanges
               // return false afterwards.
               lastSaveTime = System.currentTimeMillis();
               Intent broadcast = new Intent();
               broadcast.setAction(
                  "com.prilezo.arabic.audio.AudioCache.broadcast.SAVED");
               broadcast.addCategory(
                  Intent.CATEGORY_DEFAULT);
               broadcast.putExtra(
                  "com.prilezo.arabic.audio.extra.FILENAME",
                  filename);
               localBroadcastManager
                  .sendBroadcast(broadcast);
               savingFilename = "";
               if (queuedLoadFilename != null &&
                   queuedLoadFilename.length() > 0) {
                  startLoading(queuedLoadFilename);
                  queuedLoadFilename = "";
               }
            }
         } else if ("com.prilezo.arabic.audio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.FILENAME");
            if (filename != null &&
                filename.equals(savingFilename)) {
               broadcastCancelled(filename);
               savingFilename = "";
               if (queuedLoadFilename != null &&
                   queuedLoadFilename.length() > 0) {
                  startLoading(queuedLoadFilename);
                  queuedLoadFilename = "";
               }
            }
         } else if ("com.prilezo.arabic.audio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.FILENAME");
            if (filename != null &&
                filename.equals(savingFilename)) {
               broadcastError();
               savingFilename = "";
               if (queuedLoadFilename != null &&
                   queuedLoadFilename.length() > 0) {
                  startLoading(queuedLoadFilename);
                  queuedLoadFilename = "";
               }
            }
         }
      }
   }

   /***************************************************************************
    * Handles:                                                                *
    * ACTION_LOADED                                                           *
    * ACTION_CANCELLED                                                        *
    * ACTION_FILE_NOT_FOUND                                                   *
    * ACTION_ERROR                                                            *
    * EXTRA_FILENAME                                                          *
    * EXTRA_MERGE_AND_DELETE                                                  *
    * LocalBroadcastManager from AudioCacheLoader                             *
    **************************************************************************/
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      
      /**
       * LOADED has two modes. With MERGE_AND_DELETE, another file's map is folded into the current
       * one and that file is removed; without it, only a load of currentFilename is adopted,
       * through switchToFile. Loads that match neither case change nothing.
       */
      @Override
      public void onReceive(
         Context c,
         Intent intent) {
         final String action = intent.getAction();
         if ("com.prilezo.arabic.audio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.FILENAME");
            if (filename != null &&
                filename.length() > 0) {
               boolean mergeAndDelete = intent.getBooleanExtra(
                  "com.prilezo.arabic.audio.extra.MERGE_AND_DELETE",
                  false);
               // Only an adopted load moves lastUpdateTime, so the adopted map counts as unsaved
               // and the next save writes it out.
               boolean adopted = false;
               if (mergeAndDelete) {
                  if (filename != null &&
                      filename.length() > 0 &&
                      !filename.equals(currentFilename)) {
                     // Merge mode needs the loaded map in the registry; if getCache finds none,
                     // the reply is dropped and the loaded file is kept.
                     AudioCacheMap cache = getCache(filename);
                     if (cache != null) {
                        // Merge current cache into the loaded one
                        cache.deleteListener = deleteListener;
                        cache.statusListener = statusBroadcaster;
                        if (cache != currentCache &&
                            currentCache != null) {
                           cache.merge(currentCache);
                        }
                        // The merged map becomes current and is registered under currentFilename,
                        // so from now on it stands for the current file rather than for the one
                        // just loaded.
                        currentCache = cache;
                        registerCache(
                           currentFilename,
                           currentCache);
                        adopted = true;
                        // Delete cache file
                        File f = getFileStreamPath(filename);
                        // The loaded file is looked up in the app's private files directory and
                        // deleted in the background; the deletion result is ignored.
                        if (f.exists()) {
                           FileDeleteTask deleteTask = new FileDeleteTask(
                              new FileDeleteTask.FileDeleteCallback() {
                                 @Override
                                 public final void onDeleted(
                                    boolean deleted) {
                                 }
                           });
                           deleteTask.execute(f.getAbsolutePath());
                        }
                        // The file is flagged as not found and its registry entry dropped, so
                        // later wasNotFound and getCache calls no longer see it.
                        markNotFound(AudioCacheService.this, filename);
                        if (filename != null &&
                            filename.length() > 0 &&
                            cacheRegistry != null) {
                           cacheRegistry.remove(filename);
                        }
                     }
                  }
               } else {
                  // switchToFile finds the registered map, attaches the listeners and merges the
                  // previous current map into it; a queued load of the same file is then no longer
                  // needed.
                  if (filename.equals(currentFilename)) {
                     switchToFile(filename, true);
                     if (filename.equals(queuedLoadFilename)) {
                        queuedLoadFilename = "";
                     }
                     adopted = true;
                  }
               }
               if (adopted) {
                  lastUpdateTime = System.currentTimeMillis();
                  broadcastLoaded(filename);
               }
               // Only a normal adopted load frees the loading marker; merge-and-delete loads leave
               // loadingFilename unchanged.
               if (!mergeAndDelete && adopted) {
                  loadingFilename = "";
               }
            }
         } else if ("com.prilezo.arabic.audio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            // A cancelled load is reported only for the file this service is waiting on, and that
            // clears the loading marker.
            String filename = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.FILENAME");
            if (filename != null &&
                filename.equals(loadingFilename)) {
               broadcastCancelled(filename);
               loadingFilename = "";
            }
         } else if ("com.prilezo.arabic.audio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String filename = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra(
               "com.prilezo.arabic.audio.extra.MERGE_AND_DELETE",
               false);
            // In merge mode a missing file is simply flagged, with no error event; otherwise it is
            // reported as an error only if it is the file being loaded.
            if (mergeAndDelete) {
               markNotFound(AudioCacheService.this, filename);
            } else if (filename != null &&
                       filename.equals(loadingFilename)) {
               broadcastError();
               loadingFilename = "";
            }
         } else if ("com.prilezo.arabic.audio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(
               "com.prilezo.arabic.audio.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra(
               "com.prilezo.arabic.audio.extra.MERGE_AND_DELETE",
               false);
            // Errors from merge-mode loads are silent; for a normal load of the awaited file, the
            // generic error is broadcast and the loading marker cleared.
            if (!mergeAndDelete &&
                filename != null &&
                filename.equals(loadingFilename)) {
               broadcastError();
               loadingFilename = "";
            }
         }
      }
   }
}
