/*
 * Receives one TrackInfo lookup result for an audio item. Title and description come from the
 * item. Artist, album and year come from the result, or are empty when it is null, and the
 * Shoutcast field is always cleared. pendingTask is cleared first, and pendingItem only just
 * before the dialog opens.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * Replaces DIALOG_TRACK_INFO_PROGRESS with DIALOG_TRACK_INFO and fills the activity's track info
 * fields first.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio591620 activity;
    final AudioItem audioItem;

    TrackInfoLoadedCallback(final Audio591620 activity, final AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio591620.DIALOG_TRACK_INFO_PROGRESS);
        activity.pendingTask = null;
        activity.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with only the title and description filled in.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(Audio591620.DIALOG_TRACK_INFO);
    }
}
