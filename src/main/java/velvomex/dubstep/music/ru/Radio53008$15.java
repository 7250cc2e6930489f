/*
 * Download listener that shows the fetched listener stats as track info for the given item; on a
 * NOT_STATS or NO_PAGE error it keeps the returned html in lastBadHtml and ignores other codes.
 */
package velvomex.dubstep.music.ru;

// Listener stats task listener
final class Radio53008$15 implements RemoteInfoTask2.DownloadListener {
  final Radio53008 radio; final AudioItem item;
  Radio53008$15(Radio53008 _radio, AudioItem _item)
  {
    radio = _radio;
    item = _item;
  }

  @Override
  public final void onStatsLoaded(ListenerStats stats)
  {
    radio.showTrackInfo(item, stats);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == RemoteInfoTask2.NOT_STATS) || (code == RemoteInfoTask2.NO_PAGE))
      radio.lastBadHtml = html;
  }
}
