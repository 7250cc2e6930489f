/*
 * Relays a RemoteInfoTask2 download result to Radio52999: listener stats are shown for the
 * captured item, and an error's HTML is kept in lastBadHtml for the codes the guard admits.
 */
package velvomex.dubstep.music.ru;

final class Radio52999DownloadListener implements RemoteInfoTask2.DownloadListener
{
	final 
	Radio52999 radio; final AudioItem item;

	Radio52999DownloadListener(Radio52999 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(ListenerStats listenerStats)
	{
		radio.showTrackInfo(item, listenerStats);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 store the address. All other codes are ignored.
		if (code != -3 && code != -1)
		{
			return;
		}
		this.radio.lastBadHtml = html;
	}
}
