package com.prilezo.arabic.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's jobs against a server on 127.0.0.1: downloads through AudioCacheService and
 * FileDownloader, cancel, delete, save and load, merge-and-delete, AudioCacheUpdater and the audio
 * screen's binding; then the map's merge rule.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix shared by all actions and extras used here.
     */
    private static final String P = "com.prilezo.arabic.audio.";
    private static final int MIB = 1024 * 1024;

    private HttpServer server;
    /**
     * Released once the server has flushed the first 2 MiB of an audio answer; the cancel test
     * waits on it so its cancel lands mid-transfer.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds back the last MiB of slow.mp3 until counted down; tearDown counts it down so a handler
     * still waiting ends.
     */
    private final CountDownLatch sendRest = new CountDownLatch(1);
    /**
     * Written on server threads and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private AudioCacheService cache;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a slow.mp3 handler parked on sendRest from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> serve(exchange));
        server.start();
        // AsyncTasks now run on the calling thread, so their work is done when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestHost.freshBroadcasts();
        for (String name : new String[] {"", "audio_cache.dat", "Audio66753_cache.dat", "old.dat", "new.dat", "test_cache.dat"}) {
            AudioCacheService.registerCache(name, null); // the registry is static: start each test afresh
        }
        // Created but never started; tests hand intents straight to onStartCommand.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        cache.onDestroy();
        // Releases any slow handler still parked before the server stops.
        sendRest.countDown();
        server.stop(0);
    }

    /** track.mp3: 5 MiB of audio; slow.mp3: 3 MiB, the last 1 MiB held back; page.html; anything else 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        if (path.equals("/page.html")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // 6 is the byte length of "<html>".
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
        } else if (path.equals("/track.mp3") || path.equals("/slow.mp3")) {
            boolean slow = path.equals("/slow.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared before any body: 3 MiB for slow.mp3, 5 MiB for
            // track.mp3.
            exchange.sendResponseHeaders(200, (slow ? 3 : 5) * MIB);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[2 * MIB]);
            body.flush();
            firstPartSent.countDown();
            try {
                // slow.mp3 waits up to ten seconds for sendRest; on timeout the handler throws and
                // the last MiB is never sent.
                if (slow && !sendRest.await(10, TimeUnit.SECONDS)) {
                    throw new IOException("not released");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The rest of the body: 2 + 1 = 3 MiB for slow.mp3, 2 + 3 = 5 MiB for track.mp3.
            body.write(new byte[(slow ? 1 : 3) * MIB]);
        } else {
            // -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Takes the next service start the app asked for, which must be of the given class. */
    private Intent next(Class<?> type) {
        Intent intent = shadowOf(TestHost.app()).getNextStartedService();
        // Consumes the start and fails if it targets another class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started service, an IntentService of the given class, as the host would. */
    private void run(Class<? extends IntentService> type) {
        // handleIntent runs the service's work on the test thread; idle then delivers what it
        // posted.
        Robolectric.buildIntentService(type, next(type)).create().handleIntent();
        TestHost.idle();
    }

    private void startDownload(String name, PendingIntent autoplay) {
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD");
        download.putExtra(P + "extra.FROM_URI", url(name));
        // AUTOPLAY is true only when a pending intent is given.
        download.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        cache.onStartCommand(download, 0, 1);
    }

    private PendingIntent playIntent() {
        // A service PendingIntent for AudioService's PLAY action; tests expect that start after a
        // successful download.
        return PendingIntent.getService(TestHost.app(), 7,
                new Intent(P + "audio.action.PLAY", null, TestHost.app(), AudioService.class), 0);
    }

    @Test
    public void downloadIsQueuedFetchedInChunksRecordedAndAutoplayed() {
        startDownload("track.mp3", playIntent());
        // The entry is QUEUED as soon as the request is taken, before the downloader runs.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.currentCache.getStatus(url("track.mp3")));
        run(FileDownloader.class);

        assertEquals("audio/*", acceptHeader);
        // 5 % of 5 MiB is 262,144 bytes, so the 2 MiB chunk applies: progress at 2 MiB, 4 MiB,
        // then the final 5 MiB.
        List<Long> progress = new ArrayList<>();
        for (Intent intent : received("FileDownloader.broadcast.PROGRESS")) {
            progress.add(intent.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        }
        // 5 % of 5 MiB is below the 2 MiB minimum chunk.
        assertEquals(Arrays.asList(2L * MIB, 4L * MIB, 5L * MIB), progress);
        String path = cache.getFilePath(url("track.mp3"));
        assertEquals(5 * MIB, new File(path).length());
        assertTrue(cache.isCached(url("track.mp3")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url("track.mp3")).status);
        assertEquals(path, received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        // The autoplay intent fired once the file was recorded.
        assertEquals(P + "audio.action.PLAY", shadowOf(TestHost.app()).getNextStartedService().getAction());
    }

    @Test
    public void secondDownloadOfACachedFileAnswersAlreadyInCache() {
        startDownload("track.mp3", null);
        run(FileDownloader.class);
        startDownload("track.mp3", null);
        // A cached file is answered at once, with no downloader start.
        TestHost.idle();
        assertEquals(1, received("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertNull(shadowOf(TestHost.app()).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped()); // no download reply will come to end it
    }

    @Test
    public void downloadIntoADirectoryIsNamedAfterTheSource() {
        File directory = TestHost.app().getCacheDir();
        // No action is needed; TO_PATH is a directory, so the file is named after the URI's last
        // segment.
        Intent request = new Intent().putExtra(P + "extra.FROM_URI", url("track.mp3"))
                .putExtra(P + "extra.TO_PATH", directory.getPath());
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        assertEquals(5 * MIB, new File(directory, "track.mp3").length());
    }

    @Test
    public void errorStatusAndHtmlAnswerEndInError() {
        startDownload("missing.mp3", null);
        run(FileDownloader.class);
        startDownload("page.html", null);
        run(FileDownloader.class);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.currentCache.getStatus(url("missing.mp3")));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.currentCache.getStatus(url("page.html")));
        List<Intent> errors = received("FileDownloader.broadcast.ERROR");
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
        assertEquals("Unacceptable content-type.", errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(2, received("AudioCache.broadcast.ERROR").size());
        // The cache's own error relays the downloader's message and names the URL in FILE.
        Intent cacheError = received("AudioCache.broadcast.ERROR").get(1);
        assertEquals("Unacceptable content-type.", cacheError.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(url("page.html"), cacheError.getStringExtra(P + "extra.FILE"));
        // No file is left behind for the rejected page.
        assertFalse(new File(cache.currentCache.createFilePath(url("page.html"))).exists());
    }

    @Test
    public void cancelOlderThanTheDownloadIsIgnoredAndANewerOneStopsIt() throws Exception {
        startDownload("slow.mp3", null);
        // The request's TIMESTAMP is the reference that cancels are compared with.
        Intent request = next(FileDownloader.class);
        long timestamp = request.getLongExtra(P + "extra.TIMESTAMP", 0);
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, request).create();
        downloader.get().onStartCommand(request, 0, 1); // runs on the service's own worker thread
        // Waits until 2 MiB are out, so the cancels arrive while the body is held back.
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));

        // A cancel 100 ms older than the download is ignored; one 100 ms newer stops it.
        downloader.get().onStartCommand(cancel("slow.mp3", timestamp - 100), 0, 2);
        TestHost.idle();
        assertTrue(received("FileDownloader.broadcast.CANCELLED").isEmpty());
        downloader.get().onStartCommand(cancel("slow.mp3", timestamp + 100), 0, 3);
        TestHost.idle();
        // The transfer, once it sees the cancel, may broadcast CANCELLED a second time.
        assertFalse(received("FileDownloader.broadcast.CANCELLED").isEmpty());
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.currentCache.getStatus(url("slow.mp3")));

        downloader.destroy(); // the host's answer to stopSelf
        // Releases the held-back MiB so the handler ends, then polls up to 500 times 10 ms, five
        // seconds, for the partial file to be removed.
        sendRest.countDown();
        File partial = new File(cache.getFilePath(url("slow.mp3")));
        for (int i = 0; i < 500 && partial.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(partial.exists());
    }

    private Intent cancel(String name, long timestamp) {
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", url(name));
        cancel.putExtra(P + "extra.TIMESTAMP", timestamp);
        return cancel;
    }

    @Test
    public void aCancelThatStopsNoDownloadLeavesTheDownloadedFileAlone() {
        startDownload("track.mp3", null);
        run(FileDownloader.class);
        // The worker takes the queued CANCEL after the download it came too late for.
        Robolectric.buildIntentService(FileDownloader.class, cancel("track.mp3", 1)).create().handleIntent();
        TestHost.idle();
        // The late cancel reports no error and the status stays DOWNLOADED.
        assertTrue(received("FileDownloader.broadcast.ERROR").isEmpty());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.currentCache.getStatus(url("track.mp3")));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        startDownload("track.mp3", null);
        run(FileDownloader.class);
        String path = cache.getFilePath(url("track.mp3"));
        Intent delete = new Intent(P + "AudioCache.action.DELETE");
        delete.putExtra(P + "extra.FROM_URI", url("track.mp3"));
        // startId 2, as the download took 1.
        cache.onStartCommand(delete, 0, 2);
        TestHost.idle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url("track.mp3")));
        assertEquals(path, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savedCacheIsLoadedAfterARestart() {
        // Switching queues an AudioCacheLoader; with no saved file yet it answers FILE_NOT_FOUND.
        cache.switchToFile("test_cache.dat", false);
        run(AudioCacheLoader.class);
        assertEquals(1, received("AudioCacheLoader.broadcast.FILE_NOT_FOUND").size());
        cache.currentCache.setFilePath("http://x/a.mp3", cache.currentCache.createFilePath("http://x/a.mp3"));
        cache.setDownloaded("http://x/a.mp3", true);
        // SAVE_CACHE queues an AudioCacheSaver that writes the map to test_cache.dat.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        run(AudioCacheSaver.class);
        assertEquals(1, received("AudioCache.broadcast.SAVED").size());

        String path = cache.getFilePath("http://x/a.mp3");
        // Destroying the service and clearing the registry stands in for a new process, so the new
        // service knows the entry only after its loader reads the file.
        cache.onDestroy(); // a new process
        AudioCacheService.registerCache("test_cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.switchToFile("test_cache.dat", false);
        assertFalse(restarted.isCached("http://x/a.mp3"));
        run(AudioCacheLoader.class);
        assertTrue(restarted.isCached("http://x/a.mp3"));
        assertEquals(path, restarted.getFilePath("http://x/a.mp3"));
    }

    @Test
    public void mergeAndDeleteLoadTakesTheOldFileIntoTheCurrentCache() {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath("http://x/old.mp3", "/c/1_old.mp3");
        old.setDownloaded("http://x/old.mp3", true);
        // The old map is saved to its file, then its registry entry cleared, so the loader below
        // must read it from disk.
        AudioCacheService.registerCache("Audio66753_cache.dat", old);
        Intent save = new Intent().putExtra(P + "extra.FILENAME", "Audio66753_cache.dat");
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        AudioCacheService.registerCache("Audio66753_cache.dat", null);
        cache.switchToFile("audio_cache.dat", false);
        // An entry only the current map has, which the merge must keep.
        cache.setItemStatus("http://x/new.mp3", CacheItem.CacheStatus.QUEUED);

        Intent load = new Intent().putExtra(P + "extra.FILENAME", "Audio66753_cache.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        TestHost.idle();
        assertTrue(cache.isCached("http://x/old.mp3"));
        assertTrue(cache.isTracked("http://x/new.mp3"));
        // The merge fills the registered map in place rather than swapping in another object.
        assertTrue(AudioCacheService.getCache("audio_cache.dat") == cache.currentCache);
        // MERGE_AND_DELETE removes the merged file and records it as not found.
        assertFalse(TestHost.app().getFileStreamPath("Audio66753_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(cache, "Audio66753_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        cache.switchToFile("old.dat", false);
        run(AudioCacheLoader.class);
        startDownload("track.mp3", playIntent());
        Intent request = next(FileDownloader.class);
        // The cache switches to new.dat after the download was requested for old.dat but before it
        // runs.
        cache.switchToFile("new.dat", false);
        run(AudioCacheLoader.class);
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        TestHost.idle();

        // The updater writes the result into old.dat, the file the request belonged to; autoplay
        // still fires and DOWNLOADED is sent once.
        run(AudioCacheUpdater.class);
        Intent saved = received("AudioCacheUpdater.broadcast.SAVED").get(0);
        assertEquals(url("track.mp3"), saved.getStringExtra(P + "extra.KEY"));
        assertTrue(AudioCacheLoader.read(TestHost.app(), "old.dat").isCached(url("track.mp3")));
        assertEquals(P + "audio.action.PLAY", shadowOf(TestHost.app()).getNextStartedService().getAction());
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED").size());
    }

    @Test
    public void audioScreenBindsTheCacheInOnStartAndUnbindsInOnStop() {
        AudioCacheMap shared = new AudioCacheMap(null);
        // The registry's map claims a download whose file does not exist.
        shared.setStatus("lesson2.wav", CacheItem.CacheStatus.DOWNLOADED); // its file is gone
        AudioCacheService.registerCache("audio_cache.dat", shared);
        TestHost.bindServices();
        ActivityController<Audio66753> screen = TestHost.openAudioScreen();

        assertEquals("audio_cache.dat", TestHost.cacheService.currentFilename);
        // Opening the screen switches to audio_cache.dat and resets the entry with no file to
        // NONE.
        assertEquals(CacheItem.CacheStatus.NONE, shared.getStatus("lesson2.wav")); // synced
        Intent merge;
        // Skips other starts until the loader that merges the screen's own cache file into the
        // shared one.
        do {
            merge = shadowOf(TestHost.app()).getNextStartedService();
        } while (!merge.getComponent().getClassName().equals(AudioCacheLoader.class.getName()));
        assertEquals("Audio66753_cache.dat", merge.getStringExtra(P + "extra.FILENAME"));
        assertTrue(merge.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        screen.stop();
        // Stopping the screen leaves no bound service connection.
        assertTrue(shadowOf(TestHost.app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void mergeTakesEntriesThisMapLacksOrThatAreDownloadedThere() {
        AudioCacheMap mine = new AudioCacheMap(null);
        mine.setFilePath("a", "/c/a1");
        mine.setDownloaded("a", true);
        mine.setStatus("b", CacheItem.CacheStatus.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath("a", "/c/a2");
        other.setFilePath("b", "/c/b2");
        other.setDownloaded("b", true);
        other.setStatus("c", CacheItem.CacheStatus.ERROR);
        // a is downloaded here, so it keeps /c/a1; b is only QUEUED here but downloaded there, so
        // it is taken; c is missing here, so it is added with its ERROR status.
        mine.merge(other);
        assertEquals("a1", mine.getItem("a").filename);
        assertTrue(mine.isCached("b"));
        assertEquals(CacheItem.CacheStatus.ERROR, mine.getStatus("c"));
    }
}
