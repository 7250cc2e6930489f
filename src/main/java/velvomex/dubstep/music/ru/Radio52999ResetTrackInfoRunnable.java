package velvomex.dubstep.music.ru;

final class Radio52999ResetTrackInfoRunnable implements Runnable
{
	final 
	Radio52999 radio; final AudioItem item;

	Radio52999ResetTrackInfoRunnable(Radio52999 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.finishTrackInfoLoading();
		radio.prepareTrackInfoDialog();
		radio.dialogTitle = item.title;
		radio.dialogArtist = "";
		radio.dialogAlbum = "";
		radio.dialogGenre = "";
		radio.dialogComment = "";
		radio.dialogDescription = item.description;
		radio.applyTrackInfo();
		radio.trackInfoReady = true;
		radio.showDialog(2);
	}
}
