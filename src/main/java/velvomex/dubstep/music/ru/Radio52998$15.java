/*
 * Listener for one radio and audio item that passes loaded listener stats to the radio's track
 * info display.
 */
package velvomex.dubstep.music.ru;

final class Radio52998$15 implements RemoteInfoTask2.DownloadListener
{
	final Radio52998 radio;
	final AudioItem item;

	Radio52998$15(Radio52998 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(ListenerStats stats)
	{
		radio.showTrackInfo(this.item, stats);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 store the returned HTML on the radio; any other code is
		// ignored.
		if (errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = html;
	}
}
