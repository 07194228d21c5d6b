/*
 * Takes commands as start intents and plays the tracks of a Playlist that bound clients hand it
 * with setPlaylist. A PLAY that names a playlist it does not hold stores the request as pending
 * and fires the request's load intent. The playlist manager later calls onPlaylistLoaded or
 * onPlaylistExpanded on its worker thread, and the pending track starts once that call is posted
 * to the main thread. Each track gets a fresh MediaPlayer that is prepared asynchronously;
 * onCompletion asks the playlist for the next index and onError tears the player down. Every state
 * change goes through setState, which mirrors it into playlist.playerState and broadcasts it.
 */
package com.prilezo.arabic.audio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Clients bind it to hand it their playlist and start it with
 * the PLAY, PAUSE, STOP, PREV and NEXT actions; it tells them what it does through local broadcasts
 * (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel in the STATE extra of STATE_CHANGED and are read back with valueOf.
     */
    public enum PlaybackState {
        /**
         * Set by play() before prepareAsync and kept until onPrepared starts the player or onError
         * stops it.
         */
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * The getters at the end of the class hand these strings to clients, so the intents they build
     * match the checks in onStartCommand.
     */
    private static final String ACTION_PREFIX = "com.prilezo.arabic.audio.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String BROADCAST_PREFIX = "com.prilezo.arabic.audio.broadcast.";
    private static final String EXTRA_PREFIX = "com.prilezo.arabic.audio.extra.";

    /** The running service, which the playlist manager's worker thread hands loaded playlists. */
    private static volatile AudioService instance;

    /** The track a PLAY without a TRACK_INDEX plays. */
    int trackIndex;
    /**
     * Null until setPlaylist or a pending load supplies one, so every action and getter checks it
     * first.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer; resume, seekTo, getPosition and getDuration
     * call the player only while it is set.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Defaults to false, so a START is ignored until a client calls setAutoResume(true).
     */
    private boolean autoResume;
    /** A PLAY that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * Only read when pendingPlaylistId matches the loaded playlist.
     */
    private int pendingTrackIndex;
    /**
     * Bound to the main looper so that playPending's worker-thread callbacks touch the fields on
     * the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /**
     * Called on the playlist manager's worker thread with a playlist it loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        playPending(playlist);
    }

    /**
     * Called on the playlist manager's worker thread with a playlist it expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        playPending(playlist);
    }

    /**
     * Plays the waiting track once the playlist its PLAY named arrives.
     */
    private static void playPending(final Playlist loaded) {
        // The volatile field is read once, so an onDestroy that clears it mid-call cannot turn the
        // posted reference null.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The id is checked on the main thread, so a playlist that a later PLAY has
                    // superseded, or whose load was cancelled, is dropped. A null pending id never
                    // matches.
                    if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", trackIndex);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // With playlist "A" held and paused at index 2: a PLAY naming "B" waits for B to load,
            // a PLAY with no id and index 2 resumes, and any other PLAY restarts play(index) from
            // the track's beginning.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                requestPlaylist(playlistId, index, intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT"));
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // previous() moves the current index, and play() then ignores it if that index is
                // not playable.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_START.equals(action)) {
            // Only a paused track resumes, and only once a client has enabled auto-resume.
            if (autoResume && state == PlaybackState.Paused) {
                resume();
            }
        }
        // After the process is killed the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already have replaced the field, so only this one's own reference
        // is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // Stored even without a load intent, so a playlist that arrives by another path still
        // starts the track.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent will bring no playlist, so the wait ends and a late callback
                // with that id is ignored.
                pendingPlaylistId = null;
            }
        }
    }

    /**
     * Starts the track at index: an asset through its file descriptor, anything else by its URI.
     */
    private void play(int index) {
        // An unplayable index or a missing playlist is dropped silently, without any state or
        // error broadcast.
        if (playlist == null || !playlist.isIndexPlayable(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The previous player is released before a new one is made, so only one MediaPlayer exists
        // at a time.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // For example, folder "audio" and uri "01.mp3" give the asset path "audio/01.mp3";
                // an empty or null folder uses the uri alone.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // By this point setDataSource has taken the descriptor's range, so the descriptor
                // is closed here.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast before prepareAsync, so clients see it ahead of the Playing
            // that onPrepared sends.
            setState(PlaybackState.Preparing);
            sendBroadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getCurrentTitle());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be opened is handled like a player error: the player is
            // released, the state becomes Stopped and ERROR is broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            if (playlist != null) {
                // The paused position is kept in the playlist, where it outlives this player.
                playlist.position = player.getCurrentPosition();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (player != null && prepared) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // This ends the started state; bound clients still hold the service until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when no player exists, so the prepared guards never reach a null or released
        // player.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Playback starts at the beginning; the position saved by pause is not restored here.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the repeat and shuffle modes pick the next one, or playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC, unlike NEXT's MANUAL, lets the playlist's repeat and shuffle modes decide
        // whether another track follows.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = getCurrentTitle();
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendBroadcast("ERROR", "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to the next track.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // Always 0 for this player.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String name, String extra, String value) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.putExtra(EXTRA_PREFIX + extra, value);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Active unless it holds a paused track, which a new play request should not take over.
     */
    public boolean isActive() {
        // Preparing, Playing and Stopped all count as active.
        return state != PlaybackState.Paused;
    }

    /**
     * Whether a track is loaded: preparing, playing or paused.
     */
    public boolean isLoaded() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isStream();
    }

    /**
     * @return the position in milliseconds, or -1 while unknown
     */
    public int getPosition() {
        // For example, while the track is still preparing this returns -1 rather than asking the
        // player.
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in milliseconds, or -1 while unknown
     */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        if (player != null && prepared) {
            player.seekTo(milliseconds);
            // POSITION_CHANGED is sent only when a seek actually reached the player.
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", milliseconds);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, its URI when it has none, or "" with no track.
     */
    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // An empty title counts as missing, so "" falls back to the track's URI.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a START resumes a paused track.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Without a playlist these report the defaults, and setRepeatMode changes nothing.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
