/*
 * Puts the activity into its track-info state using only what the audio item already holds: it
 * drops the progress dialog and the pending task and item, and resets the scroll position to the
 * top before the dialog opens.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * Shows DIALOG_TRACK_INFO with only the item's title and description and clears the other fields.
 */
final class ShowTrackInfoWithoutDataRunnable implements Runnable
{
    final Audio591620 activity;
    final AudioItem audioItem;

    ShowTrackInfoWithoutDataRunnable(final Audio591620 activity, final AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio591620.DIALOG_TRACK_INFO_PROGRESS);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        // Set before showDialog, in the same order TrackInfoLoadedCallback uses.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio591620.DIALOG_TRACK_INFO);
    }
}
