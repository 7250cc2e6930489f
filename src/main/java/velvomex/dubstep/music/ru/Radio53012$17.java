package velvomex.dubstep.music.ru;

final class Radio53012$17 implements Runnable {
	final Radio53012 radio;
    final AudioItem item;
	Radio53012$17(Radio53012 radio, final AudioItem item) {
		super();
        this.radio = radio;
        this.item = item;
	}
	@Override
    public final void run() {
		radio.removeDialog(3); // This has no effect if previously removed
		Radio53012.access$5200(radio);
		Radio53012.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio53012.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
