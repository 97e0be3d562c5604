package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * Audio591623's live-stream listener: hands the stream's figures to showTrackInfo.
 */
final class Audio591623TrackDataCallback implements MetadataFetchTask.ResultListener {
	final Audio591623 owner;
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
	 * Only error codes -3 and -1 store the message on the owner. Every other code is ignored.
	 */
	@Override
	public final void onMetadataError(String errorMessage, int error) {
		switch (error) {
		case -3:
		case -1:
			owner.lastBadHtml = errorMessage;
			break;
		}
	}
}
