package velvomex.dubstep.music.ru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream or an audio file, at a URL or, with a relative path, in
 * the playlist's asset folder. The stations keep one in their instance state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /** The track types of the stations' resource arrays: "stream" and "file". */
    public enum Type {
        STREAM, FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "stream" is a live stream; any other type is a file. */
        public static Type fromString(String type) {
            return "stream".equalsIgnoreCase(type) ? STREAM : FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same as no track of any playlist. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /** True when both are null, or both are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /** The same track: the same URI, title and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && eq(uri, other.uri) && eq(title, other.title) && type == other.type;
    }

    /** A URI with no scheme is a path in the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && !uri.contains("://");
    }

    /** Only http and https URIs can be downloaded to the cache. */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : Type.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
