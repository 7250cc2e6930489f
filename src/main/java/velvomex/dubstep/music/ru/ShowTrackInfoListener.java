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
		if( info != null )
		{
			outer.removeDialog( 3 );
			outer.clearTrackInfo();
			outer.infoTitle = item.title;
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
			outer.infoComment = "";
			outer.infoDescription = item.description;
			outer.updateTrackInfo();
			outer.showingTrackInfo = true;
			outer.refreshTrackInfo();
			outer.showDialog( 2 );
		}
		else
		{
			outer.removeDialog( 3 );
			outer.clearTrackInfo();
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoComment = "";
			outer.infoDescription = item.description;
			outer.updateTrackInfo();
			outer.showingTrackInfo = true;
			outer.refreshTrackInfo();
			outer.showDialog( 2 );
		}
	}
}
