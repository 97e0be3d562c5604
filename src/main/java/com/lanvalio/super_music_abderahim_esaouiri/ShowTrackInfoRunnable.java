package com.lanvalio.super_music_abderahim_esaouiri;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio591623 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio591623 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3: track info loading dialog
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		owner.filePath = item.path;
		owner.title = "";
		owner.artist = "";
		owner.album = "";
		owner.year = "";
		owner.fileUri = item.uri;
		owner.updateMetadataFromPlayer();
		owner.trackInfoReady = true;
		// 2: track info dialog
		owner.showDialog(2);
	}
}
