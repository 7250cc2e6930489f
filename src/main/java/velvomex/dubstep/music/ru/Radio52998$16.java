package velvomex.dubstep.music.ru;

final class Radio52998$16 implements TrackInfoListener
{

	final Radio52998 radio;
	final AudioItem item;

	Radio52998$16(Radio52998 radio2, AudioItem item2)
	{
		radio = radio2;
		item = item2;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio52998.access$5200(radio);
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
		Radio52998.access$5000(radio);
		// Set after every trackInfo field is assigned and before showDialog(2).
		radio.showingTrackInfo = true;
		Radio52998.access$5400(radio);
		radio.showDialog(2);
	}
}
