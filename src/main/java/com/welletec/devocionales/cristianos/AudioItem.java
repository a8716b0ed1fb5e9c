package com.welletec.devocionales.cristianos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: where it is (uri) and what to show for it.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track; the names are the values of the track_types resource array. */
    public enum Type {
        AUDIO_FILE, LIVE_STREAM, UNSUPPORTED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", null, Type.AUDIO_FILE);

    public String uri;
    public String title, description, artist, album, date;
    /** Length in seconds, 0 when unknown. */
    public long duration;
    public Type type;

    private AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri != null ? uri : "";
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.AUDIO_FILE;
    }

    /**
     * Gets the shared empty item (uri and title "").
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe {@link #isSameAs}: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isLocal() {
        return uri.startsWith("file://") || uri.startsWith("/");
    }

    /** A non-empty uri that is neither remote nor local is a path in the app's assets. */
    public boolean isAsset() {
        return uri.length() > 0 && !isRemote() && !isLocal();
    }

    public boolean isUnsupported() {
        return type == Type.UNSUPPORTED;
    }

    /** Two items are the same track when their uris are equal. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri);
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
        return uri.equals(other.uri) && duration == other.duration && type == other.type
            && EqualityUtils.equal(title, other.title)
            && EqualityUtils.equal(description, other.description)
            && EqualityUtils.equal(artist, other.artist)
            && EqualityUtils.equal(album, other.album)
            && EqualityUtils.equal(date, other.date);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {uri, title, description, artist, album, date, duration, type});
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
        dest.writeString(date);
        dest.writeLong(duration);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readLong();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Builds an item; a null uri becomes "" and a null type AUDIO_FILE.
     */
    public static class Builder {
        public String uri, title, description;
        public Type type;

        public AudioItem build() {
            return new AudioItem(uri, title, description, type);
        }
    }
}
