/*
 * Shows track details built only from the item's title and description, with artist, album, year
 * and shoutcast text left empty, after clearing the outer's pending info request and replacing
 * dialog 3 with dialog 2.
 */
package velvomex.dubstep.music.ru;

final class ShowUnknownTrackInfo implements Runnable
{
	final Radio53001 outer;
	final AudioItem item;
	
	ShowUnknownTrackInfo( final Radio53001 outer, final AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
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
