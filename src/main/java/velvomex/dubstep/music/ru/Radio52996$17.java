package velvomex.dubstep.music.ru;

final class Radio52996$17 implements Runnable {

	Radio52996$17(Radio52996 outer, AudioItem audioItem) {
		this.radio = outer;
		this.item = audioItem;
	}

	final Radio52996 radio;
	final AudioItem item;

	@Override
	public final void run() {
		// Same outcome as a track info listener that got no info, but prepareTrackInfoDialog runs
		// here before the fields are set rather than after the views are updated.
		this.radio.removeDialog(3);

		Radio52996.clearTrackInfo(this.radio);
		Radio52996.prepareTrackInfoDialog(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		Radio52996.updateTrackInfoViews(this.radio);

		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

}
