package velvomex.dubstep.music.ru;

final class ShowTrackInfoRunnable
        implements Runnable {
    final Radio53000 radio;
    final AudioItem item;

    /*package*/ ShowTrackInfoRunnable(Radio53000 radiox, AudioItem itemx) {
        radio = radiox;
        item = itemx;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio53000.access$5200(radio);
        Radio53000.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio53000.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
