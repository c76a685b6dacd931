/*
 * A Parcelable value for one playlist track: uri and type decide how the track is played and
 * whether two items count as the same track, while the text fields are only carried along.
 * TrackType maps the words of the track_types arrays to constants through fromWord, but parceling
 * stores the enum's name() instead, so the two spellings must not be mixed.
 */
package syvito.somaligabay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in the screen's asset folder, a remote audio file or a live
 * stream. The type words of the track_types arrays are "asset", "remote", "stream" and
 * "playlist" (an M3U list that the playlist expander replaces by its tracks).
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE_STREAM("stream"),
        PLAYLIST("playlist");

        public final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type named by a track_types word; an unknown or missing word is an asset. */
        public static TrackType fromWord(String word) {
            for (TrackType type : values()) {
                // The comparison is case sensitive and is called on the constant's word, so
                // fromWord("stream") gives LIVE_STREAM, while "Stream" or null falls through to
                // ASSET.
                if (type.word.equals(word)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /** Asset path relative to the playlist folder, or the URL of a remote file or stream. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * Must be set before writeToParcel is called, since type.name() throws on null.
     */
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A blank item standing for "no current track"; it is the same track as no other item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only REMOTE files can be downloaded; live streams are always played from their URL.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** Remote files and streams have a public URL worth sharing; an asset path is not one. */
    public boolean hasShareableUri() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    public boolean isSameTrack(AudioItem other) {
        // Two items with uri "a.mp3", one ASSET and one REMOTE, are different tracks; an item
        // whose uri is null matches nothing, not even itself.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null on either side gives false, so two nulls are not the same track.
        return a != null && a.isSameTrack(b);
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The three reads run left to right as uri, title and description; type stays null
            // until the last string is read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf expects the enum name written by writeToParcel, not a track_types word, and
            // throws on anything else.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
