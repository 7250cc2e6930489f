/*
 * Runnable that opens the track info dialog for one AudioItem using only the item's own title and
 * description, after closing dialog 3 and clearing the activity's pending task and item.
 */
package velvomex.dubstep.music.ru;

final class Radio52997ShowTrackInfoTask implements Runnable
{
	final AudioItem item;
	final
	Radio52997 radio;
	
	Radio52997ShowTrackInfoTask( Radio52997 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog( 3 );
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast are blanked so values from a previously shown track do
		// not carry into the dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// showDialog fills the dialog's views from these fields (onPrepareDialog)
		radio.showingTrackInfo = true;
		radio.showDialog( 2 );
	}	
	
}
