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
	public final void onMetadataError(String responseText, int error)
	{
		// Only error codes -3 and -1 keep the response text in lastBadHtml; other codes are
		// dropped.
		switch (error)
		{
		case -3:
		case -1:
			this.outer.lastBadHtml = responseText;
			break;
		default:
			break;
		}
	}
}
