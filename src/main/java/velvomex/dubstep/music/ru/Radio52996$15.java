/*
 * Forwards a track's downloaded listener stats to the outer object's showTrackInfo; on errors only
 * codes -3 and -1 keep the returned HTML in lastBadHtml, and other codes are ignored.
 */
package velvomex.dubstep.music.ru;

final class Radio52996$15 implements RemoteInfoTask2.DownloadListener {

	Radio52996$15(Radio52996 outer, AudioItem audioItem){
		this.radio = outer;
		this.item = audioItem;
	}

	final Radio52996 radio;
	final AudioItem item;

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		this.radio.showTrackInfo(this.item, stats);
	}

	@Override
	public final void onError(String html, int statusCode) {
		switch(statusCode) {

			case -3:
			case -1:
				this.radio.lastBadHtml = html;
				break;

			default:
				break;
		}
	}

}
