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
	 * A null trackInfo still opens dialog 2, with blank artist, album and genre.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.finishTrackInfoLoading();
		radio.dialogTitle = item.title;
		if (trackInfo != null)
		{
			radio.dialogArtist = trackInfo.artist;
			radio.dialogAlbum = trackInfo.album;
			radio.dialogGenre = trackInfo.genre;
		} else
		{
			radio.dialogArtist = "";
			radio.dialogAlbum = "";
			radio.dialogGenre = "";
		}
		radio.dialogComment = "";
		radio.dialogDescription = item.description;
		// Fields are filled and trackInfoReady is set before prepareTrackInfoDialog runs, so it
		// sees the final values.
		radio.applyTrackInfo();
		radio.trackInfoReady = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
