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
		// Same sequence as the track-info callback but without fetched data. Artist, album, year
		// and shoutcast are always blank here.
		owner.removeDialog(3);

		Audio591621.access$5300(owner);
		Audio591621.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio591621.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
