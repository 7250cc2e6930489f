package velvomex.dubstep.music.ru;

/**
 * Gets what a tag reader ({@link AssetInfoTask}, {@link RemoteInfoTask}) read, on the main thread:
 * the file's tags, or null when the file could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
