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
		outer.clearTrackInfo();
		outer.refreshTrackInfo();
		
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
