package com.SelvoVan;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. For a bundled file the url is the file name under the playlist's
 * audio folder in the assets; otherwise it is the address of the file or of the live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, one word a track in R.array.Audio71720_track_types.
     */
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // "asset", "remote" or "stream", in any case.
        static Type fromWord(String word) {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    String title;
    String description;
    String url;
    String artist;
    String album;
    String year;
    Type type = Type.ASSET;

    AudioItem() {
    }

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    // A remote file can be kept in the audio cache; bundled files and live streams cannot.
    boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    // The name of a bundled file means nothing to the person a share goes to.
    boolean includeUrlInShare() {
        return type != Type.ASSET;
    }

    /**
     * Trimmed, without trailing slashes; null gives "". Callers compare the results ignoring case.
     */
    static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String normalized = url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * The same track: the same kind and the same address, however it is spelled.
     */
    static boolean sameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.type == b.type && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /**
     * Equal when the track reads the same in the arrays: kind, address, title and description.
     * Metadata found later (artist, album, year) does not count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return (url != null ? url.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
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
