/*
 * Receives the download result for one AudioItem and passes loaded listener stats to the owning
 * Radio52993. Only error codes -1 and -3 keep the message, in lastBadHtml; other codes are
 * ignored.
 */
package velvomex.dubstep.music.ru;

final class Radio52993$15 implements RemoteInfoTask2.DownloadListener {
    final velvomex.dubstep.music.ru.Radio52993 radio;
    final AudioItem item;

    Radio52993$15(velvomex.dubstep.music.ru.Radio52993 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats)
    {
        radio.onTrackInfoReady(item, stats);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        switch (errorCode) {
        case -1: 
        case -3: 
            radio.lastBadHtml = message;
            break;
        }
    }
}
