/*
 * Receives one MetadataFetchTask result for a single audio item. On success it passes the item and
 * the fetched metadata to the activity's showTrackInfo. On failure it opens no dialog and clears
 * no pending state; at most it stores the URI in lastBadHtml.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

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
    public final void onMetadataError(String failedUri, int errorCode)
    {
        switch (errorCode)
        {
            // Only these two codes keep the failed URI; other codes are ignored.
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            case MetadataFetchTask.ERROR_HTTP_STATUS:
                activity.lastBadHtml = failedUri;
                break;
        }
    }
}
