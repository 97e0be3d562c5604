package com.lanvalio.super_music_abderahim_esaouiri;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio591623 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio591623 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Missing info leaves title, artist and album blank, and year is always blank. The loading
	 * dialog is removed before the info dialog is shown.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// 3: track info loading dialog
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.filePath = item.path;
		if (info != null) {
			owner.title = info.title;
			owner.artist = info.artist;
			owner.album = info.album;
		} else {
			owner.title = "";
			owner.artist = "";
			owner.album = "";
		}
		owner.year = "";
		owner.fileUri = item.uri;
		owner.updateMetadataFromPlayer();
		owner.trackInfoReady = true;
		owner.prepareTrackInfoDialog();
		// 2: track info dialog
		owner.showDialog(2);
	}
}
