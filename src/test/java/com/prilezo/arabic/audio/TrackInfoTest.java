/*
 * Tests the track info dialog end to end, and the parsing of the stream status page. Each test
 * opens the audio screen through TestHost, saving a playlist through the playlist manager service
 * first when it needs particular tracks. It then long-presses a track, which leaves the lookup's
 * background work parked in a paused executor. finish then runs that work and the main thread's
 * reply, and assertInfo checks the dialog that results. Tags come from
 * ShadowMediaMetadataRetriever, keyed by data source, and status pages come from a local
 * HttpServer. setUp must install the executor before any lookup starts, and each test's calls must
 * run in the order open, trackInfo, finish.
 */
package com.prilezo.arabic.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;

/**
 * The track info dialog, opened from a track's context menu on the screen that the launcher's tile
 * opens: asset, remote and stream tracks, failed stream lookups, cancelling and recreation; then
 * the rules of the stream status page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The expected dialog texts join their lines with the platform line separator, so the
     * assertions build them with it too.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Each row holds the heading, line and text view ids of one dialog section, in the order of
     * assertInfo's arguments; index 2 is the view whose text is compared.
     */
    private static final int[][] SECTIONS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};

    /** Holds the lookups' background work until the test runs it. */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Set only by serve; tearDown stops it when set.
     */
    private HttpServer server;
    /**
     * Kept so the recreation test can recreate the same screen.
     */
    private ActivityController<Audio66753> controller;

    @Before
    public void setUp() {
        // Must come before any AsyncTask runs, so that the lookup's background half waits in the
        // executor until finish.
        ShadowPausedAsyncTask.overrideExecutor(background);
        TestHost.bindServices();
    }

    @After
    public void tearDown() {
        // Drops any lookup a test left queued, so it cannot run later.
        background.shutdownNow();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen from the launcher, with a saved playlist of these tracks when given. */
    private Audio66753 open(AudioItem... saved) throws Exception {
        // With no tracks given, the save step is skipped; the asset tests then rely on the
        // screen's first track being lesson1.wav.
        if (saved.length > 0) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
            builder.storageKey = "Audio66753/playlist_483023_492409_66753";
            Playlist playlist = builder.build();
            for (AudioItem item : saved) {
                playlist.tracks.add(item);
            }
            // The SAVE intent reads the current playlist, so it is set before the service is
            // started.
            Audio66753_PlaylistManager.setCurrentPlaylist(playlist);
            TestHost.app().startService(new Intent("com.prilezo.arabic.audio.Audio66753.PlaylistManager.action.SAVE",
                    null, TestHost.app(), Audio66753_PlaylistManager.class)
                    .putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.FILENAME", "Audio66753_playlist.json"));
            // Started services only queue under Robolectric; this runs the save so the file exists
            // before the screen opens.
            TestHost.runStartedServices();
        }
        controller = TestHost.openAudioScreen();
        // Runs whatever services opening the screen started, so their results reach the screen
        // before the test goes on.
        TestHost.runStartedServices();
        return controller.get();
    }

    /** Long-presses the track and picks "Track info"; returns the progress dialog it shows. */
    private static Dialog trackInfo(Audio66753 screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Without measure and layout the list has no view holders, and
        // findViewHolderForAdapterPosition returns null.
        list.layout(0, 0, 480, 1600);
        // Collects the context menu items as a long-press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        // Fails here if the menu order changes, rather than selecting some other action.
        assertEquals("Track info", item.getTitle().toString());
        // Starts the lookup; since its background work is held, only the progress dialog is
        // showing afterwards.
        screen.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        return progress;
    }

    /** Runs the lookup and the main thread's answer to it; returns the dialog shown last. */
    private Dialog finish() {
        // runAll runs the background work, which posts its result to the main looper, and idle
        // then delivers it.
        background.runAll();
        TestHost.idle();
        // If nothing new was shown, this is still the progress dialog; the cancelling test relies
        // on that.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Checks the info dialog: the title, then artist, album, year, stream status and description,
     * each with its heading and line shown only when it has text (null: hidden).
     */
    private static void assertInfo(Dialog dialog, String title, String... sections) {
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        for (int i = 0; i < SECTIONS.length; i++) {
            // A null section must have all three views GONE and its text is not compared; for
            // example, the remote test compares only the artist text "Reader".
            int visibility = sections[i] == null ? View.GONE : View.VISIBLE;
            for (int id : SECTIONS[i]) {
                assertEquals("section " + i, visibility, dialog.findViewById(id).getVisibility());
            }
            if (sections[i] != null) {
                assertEquals(sections[i], ((TextView) dialog.findViewById(SECTIONS[i][2])).getText().toString());
            }
        }
    }

    /** Tags for lesson1.wav, the first asset track; it has no title tag of its own. */
    private static void tagFirstAsset(Audio66753 screen) throws Exception {
        // A descriptor's data source is named after the object; naming it by offset lets the
        // descriptor that the screen opens match this one.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd("lesson1.wav");
        // With the transform, this key is "asset@" plus the start offset, the same key the
        // screen's own descriptor for this file gets.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        // No title tag is added, so the expected dialog title is the playlist's "Lesson 1: The
        // alphabet".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Teacher");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Arabic Course");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    /** Serves 7.html as a SHOUTcast v1 server does: only to a browser's User-Agent. */
    private String serve(String body) throws Exception {
        // Port 0 takes any free port; the returned URI has path /live, so the lookup must find
        // /7.html on the same host and port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] page = body.getBytes("UTF-8");
            // Any other User-Agent, or none, gets 403, so a lookup only succeeds if it sends one
            // starting with "Mozilla".
            exchange.sendResponseHeaders(agent != null && agent.startsWith("Mozilla") ? 200 : 403, page.length);
            OutputStream out = exchange.getResponseBody();
            out.write(page);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private static AudioItem stream(String uri, String title) {
        // The description is the title plus " on air", which the stream tests expect in the
        // description section.
        return new AudioItem(uri, title, title + " on air", AudioItem.Source.STREAM);
    }

    @Test
    public void anAssetTrackShowsTheTagsOfItsFileUnderThePlaylistTitle() throws Exception {
        Audio66753 screen = open();
        tagFirstAsset(screen);
        trackInfo(screen, 0);
        assertInfo(finish(), "Lesson 1: The alphabet",
                "Teacher", "Arabic Course", "2019", null, "The letters of the Arabic alphabet.");
    }

    @Test
    public void aRemoteFileShowsTheTagsReadFromItsUri() throws Exception {
        String uri = "http://127.0.0.1/lessons/remote.mp3";
        // The shadow retriever matches by data source, so this must be built from exactly the
        // item's URI with empty headers.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        Audio66753 screen = open(new AudioItem(uri, "Remote lesson", "", AudioItem.Source.REMOTE));
        trackInfo(screen, 0);
        // The title comes from the tag, not the playlist title; the empty description hides its
        // section.
        assertInfo(finish(), "Tagged title", "Reader", null, null, null, null);
    }

    @Test
    public void aLiveStreamShowsItsTitleAndStatusFromTheStatusPage() throws Exception {
        // The fields are 3 current, 1 online, 5 peak, 100 max, 2 unique and 128 kbps; everything
        // after the sixth comma is the title, so its own comma stays.
        String uri = serve("<html><body>3,1,5,100,2,128,Song, with a comma</body></html>");
        Audio66753 screen = open(stream(uri, "Radio"));
        trackInfo(screen, 0);
        assertInfo(finish(), "Radio" + NL + NL + "Song, with a comma", null, null, null,
                "Stream is online" + NL + "Current listeners: 3 (2 unique)" + NL + "Peak listeners: 5"
                        + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps",
                "Radio on air");
    }

    @Test
    public void aRefusedConnectionOrAMalformedPageShowsTitleAndDescriptionAlone() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        // Binding and then closing leaves a local port with no listener, so connecting to it is
        // refused.
        closed.close();
        // This body splits into two comma fields, fewer than the seven a status line needs.
        String malformed = serve("<html><body>Server is busy, try later</body></html>");
        for (String uri : new String[] {refused, malformed}) {
            // Each URI gets a fresh screen, and controller keeps only the last one.
            trackInfo(open(stream(uri, "Radio")), 0);
            assertInfo(finish(), "Radio", null, null, null, null, "Radio on air");
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Audio66753 screen = open();
        tagFirstAsset(screen);
        Dialog progress = trackInfo(screen, 0);
        // Cancelling before the background work runs means finish shows no new dialog.
        progress.cancel();
        TestHost.idle();
        assertSame(progress, finish());
        assertFalse(progress.isShowing());
    }

    @Test
    public void recreatingTheScreenBringsTheDialogBackWithTheSameText() throws Exception {
        Audio66753 screen = open();
        tagFirstAsset(screen);
        trackInfo(screen, 0);
        Dialog before = finish();
        controller.recreate();
        TestHost.idle();
        // Robolectric's activity keeps shown dialogs to itself, so the framework's restore of a
        // managed dialog (create, prepare, show: Activity.restoreManagedDialogs) is done here.
        controller.get().showDialog(2);
        Dialog after = ShadowDialog.getLatestDialog();
        // A different dialog object with the same text shows the info survived recreation.
        assertNotSame(before, after);
        assertInfo(after, "Lesson 1: The alphabet",
                "Teacher", "Arabic Course", "2019", null, "The letters of the Arabic alphabet.");
    }

    @Test
    public void theStatusLineNeedsSevenFieldsWithSixWholeNumbers() {
        // The field order is current, online, peak, max, unique, bitrate, then title; online 0
        // still parses.
        StreamStatus status = TrackInfoFetchTask.parse("<HTML><BODY>12,0,40,500,9,64,A, B, C</BODY></HTML>");
        assertEquals(12, status.currentListeners);
        assertEquals(0, status.online);
        assertEquals(40, status.peakListeners);
        assertEquals(500, status.maxListeners);
        assertEquals(9, status.uniqueListeners);
        assertEquals(64, status.bitrate);
        assertEquals("A, B, C", status.getStreamTitle());

        // Six fields, missing the title, give null.
        assertNull(TrackInfoFetchTask.parse("<html><body>12,1,40,500,9,64</body></html>"));
        // A non-numeric field among the first six also gives null.
        assertNull(TrackInfoFetchTask.parse("<html><body>12,1,forty,500,9,64,Song</body></html>"));
    }
}
