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
	public final void onListenerStats( final ListenerStats stats )
	{
		outer.onListenerStatsLoaded( item, stats );
	}

	@Override
	public final void onStatus( final String text, final int id )
	{
		// Only ids -1 and -3 store the text for later display; every other id is ignored.
		switch( id )
		{
		case -1:
		case -3:
			outer.trackInfoMessage = text;
			break;
			

		default:
			break;
		}
	}
}
