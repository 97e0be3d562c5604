/*
 * Completes a tag lookup for one item on Audio591612. It clears pendingTask, writes the title,
 * tags and description into the shared fields, and opens dialog 2, whose preparation reads them.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * Fills the track info fields from the lookup, closing dialog 3 before opening dialog 2.
 */
final class Audio591612TrackInfoCallback implements TrackInfoCallback {
	final Audio591612 outer;
	final AudioItem item;

	Audio591612TrackInfoCallback(Audio591612 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		this.outer.pendingTask = null;
		this.outer.trackInfoTitle = this.item.title;
		// Null info still opens the dialog, with a blank artist, album and year rather than values
		// left from an earlier item.
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Tag lookups carry no stream status, so that field is always blank here.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// pendingTrackItem is cleared last, just before showDialog, so the item is no longer
		// pending when the dialog appears.
		this.outer.pendingTrackItem = null;
		this.outer.showDialog(2);
	}
}
