/*
 * Receives looked-up track info and shows it: it removes dialog 3, clears the pending task and
 * item, fills the info fields from the AudioItem and TrackInfo, resets scrolling and shows dialog
 * 2.
 */
package velvomex.dubstep.music.ru;

final class Radio52993$16
    implements velvomex.dubstep.music.ru.TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // With no info, artist, album and year become empty strings rather than null, so the
        // dialog gets blank text.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio52993$16(velvomex.dubstep.music.ru.Radio52993 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }

    final velvomex.dubstep.music.ru.Radio52993 radio;
    final AudioItem item;
}
