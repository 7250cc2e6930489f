package velvomex.dubstep.music.ru;

final class Radio52999TrackInfoListener implements TrackInfoListener
{
	final 
	Radio52999 radio; final AudioItem item;

	Radio52999TrackInfoListener(Radio52999 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * A null trackInfo still opens dialog 2, with blank artist, album and year.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Fields are filled and showingTrackInfo is set before showDialog(2), whose
		// onPrepareDialog fills the dialog's views from them.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
