/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, clearing the
 * other track-info fields.
 */
package velvomex.dubstep.music.ru;

// Referenced classes of package velvomex.dubstep.music.ru:
//            Radio53010, AudioItem

final class Radio53010$17
    implements Runnable
{

    final Radio53010 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        // Unlike Radio53010$16, prepareTrackInfoDialog runs here before the fields are filled.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio53010$17(Radio53010 radio53010, AudioItem audioitem)
    {
        super();
        owner = radio53010;
        item = audioitem;
    }
}
