package velvomex.dubstep.music.ru;

/**
 * Receives the result of fetching track info for the item the user selected.
 */
final class Radio53003DownloadListener implements RemoteInfoTask2.DownloadListener {
	
	final Radio53003 radio;
	
	final AudioItem item;
	
	Radio53003DownloadListener(final Radio53003 localRadio, final AudioItem item) {
		this.radio = localRadio;
		this.item = item;
	}
	
	@Override
	public final void onStatsLoaded(final ListenerStats response) {
		// Hands the response straight to the activity together with the item it was requested for.
		this.radio.showTrackInfo(this.item, response);
	}

	@Override
	public final void onError(final String html, final int code) {
		// only these two failure codes keep the returned page
		if (code == -3 || code == -1) {
			// Any other failure code leaves the previous lastBadHtml in place.
			this.radio.lastBadHtml = html;
		}
	}
}
