/*
 * Swaps the progress dialog for the track info dialog for one item, filling the owner's fields
 * from its title and description and blanking the rest.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591621ShowInfoTask implements Runnable {
	final Audio591621 owner;
	final AudioItem item;

	Audio591621ShowInfoTask(Audio591621 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio591621.DLG_GETTING_INFO);

		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resets the scroll so the dialog opens at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio591621.DLG_TRACK_INFO);
	}
}
