/*
 * Shows the track info for one audio item without any lookup result: removes dialog 3, clears
 * currentTask and trackInfoItem, takes the title and description from the item, empties the other
 * fields and shows dialog 2.
 */
package velvomex.dubstep.music.ru;

final class Radio53009$17
	implements Runnable
{

	final Radio53009 this$0;
	final AudioItem val$item;

	Radio53009$17(Radio53009 radio53009, AudioItem audioitem)
	{
		this$0 = radio53009;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
