/*
 * Runnable that closes dialog 3, clears the pending track info request, and opens dialog 2 for the
 * item with only its title and description filled and every other track info field blank.
 */
package velvomex.dubstep.music.ru;

final class Radio52998$17 implements Runnable
{
	final Radio52998 radio;
	final AudioItem item;

	Radio52998$17(Radio52998 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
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
