/*
 * Handles the result of a track info lookup for the outer Radio53001 by clearing its pending
 * request fields, filling its track info fields and showing dialog 2 in place of dialog 3.
 */
package velvomex.dubstep.music.ru;

final class ShowTrackInfoListener implements TrackInfoListener 
{
	final Radio53001 outer;
	final AudioItem item;
	
	ShowTrackInfoListener( final Radio53001 outer, final AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo info )
	{
		// Artist, album and year come from info when it is present; title and description always
		// come from item, and the shoutcast text is always empty.
		if( info != null )
		{
			outer.removeDialog( 3 );
			outer.infoTask = null;
			outer.pendingTrackItem = null;
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog( 2 );
		}
		else
		{
			// A null info still opens the dialog, with those fields blank.
			outer.removeDialog( 3 );
			outer.infoTask = null;
			outer.pendingTrackItem = null;
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog( 2 );
		}
	}
}
