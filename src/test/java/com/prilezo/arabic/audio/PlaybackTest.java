/*
 * Exercises AudioService through the Audio66753 screen. Each test opens the screen through
 * TestHost, taps tracks or controls, runs the service intents those taps started, and then checks
 * both the service's state and the screen's views. A receiver registered in setUp turns every
 * STATE_CHANGED broadcast into an entry of states, so the order of playback states can be compared
 * as a list. Time moves by idling the main looper, which is what lets track ends, the pause blink
 * and posted updates happen. The last tests reach the service directly to cover loading an unheld
 * playlist, broadcasts for another playlist, and time formatting.
 */
package com.prilezo.arabic.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through AudioService, each job started from the launcher's tile with the real service
 * bound to the screen; then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix of the service's broadcast actions; STATE_CHANGED and ERROR are appended to it.
     */
    private static final String BROADCAST = "com.prilezo.arabic.audio.broadcast.";

    private Audio66753 screen;
    /**
     * Filled in arrival order by the setUp receiver; JUnit makes a new instance per test, so
     * states from earlier tests don't carry over.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.bindServices();
        LocalBroadcastManager.getInstance(TestHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.prilezo.arabic.audio.extra.STATE"));
            }
        }, new IntentFilter(BROADCAST + "STATE_CHANGED"));
    }

    private void open() {
        screen = TestHost.openAudioScreen().get();
    }

    private void tapTrack(int position) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates view holders only once laid out, so measuring and laying it out
        // at 480 by 1600 makes the holder for position exist before it is looked up.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A tap only starts service intents; running them is what makes the service prepare and
        // play.
        TestHost.runStartedServices();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        TestHost.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String title(int track) {
        return screen.getResources().getStringArray(R.array.Audio66753_track_titles)[track];
    }

    private static void finishTrack() {
        // 61 simulated seconds is past the 1:00 total that tappingATrackPlaysIt shows for a track,
        // so the track's end is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        open();
        tapTrack(1);
        // One tap must broadcast Preparing then Playing, and nothing else.
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals(title(1), text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // A 60000 ms track gives a seek bar maximum of 60000 and a total that reads 1:00.
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(title(1), TestHost.audioService.getCurrentItem().title);
    }

    @Test
    public void pauseBlinksPlayResumesAndStopEmptiesTheTitle() throws Exception {
        open();
        tapTrack(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, TestHost.audioService.getState());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While paused the current time blinks: after 500 ms its visibility must differ from
        // before, whichever way it toggled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());
        int position = TestHost.audioService.getPosition();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, TestHost.audioService.getState());
        // Resuming must not move the position backwards, so play continues from the paused point
        // rather than from the start.
        assertTrue(TestHost.audioService.getPosition() >= position);
        // Stop is a toolbar menu item, so it is invoked through onOptionsItemSelected instead of a
        // click.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.stop));
        TestHost.runStartedServices();
        assertEquals("Stopped", states.get(states.size() - 1));
        // After stop the title is empty and the play button is shown again.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void prevAndNextGoThroughTheService() throws Exception {
        open();
        tapTrack(1);
        click(R.id.next);
        assertEquals(title(2), TestHost.audioService.getCurrentItem().title);
        click(R.id.prev);
        // From track 1, next gives 2, then two prev steps give 1 and then 0.
        click(R.id.prev);
        assertEquals(title(0), TestHost.audioService.getCurrentItem().title);
        assertEquals(title(0), text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksAndPositionChangesMoveIt() throws Exception {
        open();
        tapTrack(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a drag to 30000 ms; the service
        // position, the 0:30 label and the bar's progress must then all agree.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        TestHost.idle();
        assertEquals(30000, TestHost.audioService.getPosition());
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, seekBar.getProgress());
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() throws Exception {
        open();
        // Two taps on the repeat indicator select a mode in which the end of track 2 carries on
        // with track 0; the third tap below selects one in which the end stops playback.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        tapTrack(2);
        finishTrack();
        assertEquals(title(0), TestHost.audioService.getCurrentItem().title);
        assertTrue(TestHost.audioService.isPlaying());
        screen.findViewById(R.id.indicator_repeat).performClick();
        tapTrack(2);
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, TestHost.audioService.getState());
    }

    @Test
    public void aPlayerErrorIsShownAsTheTitle() throws Exception {
        open();
        tapTrack(0);
        // The player field is private, so it is read by reflection to fire its error listener as a
        // MediaPlayer failure would.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        shadowOf((MediaPlayer) field.get(TestHost.audioService)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        TestHost.idle();
        // The error message replaces the title and is formatted with the failing track's name.
        assertEquals(screen.getString(R.string.error_playing_track, title(0)), text(R.id.track_title));
    }

    @Test
    public void aPlayForAnUnheldPlaylistLoadsItFirst() throws Exception {
        open();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.storageKey = "saved";
        // Two tracks, so index 1 in the play intent names Three.
        builder.setTracks(new String[] {"lesson1.wav", "lesson3.wav"}, new String[] {"One", "Three"}, null, null);
        Audio66753_PlaylistManager.setCurrentPlaylist(builder.build());
        // Saving writes the current playlist to other_playlist.json, which the load intent reads
        // back later.
        TestHost.app().startService(new Intent("com.prilezo.arabic.audio.Audio66753.PlaylistManager.action.SAVE", null,
                TestHost.app(), Audio66753_PlaylistManager.class)
                .putExtra("com.prilezo.arabic.audio.PlaylistManager.extra.FILENAME", "other_playlist.json"));
        TestHost.runStartedServices();

        Intent load = Audio66753_PlaylistManager.createLoadIntent(TestHost.app(), "other_playlist.json");
        // The play intent names a playlist id the service does not hold, plus a PendingIntent that
        // loads it; the service must run the load before choosing index 1.
        Intent play = new Intent(TestHost.audioService.getPlayAction(), null, TestHost.app(), AudioService.class)
                .putExtra("com.prilezo.arabic.audio.extra.TRACK_INDEX", 1)
                .putExtra("com.prilezo.arabic.audio.extra.PLAYLIST_ID", "saved")
                .putExtra("com.prilezo.arabic.audio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(TestHost.app(), IdGenerator.next(), load, 0));
        TestHost.app().startService(play);
        TestHost.runStartedServices();
        assertEquals("Three", TestHost.audioService.getCurrentItem().title);
        assertEquals("saved", TestHost.audioService.getPlaylist().playlistId);
    }

    @Test
    public void theScreenIgnoresBroadcastsOfAnotherPlaylist() {
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(null);
        other.storageKey = "another";
        other.setTracks(new String[] {"x.wav"}, null, null, null);
        // The service holds a playlist keyed another before the screen opens, so broadcasts from
        // the service concern a playlist other than the screen's.
        TestHost.audioService.setPlaylist(other.build());
        open();
        String before = text(R.id.track_title);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(BROADCAST + "ERROR")
                .putExtra("com.prilezo.arabic.audio.extra.ERROR_MESSAGE", "failure elsewhere"));
        TestHost.idle();
        // An ERROR broadcast, which sets the title in aPlayerErrorIsShownAsTheTitle, must leave it
        // unchanged here.
        assertEquals(before, text(R.id.track_title));
    }

    @Test
    public void timesReadAsMinutesAndSeconds() {
        // -1 clamps to 0:00; 9999 ms truncates to 9 s, 0:09; 725000 ms is 725 s, 12:05; 3601000 ms
        // is 3601 s and gains an hour field, 1:00:01.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("12:05", TimeFormatter.format(725000));
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }
}
