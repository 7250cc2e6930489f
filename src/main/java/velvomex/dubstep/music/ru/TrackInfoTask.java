package velvomex.dubstep.music.ru;

import android.os.AsyncTask;

/**
 * A track-info reader: the tag readers {@link AssetInfoTask} and {@link RemoteInfoTask} and the
 * Shoutcast stats reader {@link RemoteInfoTask2}. A station keeps the one it runs under this type,
 * so that cancelling the progress dialog, or leaving the screen, can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
