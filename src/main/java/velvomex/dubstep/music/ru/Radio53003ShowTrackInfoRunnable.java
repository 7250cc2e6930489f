package velvomex.dubstep.music.ru;

/**
 * Shows the dialog with only the item's own title and description. All looked-up fields are left
 * blank.
 */
final class Radio53003ShowTrackInfoRunnable implements Runnable {
	
	final AudioItem item;
	
	final Radio53003 radio;
	
	Radio53003ShowTrackInfoRunnable(
			final Radio53003 localRadio, final AudioItem item) {
		this.radio = localRadio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled, whereas the listener prepares
		// it after refreshing the views.
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
