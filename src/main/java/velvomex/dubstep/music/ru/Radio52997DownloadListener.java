/*
 * Forwards download callbacks for one AudioItem to the Radio52997 activity: loaded listener stats
 * go to showTrackInfo for that item, and some error results keep their returned text.
 */
package velvomex.dubstep.music.ru;

final class Radio52997DownloadListener implements RemoteInfoTask2.DownloadListener
{
	final Radio52997 radio;
	final AudioItem item;
	
	Radio52997DownloadListener( Radio52997 radio, AudioItem item )
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded( ListenerStats stats )
	{
		radio.showTrackInfo( item, stats );
	}

	@Override
	public final void onError( String html, int code )
	{
		// Only codes -3 and -1 keep the returned text
		switch ( code )
		{
			case -3:
			case -1:
				// Stored on the activity, replacing any earlier text; other codes change nothing.
				radio.lastBadHtml = html;
				break;
		}
	}
	
}
