/*
 * Receives a track info lookup result for one AudioItem and opens the track info dialog on the
 * activity, with artist, album and year from the result and title and description from the item.
 */
package velvomex.dubstep.music.ru;

final class Radio52997TrackInfoListener implements TrackInfoListener
{
	final Radio52997 radio;
	final AudioItem item;
	
	Radio52997TrackInfoListener( Radio52997 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		radio.removeDialog( 3 );
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than left from an earlier track.
		if ( trackInfo != null )
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast is always blank on this path, whatever the lookup returned.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// showDialog fills the dialog's views from these fields (onPrepareDialog)
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}
	
}
