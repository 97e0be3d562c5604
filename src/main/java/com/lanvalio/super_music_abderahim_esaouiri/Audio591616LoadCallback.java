package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * Forwards fetched metadata to the activity to show for this item.
 */
final class Audio591616LoadCallback implements MetadataFetchTask.ResultListener {
    final Audio591616 activity;

    final AudioItem item;

    Audio591616LoadCallback(Audio591616 activity, AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata) {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onMetadataError(String s, int i) {
        // Only codes -1 and -3 keep the text in lastBadHtml; any other error code is ignored.
        if (i == -1 || i == -3) {
            activity.lastBadHtml = s;
            return;
        }
        else {
            return;
        }
    }
}
