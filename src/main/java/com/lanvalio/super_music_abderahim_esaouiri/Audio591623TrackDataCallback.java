/*
 * Connects one Audio591623 item's metadata fetch back to its owner. A loaded result goes, with the
 * item, to showTrackInfo. The URI of certain failed fetches is kept in lastBadHtml.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * Audio591623's live-stream listener: hands the stream's figures to showTrackInfo.
 */
final class Audio591623TrackDataCallback implements MetadataFetchTask.ResultListener {
	final Audio591623 owner;
	/**
	 * The item the fetch was started for, passed on beside the result.
	 */
	final AudioItem item;
	
	Audio591623TrackDataCallback(Audio591623 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onMetadataLoaded(StreamMetadata result) {
		owner.showTrackInfo(item, result);
    }

	/**
	 * Only ERROR_NOT_STATUS_PAGE and ERROR_HTTP_STATUS store the URI on the owner. Every other
	 * code is ignored.
	 */
	@Override
	public final void onMetadataError(String failedUri, int errorCode) {
		switch (errorCode) {
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
		case MetadataFetchTask.ERROR_HTTP_STATUS:
			owner.lastBadHtml = failedUri;
			break;
		}
	}
}
