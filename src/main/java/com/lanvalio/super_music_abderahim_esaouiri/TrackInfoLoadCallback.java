package com.lanvalio.super_music_abderahim_esaouiri;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio591623 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio591623 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Title and description come from the item; missing info leaves artist, album and year blank,
	 * and the stream figures are always blank. The loading dialog is removed before the info dialog
	 * is shown.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(Audio591623.DIALOG_GETTING_TRACK_INFO);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(Audio591623.DIALOG_TRACK_INFO);
	}
}
