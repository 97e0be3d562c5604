/*
 * Receives a metadata fetch result for one item: success hands the item and stream metadata to the
 * owner for display, and two error codes store the failed URI on the owner.
 */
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
	public final void onMetadataError(String failedUri, int errorCode) {
		// Only these two codes keep the failed URI; other codes are ignored.
		switch(errorCode) {
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
		case MetadataFetchTask.ERROR_HTTP_STATUS:
			owner.lastBadHtml = failedUri;
			break;
		}
	}
}
