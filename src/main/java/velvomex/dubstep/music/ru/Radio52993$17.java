package velvomex.dubstep.music.ru;

/**
 * Shows the info dialog with only the item's title and description.
 */
final class Radio52993$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio52993.access$5200(radio);
        // Unlike the listener in Radio52993$16, access$5400 runs here before the fields are
        // filled.
        Radio52993.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio52993.access$5000(radio);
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
