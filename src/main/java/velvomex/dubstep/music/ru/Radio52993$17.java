/*
 * Shows the track-info dialog with only the item's title and description. It removes dialog 3,
 * clears the pending task, empties the artist, album, year and shoutcast fields, resets scrolling
 * and shows dialog 2.
 */
package velvomex.dubstep.music.ru;

final class Radio52993$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final velvomex.dubstep.music.ru.Radio52993 radio;
    final AudioItem item;

    Radio52993$17(velvomex.dubstep.music.ru.Radio52993 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        this.item = audioitem;
    }
}
