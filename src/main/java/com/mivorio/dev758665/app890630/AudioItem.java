/*
 * Holds one playlist track's uri, display text and Source, and is passed between components as a
 * Parcelable. fromType chooses the Source from a type string and falls back to the uri's scheme.
 * isSameItem and areSame compare only source and uri, so changed titles or metadata still count as
 * the same track. writeToParcel and CREATOR must handle the same seven strings in the same order.
 */
package com.mivorio.dev758665.app890630;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or stream of a playlist: an asset in the playlist's folder, a remote file, or a live
 * (possibly Shoutcast) stream, named by its uri.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the names are the values of the *_track_types arrays. */
    public enum Source {
        ASSET("asset"),
        REMOTE_FILE("remote"),
        LIVE_STREAM("stream"),
        SHOUTCAST("shoutcast");

        /**
         * The lowercase word that fromType matches against a track's type string, ignoring case;
         * it is not the text written into a Parcel.
         */
        public final String typeName;

        Source(String typeName) {
            this.typeName = typeName;
        }

        /** A live stream has no end and no fixed content; Shoutcast streams are live too. */
        public boolean isLiveStream() {
            return this == LIVE_STREAM || this == SHOUTCAST;
        }

        /** The source for a track type; an unknown or missing type goes by the uri. */
        public static Source fromType(String type, String uri) {
            // Example: type "Stream" gives LIVE_STREAM because of equalsIgnoreCase; a null type
            // matches nothing and falls through.
            for (Source source : values()) {
                if (source.typeName.equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return isWebUri(uri) ? REMOTE_FILE : ASSET;
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item that stands for no track; it is the same item as no real track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    private static boolean isWebUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for the asset files packaged in the playlist's folder. */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isShoutcast() {
        return source == Source.SHOUTCAST;
    }

    /** True for web tracks, which the audio cache can download; callers leave out live streams. */
    public boolean isCacheable() {
        return isWebUri(uri);
    }

    /** The same track: the same uri from the same kind of source. */
    public boolean isSameItem(AudioItem other) {
        // Title, album, artist and description are ignored, so an edited copy of a track still
        // matches; two null uris count as equal.
        return other != null && source == other.source
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /** Like isSameItem, where two nulls are the same and null is not the same as an item. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum constant's name is written, not typeName, because createFromParcel turns it
        // back with Source.valueOf.
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the first three reads fill uri, title and
            // description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            // The optional metadata comes after the source, matching the last three writes.
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
