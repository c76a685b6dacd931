/*
 * Value holder for one track's tags. from reads them from a prepared MediaMetadataRetriever, trims
 * each one, maps missing tags to "" and fills gaps in artist and year from other keys.
 */
package syvito.somaligabay;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file. No field is null: a missing tag is "".
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    public TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Builds a TrackInfo from a retriever whose data source is already set. The artist falls back
     * to the album artist and then the author; the year falls back to the first 4 characters of
     * the date (for example "20240131T000000.000Z" gives "2024").
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // A tag of only spaces trims to "" and so also triggers the fallback.
        if (artist.length() == 0) {
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        if (artist.length() == 0) {
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        }

        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            // Only a date longer than 4 characters is cut. Shorter ones, such as "2024" itself or
            // an empty date, are used whole.
            year = date.length() > 4 ? date.substring(0, 4) : date;
        }

        return new TrackInfo(
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                artist,
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year,
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for an absent key, and that null becomes "" here, which is
        // why every field built by from is non-null.
        return value != null ? value.trim() : "";
    }
}
