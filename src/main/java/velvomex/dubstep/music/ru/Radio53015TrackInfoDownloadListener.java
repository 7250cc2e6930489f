/*
 * Receives the outcome of a track-info download: loaded stats go to showTrackInfo for the item,
 * while errors only record page content.
 */
package velvomex.dubstep.music.ru;

final class Radio53015TrackInfoDownloadListener implements RemoteInfoTask2.DownloadListener {
	final Radio53015 radio;
	final AudioItem audio_item;
	
	Radio53015TrackInfoDownloadListener(Radio53015 radio, AudioItem audio_item) {
		this.radio = radio;
		this.audio_item = audio_item;
	}
	
	@Override
	public final void onStatsLoaded(ListenerStats listener_stats) {
		radio.showTrackInfo(audio_item, listener_stats);
	}

	@Override
	public final void onError(String page_content_when_error, int error_code) {
		// keep the page content for these error codes
		switch(error_code) {
			// Only codes -3 and -1 keep the page content in lastBadHtml; all other codes are
			// ignored.
			case -3:
			case -1:
				radio.lastBadHtml = page_content_when_error;
				break;
		}
	}
}
