package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591621LoadCallback implements LocalTrackLoadTask.PlaylistCallback {
	final Audio591621 owner;
	final AudioItem item;

	Audio591621LoadCallback(Audio591621 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackData(TrackData track) {
		Audio591621.access$3300(owner, item, track);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 store the message on owner. Other codes are ignored.
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = errorMessage;
			break;
		}
	}
}
