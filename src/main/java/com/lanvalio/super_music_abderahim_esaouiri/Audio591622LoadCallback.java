/*
 * Routes one item's metadata fetch back to Audio591622. A loaded result goes to showTrackInfo
 * together with the item the fetch was started for. An error may keep the failed URI in
 * lastBadHtml.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * Callback for one item's track data, handed on to outer together with that item.
 */
final class Audio591622LoadCallback implements MetadataFetchTask.ResultListener {
    final Audio591622 outer;
    final AudioItem item;
    Audio591622LoadCallback(Audio591622 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
        
    @Override
    public final void onMetadataLoaded(StreamMetadata trackData) {
        outer.showTrackInfo(item, trackData);
    }
    
    @Override
    public final void onMetadataError(String failedUri, int errorCode) {
        // Only these two codes keep the failed URI; other codes are ignored.
        if (errorCode == MetadataFetchTask.ERROR_NOT_STATUS_PAGE
                || errorCode == MetadataFetchTask.ERROR_HTTP_STATUS){
            outer.lastBadHtml = failedUri;
        }
    }
}
