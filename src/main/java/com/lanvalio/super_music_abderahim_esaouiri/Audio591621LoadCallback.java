package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591621LoadCallback implements MetadataFetchTask.ResultListener {
	final Audio591621 owner;
	final AudioItem item;

	Audio591621LoadCallback(Audio591621 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata track) {
		owner.showTrackInfo(item, track);
	}
	
	@Override
	public final void onMetadataError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 store the message on owner. Other codes are ignored.
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = errorMessage;
			break;
		}
	}
}
