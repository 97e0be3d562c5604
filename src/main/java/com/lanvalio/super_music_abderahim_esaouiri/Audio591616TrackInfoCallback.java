/*
 * Turns a track info lookup result for one item into the Audio591616 activity's info dialog: the
 * fetched artist, album and year join the item's title and description, and a null result leaves
 * those three blank.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591616TrackInfoCallback implements TrackInfoCallback {
    final Audio591616 activity;

    final AudioItem item;

    Audio591616TrackInfoCallback(Audio591616 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. All track fields are set first so dialog 2
        // is built from them.
        activity.removeDialog(3);
        // The finished lookup task is cleared right away, while pendingTrackItem stays set until
        // just before showDialog.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is blank on this path, whatever the lookup returned.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
