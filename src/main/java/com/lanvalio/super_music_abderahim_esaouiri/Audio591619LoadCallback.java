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
	public final void onMetadataError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the page text. Any other code is ignored.
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
	}
}
