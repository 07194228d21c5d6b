package com.prilezo.arabic.audio;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its URI, its titles and tags, and where it comes from. It travels in
 * Intents and in the saved instance state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from: a file packaged in the app's assets, a remote file, or a live
     * stream.
     */
    public enum Source {
        ASSET,
        REMOTE,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Maps a track type of the track_types arrays ("asset", "remote", "stream"). A missing or
         * unknown type is taken from the URI: one with a scheme is remote, anything else an asset.
         */
        static Source fromType(String type, String uri) {
            if (type != null) {
                for (Source source : values()) {
                    if (source.name().equalsIgnoreCase(type.trim())) {
                        return source;
                    }
                }
            }
            return uri != null && uri.contains("://") ? REMOTE : ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    /**
     * An item that matches no track, for comparisons when the player holds another playlist.
     */
    public static AudioItem placeholder() {
        return new AudioItem("", "", "", Source.REMOTE);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Streamable items are played from their URI over the network.
     */
    public boolean isStreamable() {
        return source == Source.REMOTE || source == Source.STREAM;
    }

    /**
     * Only remote files can be cached for offline play; a live stream has no end to download.
     */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /**
     * Trims the URI and decodes its escapes, so "a%20b.mp3 " and "a b.mp3" compare equal.
     */
    public static String normalizeUri(String uri) {
        return uri == null ? null : Uri.decode(uri.trim());
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equals(uri, other.uri)
                && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        return (uri == null ? 0 : uri.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
