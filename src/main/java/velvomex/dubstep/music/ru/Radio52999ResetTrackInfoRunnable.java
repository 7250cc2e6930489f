/*
 * Closes dialog 3, clears the current task and pending item, and opens dialog 2 for the item with
 * only its title and description, leaving artist, album, year and shoutcast blank.
 */
package velvomex.dubstep.music.ru;

final class Radio52999ResetTrackInfoRunnable implements Runnable
{
	final 
	Radio52999 radio; final AudioItem item;

	Radio52999ResetTrackInfoRunnable(Radio52999 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// showDialog(2) fills the dialog's views from these fields (onPrepareDialog)
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
