/*
 * Robolectric tests that open the audio screen through TestHost and check its track list, modes,
 * sharing, navigation, refresh and saved-playlist handling, then the Playlist and Expander rules
 * beneath them. setUp binds the services and collects the playlist manager's local broadcasts into
 * one list, so tests can check the last or first answer. The helpers read the playlist the list
 * adapter shows, lay the RecyclerView out so rows exist, and read the toolbar menu and the
 * screen's preferences. savePlaylist writes a playlist file through the manager's SAVE action.
 * Tests that depend on loading call TestHost.runStartedServices after open, so that the service
 * starts the screen queued actually run.
 */
package com.prilezo.arabic.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio screen's jobs, each started from the launcher's tile: the track list, shuffle, repeat,
 * share, prev/next, refresh and the saved playlist; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Name of the playlist file in the app's files directory; tests delete it, age it or overwrite
     * it to steer the manager's load.
     */
    private static final String PLAYLIST_FILE = "Audio66753_playlist.json";
    /**
     * Storage key of the saved playlist; the stale test also sends it as PLAYLIST_ID so the queued
     * play refers to this list.
     */
    private static final String KEY = "Audio66753/playlist_483023_492409_66753";
    /**
     * Prefix of the manager's actions and broadcasts; it ends in a dot, so LM + "action.SAVE" is a
     * full action name.
     */
    private static final String LM = "com.prilezo.arabic.audio.Audio66753.PlaylistManager.";

    private ActivityController<Audio66753> controller;
    private Audio66753 screen;
    /**
     * Filled by the receiver on the main thread in arrival order; loadAnswersByTheFileAge clears
     * it before each load so index 0 is that load's answer.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.bindServices();
        IntentFilter filter = new IntentFilter(LM + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(LM + "broadcast.PLAYLIST_LOADED");
        filter.addAction(LM + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(LM + "broadcast.ERROR");
        // An intent matches only if all its categories are in the filter, so this admits
        // broadcasts that carry CATEGORY_DEFAULT; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void open() {
        controller = TestHost.openAudioScreen();
        screen = controller.get();
    }

    private Playlist shown() {
        // Reads the adapter's own playlist field, so assertions see exactly what the list
        // displays.
        return ((PlaylistAdapter) list().getAdapter()).playlist;
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no view holders and row() would
        // get null; the fixed 480 by 1600 bounds decide how many rows exist.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private View row(int position) {
        // The position must lie within the laid-out area, or findViewHolderForAdapterPosition
        // returns null and this throws.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private String pref(String key) {
        // The screen keeps PLAYLIST_MODE and REPEAT_MODE in this preferences file; null means the
        // key was never written.
        return TestHost.app().getSharedPreferences("com.prilezo.arabic.audio.AudioActivity", 0).getString(key, null);
    }

    private String[] array(int id) {
        return screen.getResources().getStringArray(id);
    }

    /** Saves a playlist of the given tracks through the playlist manager, as leaving the screen does. */
    private static void savePlaylist(AudioItem... tracks) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.storageKey = KEY;
        Playlist playlist = builder.build();
        playlist.tracks.addAll(Arrays.asList(tracks));
        // SAVE writes the manager's current playlist, so it is set before the service is started.
        Audio66753_PlaylistManager.setCurrentPlaylist(playlist);
        TestHost.app().startService(new Intent(LM + "action.SAVE", null, TestHost.app(), Audio66753_PlaylistManager.class)
                .putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE));
        // startService only records the start; running it here makes the file exist before the
        // test goes on.
        TestHost.runStartedServices();
    }

    private static AudioItem track(String title) {
        // The file name is the title with spaces turned to underscores, e.g. "Saved track" gives
        // "Saved_track.wav".
        return new AudioItem(title.replace(' ', '_') + ".wav", title, "", AudioItem.Source.ASSET);
    }

    @Test
    public void opensWithTitleControlsAndTheTracksOfTheArrays() {
        open();
        assertEquals(screen.getString(R.string.Audio66753_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // One row per entry of the titles array, in the array's order.
        String[] titles = array(R.array.Audio66753_track_titles);
        assertEquals(titles.length, shown().size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
    }

    @Test
    public void shuffleButtonAndMenuSetTheShuffleMode() {
        open();
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        // Kept to show that turning shuffle on changes the indicator's tint.
        Object offFilter = ((android.widget.ImageView) shuffle).getColorFilter();
        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown().shuffleMode);
        // The shuffle order holds one entry per track.
        assertEquals(shown().size(), shown().shuffleOrder.size());
        assertFalse(offFilter.equals(((android.widget.ImageView) shuffle).getColorFilter()));
        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

        // The menu path sets the mode too; onPrepareOptionsMenu must run before the checked state
        // reflects it.
        screen.onOptionsItemSelected(menu().findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown().shuffleMode);
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsTheRepeatMode() {
        open();
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Starting from the default, each click moves ONE_TRACK, ALL_TRACKS, OFF; toasts, playlist
        // mode and the audio service's mode follow in step.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], shown().repeatMode);
            assertEquals(modes[i], TestHost.audioService.getRepeatMode());
        }
        screen.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheAppNameAndTheRowMenuSharesItsTrack() {
        open();
        screen.onOptionsItemSelected(menu().findItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With nothing playing the shared text names the app.
        assertEquals("Listening to " + screen.getString(R.string.app_name), sent.getStringExtra(Intent.EXTRA_TEXT));

        ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        row(1).createContextMenu(rowMenu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < rowMenu.size(); i++) {
            entries.add(rowMenu.getItem(i).getTitle().toString());
        }
        // The row menu has two entries in this order, so index 1 is Share.
        assertEquals(Arrays.asList("Track info", "Share"), entries);
        screen.onContextItemSelected(rowMenu.getItem(1));
        assertEquals("Listening to " + array(R.array.Audio66753_track_titles)[1],
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void prevAndNextMoveTheListWhenTheServicePlaysAnotherList() {
        // The service is given a different one-track list (key "another"), so the screen's own
        // list is not the one playing.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(null);
        other.storageKey = "another";
        other.setTracks(new String[] {"x.wav"}, null, null, null);
        TestHost.audioService.setPlaylist(other.build());
        open();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        assertEquals(1, shown().getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        assertEquals(0, shown().getCurrentIndex());
        // Only the current row shows its marker; the other uses INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.track_current).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.track_current).getVisibility());
        Intent started;
        // Drains every recorded service start; String.valueOf turns a null action into "null" so
        // matches cannot throw. None may end in NEXT or PREV, as the buttons only moved the
        // screen's list.
        while ((started = shadowOf(TestHost.app()).getNextStartedService()) != null) {
            assertFalse(String.valueOf(started.getAction()).matches(".*(NEXT|PREV)"));
        }
    }

    @Test
    public void refreshExpandsTheArraysSavesAndShowsProgressUntilDone() throws Exception {
        // A one-track saved list is loaded first, so the later row check proves the refresh
        // replaced it with the arrays.
        savePlaylist(track("Saved track"));
        open();
        TestHost.runStartedServices();
        MenuItem refresh = menu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // An expanded action view is the progress shown while the refresh runs.
        assertTrue(refresh.isActionViewExpanded());
        Intent expand = shadowOf(TestHost.app()).getNextStartedService();
        assertEquals(LM + "action.EXPAND", expand.getAction());
        // Deleted so the exists check below proves EXPAND wrote the file anew.
        new File(screen.getFilesDir(), PLAYLIST_FILE).delete();
        // getNextStartedService took the intent off the queue, so it is started again for
        // runStartedServices to run.
        TestHost.app().startService(expand);
        TestHost.runStartedServices();
        assertEquals(LM + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(Arrays.asList(array(R.array.Audio66753_track_titles)).get(2), shown().getItem(2).title);
        assertTrue(new File(screen.getFilesDir(), PLAYLIST_FILE).exists());
        // The progress view collapses once the expanded broadcast has come.
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aFreshSavedPlaylistIsLoadedAndSavedAgainOnLeaving() throws Exception {
        savePlaylist(track("Saved track"));
        open();
        // Runs the LOAD that opening the screen queued.
        TestHost.runStartedServices();
        assertEquals(LM + "broadcast.PLAYLIST_LOADED", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(1, shown().size());
        assertEquals("Saved track", ((TextView) row(0).findViewById(R.id.track_row_title)).getText().toString());
        // Leaving the screen queues a SAVE of its playlist.
        controller.pause().stop();
        Intent save = shadowOf(TestHost.app()).getNextStartedService();
        assertEquals(LM + "action.SAVE", save.getAction());
    }

    @Test
    public void aStaleSavedPlaylistIsRebuiltFromTheArraysAndAPlayWaitingForItPlays() throws Exception {
        savePlaylist(track("Old track"));
        // The file is set two days back, old enough that the screen rebuilds the list from the
        // arrays.
        new File(TestHost.app().getFilesDir(), PLAYLIST_FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // A play of track index 1 for this playlist is queued before the screen opens; after the
        // rebuild the service plays the arrays' second title.
        TestHost.app().startService(new Intent(TestHost.audioService.getPlayAction(), null, TestHost.app(), AudioService.class)
                .putExtra("com.prilezo.arabic.audio.extra.TRACK_INDEX", 1)
                .putExtra("com.prilezo.arabic.audio.extra.PLAYLIST_ID", KEY));
        open();
        TestHost.runStartedServices();
        assertEquals(array(R.array.Audio66753_track_titles).length, shown().size());
        // The rebuilt list starts sequential, whatever the stale file held.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown().shuffleMode);
        assertEquals(array(R.array.Audio66753_track_titles)[1], TestHost.audioService.getCurrentItem().title);
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        open();
        screen.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
        // No track has played, so the toast reports there is no current track.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** The manager's answer to a load, by the saved file's age and state. */
    @Test
    public void loadAnswersByTheFileAge() throws Exception {
        File file = new File(TestHost.app().getFilesDir(), PLAYLIST_FILE);
        // Each pass sets up the file for one status: saved now, saved then set an hour back,
        // deleted, or overwritten with broken JSON. NOT_FOUND skips the save because the STALE
        // pass left a file to delete.
        String[] expected = {"FRESH", "STALE", "NOT_FOUND", "ERROR_LOADING"};
        for (String status : expected) {
            if (!status.equals("NOT_FOUND")) {
                savePlaylist(track("A"));
            }
            if (status.equals("STALE")) {
                // 3,600,000 ms is an hour, well past the 60,000 ms maximum age sent below.
                file.setLastModified(System.currentTimeMillis() - 3600000L);
            } else if (status.equals("NOT_FOUND")) {
                file.delete();
            } else if (status.equals("ERROR_LOADING")) {
                FileOutputStream out = new FileOutputStream(file);
                // Not valid JSON, so the load fails to parse and answers ERROR_LOADING.
                out.write("{not json".getBytes("UTF-8"));
                out.close();
            }
            broadcasts.clear();
            TestHost.app().startService(new Intent(LM + "action.LOAD", null, TestHost.app(), Audio66753_PlaylistManager.class)
                    .putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE)
                    .putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 60000L));
            TestHost.runStartedServices();
            Intent answer = broadcasts.get(0);
            if (status.equals("FRESH")) {
                assertEquals(LM + "broadcast.PLAYLIST_LOADED", answer.getAction());
                // A fresh load becomes the manager's current playlist.
                assertEquals("A", Audio66753_PlaylistManager.getCurrentPlaylist().getItem(0).title);
            } else {
                assertEquals(LM + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
                // Any other outcome comes as PLAYLIST_NOT_LOADED with the reason in STATUS.
                assertEquals(status, answer.getStringExtra("com.prilezo.arabic.audio.PlaylistManager.extra.STATUS"));
            }
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.setTracks(new String[] {"a", "b", "c"}, null, null, null);
        Playlist list = builder.build();
        // With repeat OFF at the last index, an automatic advance stops (false) while a manual one
        // wraps 2 to 0; previous at 0 stays at 0.
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats on automatic advance, staying on 0, but a manual advance still moves
        // to 1.
        assertTrue(list.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: automatic advance 2 to 0, previous 0 to 2.
        list.setCurrentIndex(2);
        assertTrue(list.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Play order 2, 0, 1: from track 2 a manual advance gives 0; two previous steps go 0 to 2,
        // then wrap to 1.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        list.previous();
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void expandingMismatchedArraysKeepsOneTrackPerFile() {
        Playlist.Expander expander = new Playlist.Expander(KEY, "Title");
        // Three files with only two titles, no third array entries and one fourth entry; every
        // file still yields a track.
        Playlist list = expander.expand(new String[] {"a.wav", "http://127.0.0.1/b.mp3", "c.wav"},
                new String[] {"A", "B"}, new String[0], new String[] {"stream"}).build();
        assertEquals(3, list.size());
        // A file with no title gets an empty one.
        assertEquals("", list.getItem(2).title);
        // The single fourth-array entry "stream" marks the first track as a stream; the http file
        // is REMOTE and the .wav file an ASSET.
        assertTrue(list.getItem(0).source.isStream());
        assertEquals(AudioItem.Source.REMOTE, list.getItem(1).source);
        assertEquals(AudioItem.Source.ASSET, list.getItem(2).source);
        // Sameness goes by the key alone: a list built from null arrays and a null title still
        // counts as the same playlist.
        assertTrue(list.isSamePlaylist(new Playlist.Expander(KEY, null).expand(null, null, null, null).build()));
    }

    @Test
    public void describeItemNamesTheTagsThatTheTrackHas() throws Exception {
        open();
        // describeItem is private, so it is reached by reflection.
        Method describe = Audio66753.class.getDeclaredMethod("describeItem", AudioItem.class);
        describe.setAccessible(true);
        AudioItem item = new AudioItem("song.wav", "Song", "", AudioItem.Source.ASSET);
        item.artist = "Ann";
        item.year = "1999";
        // The artist is used when present, else the album, and the year is appended in
        // parentheses.
        assertEquals("Listening to Song (Ann, 1999)", describe.invoke(screen, item));
        item.artist = null;
        item.album = "Live";
        assertEquals("Listening to Song (Live, 1999)", describe.invoke(screen, item));
        AudioItem stream = new AudioItem("http://127.0.0.1/radio", "Radio", "", AudioItem.Source.STREAM);
        // For a stream the URI follows the title; with an empty title only the URI remains.
        assertEquals("Listening to Radio http://127.0.0.1/radio", describe.invoke(screen, stream));
        stream.title = "";
        assertEquals("Listening to http://127.0.0.1/radio", describe.invoke(screen, stream));
        // A null item still yields text.
        assertNotNull(describe.invoke(screen, (Object) null));
    }
}
