package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591612LoadCallback implements MetadataFetchTask.ResultListener {
	final Audio591612 outer;
	final AudioItem item;

	Audio591612LoadCallback(Audio591612 owner, AudioItem item) {
		this.outer = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onMetadataError(String errorStr, int errorType) {
		// Only error types -3 and -1 keep the text. Other errors are dropped.
		if ((errorType == -3) || (errorType == -1)) {
			this.outer.lastBadHtml = errorStr;
		}
	}
}
