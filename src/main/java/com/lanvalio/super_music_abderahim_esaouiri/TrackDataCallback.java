package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * Hands loaded track data to the activity together with the item it was requested for.
 */
final class TrackDataCallback implements MetadataFetchTask.ResultListener
{
    final Audio591620 activity;
    final AudioItem audioItem;

    TrackDataCallback(final Audio591620 activity, final AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata trackData)
    {
        activity.showTrackInfo(audioItem, trackData);
    }

    @Override
    public final void onMetadataError(String response, int errorCode)
    {
        switch (errorCode)
        {
            // Only codes -3 and -1 keep the response in lastBadHtml. Other codes are ignored.
            case -3:
            case -1:
                activity.lastBadHtml = response;
                break;
        }
    }
}
