/*
 * Clears the owner's pending task and item, fills the track-info fields from the item's title and
 * description with every other field blank, and swaps the getting-info dialog for the track-info
 * dialog.
 */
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
		owner.removeDialog(Audio591623.DIALOG_GETTING_TRACK_INFO);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio591623.DIALOG_TRACK_INFO);
	}
}
