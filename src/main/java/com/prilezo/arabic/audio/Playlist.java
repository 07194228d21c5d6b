package com.prilezo.arabic.audio;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A playlist shared by the audio screen, AudioService and the playlist manager: the tracks, the
 * current track, the shuffle order and the shuffle and repeat modes.
 */
public class Playlist {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static Random random;

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * MANUAL is a press of next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    /** The storage key, the same in both names; playlists with the same key are the same list. */
    String id;
    String playlistId;
    String title;
    String description;
    String ownerName;
    String folder;
    PlaylistSource source;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> tracks = new ArrayList<>();
    /** Positions in tracks, in the order SHUFFLE plays them. */
    List<Integer> shuffleOrder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    int currentTrackIndex = -1;
    /** Playback position in the current track, in milliseconds. */
    int position;

    private Playlist() {
    }

    /**
     * Builds the playlist that the loader read from its file.
     */
    public Playlist(Serializer loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id", null);
        playlistId = id;
        title = json.optString("title", null);
        description = json.optString("description", null);
        ownerName = json.optString("ownerName", null);
        folder = json.optString("folder", null);
        source = json.has("source") ? PlaylistSource.valueOf(json.optString("source")) : null;
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        currentTrackIndex = json.optInt("currentTrackIndex", -1);
        position = json.optInt("position", 0);
        JSONArray items = json.optJSONArray("tracks");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            AudioItem track = new AudioItem(item.optString("uri", null), item.optString("title", null),
                    item.optString("description", null),
                    AudioItem.Source.fromType(item.optString("source", null), item.optString("uri", null)));
            track.artist = item.optString("artist", null);
            track.album = item.optString("album", null);
            track.year = item.optString("year", null);
            tracks.add(track);
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null && order.length() == tracks.size()) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Makes the random source that shuffle uses.
     */
    static void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the screen has saved its playlist: the file "&lt;screen class&gt;_playlist.json".
     */
    static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        return tracks == null ? 0 : tracks.size();
    }

    public AudioItem getItem(int index) {
        return index >= 0 && index < size() ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrackIndex);
    }

    public int getCurrentIndex() {
        return currentTrackIndex;
    }

    public void setCurrentIndex(int index) {
        currentTrackIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentTrackIndex;
    }

    /**
     * A track can be played when it exists and has a URI.
     */
    public boolean isIndexPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * Makes a new random shuffle order of all the tracks.
     */
    public void shuffle() {
        init();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * Moves to the next track in play order. ONE_TRACK repeats the track when it ends; at the end of
     * the list ALL_TRACKS and a manual press wrap to the start, while a track ending with OFF stops.
     *
     * @return false when there is no next track to play
     */
    public boolean advance(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentTrackIndex >= 0) {
            return true;
        }
        int next = orderPosition() + 1;
        if (next >= size()) {
            if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentTrackIndex = trackAt(next);
        return true;
    }

    /**
     * Moves to the previous track in play order; at the start only ALL_TRACKS wraps to the end.
     */
    public void previous() {
        if (size() == 0) {
            return;
        }
        int previous = orderPosition() - 1;
        if (previous < 0) {
            previous = repeatMode == RepeatMode.ALL_TRACKS && currentTrackIndex >= 0 ? size() - 1 : 0;
        }
        currentTrackIndex = trackAt(previous);
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    /** The current track's place in play order, -1 when there is none. */
    private int orderPosition() {
        return isShuffled() ? shuffleOrder.indexOf(currentTrackIndex) : currentTrackIndex;
    }

    private int trackAt(int orderPosition) {
        return isShuffled() ? shuffleOrder.get(orderPosition) : orderPosition;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("ownerName", ownerName);
        json.put("folder", folder);
        json.put("source", source == null ? null : source.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentTrackIndex", currentTrackIndex);
        json.put("position", position);
        JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            items.put(new JSONObject().put("uri", track.uri).put("title", track.title)
                    .put("description", track.description).put("artist", track.artist)
                    .put("album", track.album).put("year", track.year).put("source", track.source.name()));
        }
        json.put("tracks", items);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Reads a playlist from, or writes one to, its JSON file in the app's files directory.
     */
    public static class Serializer {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        volatile State state = State.PENDING;
        long lastModified;
        private final Playlist playlist;
        private JSONObject json;

        public Serializer() {
            this(null);
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file and records when it was last modified.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            state = State.RUNNING;
            lastModified = file.lastModified();
            byte[] data = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length && !isCancelled()) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(data, UTF8));
                new Playlist(this, context);
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }
            state = State.FINISHED;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(playlist.toJson().toString().getBytes(UTF8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Expands a playlist from the screen's track arrays, keeping its identity, current track,
     * modes and position.
     */
    public static class Expander {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        volatile State state = State.PENDING;
        int currentTrackIndex = -1;
        int position;
        RepeatMode repeat = RepeatMode.OFF;
        ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        private final PlaylistBuilder builder = new PlaylistBuilder(null);

        public Expander(String id, String title) {
            builder.storageKey = id;
            builder.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = State.RUNNING;
                builder.setTracks(files, titles, descriptions, trackTypes);
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion was cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            builder.repeatMode = repeat;
            builder.shuffleMode = shuffle;
            Playlist playlist = builder.build();
            if (playlist.isIndexPlayable(currentTrackIndex)) {
                playlist.currentTrackIndex = currentTrackIndex;
                playlist.position = position;
            }
            state = State.FINISHED;
            return playlist;
        }
    }

    /**
     * Builds a playlist from parallel track arrays.
     */
    public static class PlaylistBuilder {

        public enum Mode {
            STATIC
        }

        Mode mode = Mode.STATIC;
        String storageKey;
        String title;
        String ownerName;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * An activity's title becomes the playlist's title.
         */
        public PlaylistBuilder(Context context) {
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        /**
         * One track per file. Titles, descriptions and types that are missing for a file read as
         * empty and as the type its URI implies; extra ones are ignored.
         */
        public void setTracks(String[] uris, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; uris != null && i < uris.length; i++) {
                tracks.add(new AudioItem(uris[i], element(titles, i), element(descriptions, i),
                        AudioItem.Source.fromType(types != null && i < types.length ? types[i] : null, uris[i])));
            }
        }

        private static String element(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = storageKey;
            playlist.playlistId = storageKey;
            playlist.title = title;
            playlist.ownerName = ownerName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.tracks = new ArrayList<>(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
