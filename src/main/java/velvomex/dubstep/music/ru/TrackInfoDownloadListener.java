package velvomex.dubstep.music.ru;

final class TrackInfoDownloadListener implements RemoteInfoTask2.DownloadListener
{
	final Radio53001 outer;
	final AudioItem item;
	
	TrackInfoDownloadListener( Radio53001 outer, final AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onStatsLoaded( final ListenerStats stats )
	{
		outer.onTrackInfoReady( item, stats );
	}

	@Override
	public final void onError( final String text, final int id )
	{
		// Only ids -1 and -3 keep the address in lastBadHtml, so that its server is not asked again;
		// every other id is ignored.
		switch( id )
		{
		case -1:
		case -3:
			outer.lastBadHtml = text;
			break;
			

		default:
			break;
		}
	}
}
