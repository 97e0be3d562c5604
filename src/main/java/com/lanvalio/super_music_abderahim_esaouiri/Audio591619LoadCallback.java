/*
 * Metadata fetch listener bound to one Audio591619 owner and one item: success is shown through
 * the owner's showTrackInfo, and two kinds of failure record the failed URI on the owner.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591619LoadCallback
	implements MetadataFetchTask.ResultListener
{
	final Audio591619 owner;
	final AudioItem item;
	
	Audio591619LoadCallback(Audio591619 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(StreamMetadata trackdata)
	{
		// Hands the result to the owner together with the item captured when this callback was
		// created.
		owner.showTrackInfo(item, trackdata);
	}
	
	@Override
	public final void onMetadataError(String failedUri, int errorCode)
	{
		// Only these two codes keep the failed URI; other codes are ignored.
		if (errorCode == MetadataFetchTask.ERROR_NOT_STATUS_PAGE
				|| errorCode == MetadataFetchTask.ERROR_HTTP_STATUS)
			owner.lastBadHtml = failedUri;
	}
}
