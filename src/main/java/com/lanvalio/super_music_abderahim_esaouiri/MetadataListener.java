/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem. On success it hands the item and
 * its metadata to the outer Audio591615's showTrackInfo; on error it may record the failed URI in
 * lastBadHtml.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

final class MetadataListener implements MetadataFetchTask.ResultListener
{
	private final Audio591615 outer;
	private final AudioItem item;

	MetadataListener(Audio591615 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata)
	{
		this.outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onMetadataError(String failedUri, int errorCode)
	{
		// Only these two codes keep the failed URI; other codes are ignored.
		switch (errorCode)
		{
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
		case MetadataFetchTask.ERROR_HTTP_STATUS:
			this.outer.lastBadHtml = failedUri;
			break;
		default:
			break;
		}
	}
}
