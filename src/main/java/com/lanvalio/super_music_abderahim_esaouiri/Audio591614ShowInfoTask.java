/*
 * Runnable that replaces dialog 3 with the track info dialog 2 for one item, without any fetched
 * metadata, by writing the owner's track info fields before showing the dialog.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * Opens dialog 2 with only the item's title and description; every other track info field is
 * blank.
 */
final class Audio591614ShowInfoTask implements Runnable {
	final Audio591614 outer;
	final AudioItem item;

	Audio591614ShowInfoTask(Audio591614 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Both lookup references are cleared before the fields are set, which ends the lookup
		// state for this item.
		this.outer.pendingTask = null;
		this.outer.pendingTrackItem = null;

		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// Starts the info view at offset 0 rather than at an earlier item's scroll position.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// Called last so dialog 2 is built after every field holds this item's values.
		this.outer.showDialog(2);
	}
}
