package velvomex.dubstep.music.ru;

final class Radio52998$16 implements TrackInfoListener
{

	final Radio52998 radio;
	final AudioItem item;

	Radio52998$16(Radio52998 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		// Title and description always come from the item, and trackInfoShoutcast is always
		// cleared.
		radio.trackInfoTitle = item.title;
		// Null track info clears artist, album and year so values from an earlier track do not
		// remain.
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
		// Set after every trackInfo field is assigned and before showDialog(2), which fills the
		// dialog's views from them (onPrepareDialog).
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
