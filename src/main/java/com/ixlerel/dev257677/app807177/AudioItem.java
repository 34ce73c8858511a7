/*
 * Holds one playable entry of a playlist: its uri, display texts and a Type that decides how it is
 * played. Type.parse picks the type from an explicit token or, failing that, from the uri's form.
 * Items are compared by type and uri through isSameAs/areSame, and travel between components as
 * Parcelables whose write and read orders mirror each other.
 */
package com.ixlerel.dev257677.app807177;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST || this == PODCAST;
        }

        /**
         * Parses a token of the track types array; an empty or unknown token is guessed from the uri.
         */
        public static Type parse(String token, String uri) {
            // Tokens are trimmed and lowercased, so " Stream " maps to STREAM. A null or unknown
            // token falls through to the uri rules.
            String t = (token != null) ? token.trim().toLowerCase(Locale.US) : "";
            switch (t) {
                case "asset":
                    return ASSET;
                case "file":
                    return FILE;
                case "stream":
                    return STREAM;
                case "playlist":
                    return PLAYLIST;
                case "podcast":
                    return PODCAST;
            }
            String u = (uri != null) ? uri.trim().toLowerCase(Locale.US) : "";
            // A uri without a scheme, such as "music/a.mp3", is treated as a bundled asset.
            if (!u.contains("://")) {
                return ASSET;
            }
            int query = u.indexOf('?');
            String path = (query >= 0) ? u.substring(0, query) : u;
            if (path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls")) {
                return PLAYLIST;
            }
            if (path.endsWith(".rss") || path.endsWith(".xml")) {
                return PODCAST;
            }
            // Any other uri with a scheme counts as a plain downloadable FILE.
            return FILE;
        }
    }

    /**
     * One shared instance with public, mutable fields is returned by empty(), so a change to it is
     * seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same. A null and a non-null item do not.
        return (a == b) || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, not even an item with a null uri.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    public boolean isShareable() {
        return type != Type.ASSET;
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
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // type must be non-null here. It is written by name and restored with valueOf.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order exactly. The constructor's null type is
            // replaced four lines below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
