package velvomex.dubstep.music.ru;

final class ShowTrackInfoListener
        implements TrackInfoListener {
    final Radio53000 radio;
    final AudioItem item;

    /*package*/ ShowTrackInfoListener(Radio53000 radiox, AudioItem itemx) {
        radio = radiox;
        item = itemx;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The track info dialog is built from the item's own title and description. Artist, album
        // and year come from trackInfo, and are blank when it is null.
        radio.removeDialog(3);
        Radio53000.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio53000.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio53000.access$5400(radio);
        radio.showDialog(2);
    }
}
