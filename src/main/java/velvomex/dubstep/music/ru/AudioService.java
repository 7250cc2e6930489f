package velvomex.dubstep.music.ru;

/**
 * Placeholder for the playback service, holding only the static members that the playlist
 * managers call, so that they compile. The real AudioService (issue 3, written in parallel)
 * replaces this file.
 */
public class AudioService {

    /** A manager loaded this playlist from its file (called on the manager's worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A manager expanded the playlist it held before, which it passes (worker thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
