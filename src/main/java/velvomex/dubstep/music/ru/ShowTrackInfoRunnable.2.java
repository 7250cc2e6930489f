package velvomex.dubstep.music.ru;

/**
 * Shows only the item's own title and description. The other fields are cleared so values from a
 * previous track don't linger.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Radio53015 radio;
	final AudioItem audio_item;
	
	ShowTrackInfoRunnable(Radio53015 radio, AudioItem audio_item) {
		this.radio = radio;
		this.audio_item = audio_item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio53015.hideTrackInfoProgress(radio);
		Radio53015.refreshTrackInfoMenu(radio);
		radio.trackInfoTitle = audio_item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audio_item.description;
		Radio53015.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
