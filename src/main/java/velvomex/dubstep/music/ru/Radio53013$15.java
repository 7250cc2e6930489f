package velvomex.dubstep.music.ru;

final class Radio53013$15 implements RemoteInfoTask2.DownloadListener {
	final Radio53013 outer;
	final AudioItem item;

	Radio53013$15(Radio53013 paramMainActivity, AudioItem paramAudioItem) {
		this.outer = paramMainActivity;
		this.item = paramAudioItem;
	}

	@Override
	public final void onStatsLoaded(ListenerStats paramListenerStats) {
		outer.showTrackInfo(item, paramListenerStats);
	}

	@Override
	public final void onError(String parambadHtml, int paramInt) {
		// Only codes -3 and -1 keep the text in lastBadHtml. Any other code leaves the previous
		// value.
		if ((paramInt != -3) && (paramInt != -1))
			return;
		outer.lastBadHtml = parambadHtml;
	}
}
