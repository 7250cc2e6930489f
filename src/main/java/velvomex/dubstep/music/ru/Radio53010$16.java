/*
 * Handles track info arriving for one AudioItem. It removes dialog 3, hides the progress
 * indicator, fills the owner's track-info fields from the item and the TrackInfo, then shows
 * dialog 2.
 */
package velvomex.dubstep.music.ru;

// Referenced classes of package velvomex.dubstep.music.ru:
//            TrackInfoListener, Radio53010, TrackInfo, AudioItem

final class Radio53010$16
    implements TrackInfoListener
{

    final Radio53010 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings rather than null, while
        // the title and description still come from the item.
        if (null != trackinfo)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    Radio53010$16(Radio53010 radio53010, AudioItem audioitem)
    {
        super();
        owner = radio53010;
        item = audioitem;
    }
}
