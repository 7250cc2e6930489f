package velvomex.dubstep.music.ru;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track-info dialog shows; a tag the file lacks is null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /** Reads the tags of the file the retriever has been given. */
    TrackInfo(MediaMetadataRetriever retriever) {
        this.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        this.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
