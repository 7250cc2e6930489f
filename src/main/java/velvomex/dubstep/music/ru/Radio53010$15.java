/*
 * Receives the result of a RemoteInfoTask2 download for one AudioItem. Listener stats go with the
 * item to the owner's showTrackInfo, and for two error codes the returned HTML is kept in the
 * owner's lastBadHtml.
 */
package velvomex.dubstep.music.ru;

// Referenced classes of package velvomex.dubstep.music.ru:
//            RemoteInfoTask2, Radio53010, AudioItem, ListenerStats

final class Radio53010$15
    implements RemoteInfoTask2.DownloadListener
{

    final Radio53010 owner;
    final AudioItem item;

    @Override
    public final void onResult(ListenerStats listenerstats)
    {
        owner.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch (code)
        {
        default:
            return;

        // Only these two codes keep the HTML; the default branch drops every other error.
        case RemoteInfoTask2.NOT_STATS: 
        case RemoteInfoTask2.NO_PAGE: 
            owner.lastBadHtml = html;
            return;
        }
    }

    Radio53010$15(Radio53010 radio53010, AudioItem audioitem)
    {
        super();
        owner = radio53010;
        item = audioitem;
    }
}
