/*
 * Handles the result of a RemoteInfoTask2 download for one AudioItem: loaded stats go to the
 * owner's showTrackInfo with that item, and error tags -3 and -1 store the raw HTML response on
 * the owner, while other tags are ignored.
 */
package velvomex.dubstep.music.ru;

final class Radio53002$15 implements RemoteInfoTask2.DownloadListener {
	private final Radio53002 owner;
    private final AudioItem item;
    
    Radio53002$15(Radio53002 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String htmlResponse, int tag) {
        switch (tag) {
        case -3:
        case -1:
        	owner.lastBadHtml = htmlResponse;
        	break;
        }
	}	
}
