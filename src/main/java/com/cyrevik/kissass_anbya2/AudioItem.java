/*
 * Holds one track's URL, display strings and Type, and answers the Type-based questions: whether
 * the track can be cached, whether its URL is shown, and whether it is an asset. Two items are the
 * same track by URL plus title, not by object identity. Parcelling writes the seven fields in a
 * fixed order, the Type as its enum name, and CREATOR must read them back in exactly that order.
 */
package com.cyrevik.kissass_anbya2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, so screens can keep it in a Bundle and send it in intents.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, read from the values of the Audio&lt;N&gt;_track_types arrays. */
    public enum Type {
        /** A bundled file under the playlist's asset folder. */
        ASSET,
        /** A file at an http(s) URL; it can be cached. */
        REMOTE,
        /** A live stream URL. */
        LIVE,
        /** An m3u or pls playlist whose entries become tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** Parses a track type value such as "asset" or "live". */
        static Type parse(String value) {
            // Trimming and Locale.US upper-casing make " live " parse as LIVE whatever the device
            // locale is. An unknown value makes valueOf throw IllegalArgumentException.
            return valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    public String url;
    public String title;
    public String description;
    /**
     * artist, album and year are not set by the constructor; they start null unless set later, as
     * CREATOR does.
     */
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same as no track. */
    public static AudioItem empty() {
        // Its null URL means this item never matches any item, not even another empty one.
        return new AudioItem(null, null, null, Type.ASSET);
    }

    /** Null-safe: are both items the same track? */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // areSame(null, null) is false, as is any pair whose first item is null.
        return a != null && a.isSameAs(b);
    }

    /** The same track: the same URL and title, in this list or in a copy of it. */
    public boolean isSameAs(AudioItem other) {
        // Titles are compared with TextUtils.equals, so two null titles match. Description,
        // artist, album, year and type are ignored.
        return other != null && url != null && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    /** Can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** The URL means something to a listener, so share and now-playing texts show it. */
    public boolean showUrl() {
        return type != Type.ASSET;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be set, because name() on null throws.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings follow the write order (url, title, description). type is
            // passed as null and is set from the last string.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws if the written name is not a Type constant.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
