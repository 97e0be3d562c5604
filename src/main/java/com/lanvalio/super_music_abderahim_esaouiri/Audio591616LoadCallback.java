/*
 * Pairs one metadata fetch with the Audio591616 activity: success goes to showTrackInfo with the
 * captured item, and an HTTP status or not-status-page failure stores the failed URI in
 * lastBadHtml.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * Forwards fetched metadata to the activity to show for this item.
 */
final class Audio591616LoadCallback implements MetadataFetchTask.ResultListener {
    final Audio591616 activity;

    final AudioItem item;

    Audio591616LoadCallback(Audio591616 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataError(String failedUri, int errorCode) {
        // Only these two codes keep the failed URI; other codes are ignored.
        if (errorCode == MetadataFetchTask.ERROR_HTTP_STATUS
                || errorCode == MetadataFetchTask.ERROR_NOT_STATUS_PAGE) {
            activity.lastBadHtml = failedUri;
            // Both branches return with no other action, so an ignored error code leaves
            // lastBadHtml holding any earlier value.
            return;
        }
        else {
            return;
        }
    }
}
