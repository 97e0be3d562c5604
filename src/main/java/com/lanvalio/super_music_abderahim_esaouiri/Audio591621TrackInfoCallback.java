package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591621TrackInfoCallback implements TrackInfoCallback {
	final Audio591621 owner;
	final AudioItem item;

	Audio591621TrackInfoCallback(Audio591621 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// The progress dialog is removed before the info dialog is shown. A null trackInfo
		// leaves artist, album and year as empty strings.
		owner.removeDialog(Audio591621.DLG_GETTING_INFO);

		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, whatever trackInfo holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(Audio591621.DLG_TRACK_INFO);
	}
}
