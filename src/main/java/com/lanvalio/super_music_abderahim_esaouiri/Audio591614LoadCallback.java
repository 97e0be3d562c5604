/*
 * Relays a metadata fetch result for one item to its Audio591614 owner: success is shown as track
 * info, and certain failures only store the failed URI in the owner's lastBadHtml.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591614LoadCallback implements MetadataFetchTask.ResultListener {
	final Audio591614 outer;
	final AudioItem item;

	Audio591614LoadCallback(Audio591614 owner, AudioItem item) {
		this.outer = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		// The item is fixed at construction, so the metadata is always paired with the item that
		// started the fetch.
		outer.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onMetadataError(String failedUri, int errorCode) {
		// Only these two codes keep the failed URI; other codes are ignored.
		if ((errorCode == MetadataFetchTask.ERROR_NOT_STATUS_PAGE)
				|| (errorCode == MetadataFetchTask.ERROR_HTTP_STATUS)) {
			this.outer.lastBadHtml = failedUri;
		}
	}
}
