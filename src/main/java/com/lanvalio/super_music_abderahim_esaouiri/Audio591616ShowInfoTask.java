/*
 * Runnable that opens dialog 2 for one item using only the item's own title and description, after
 * it closes dialog 3 and clears the activity's lookup state.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591616ShowInfoTask implements Runnable {
    final Audio591616 activity;

    final AudioItem item;

    Audio591616ShowInfoTask(Audio591616 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as the track info callback but without metadata. Artist, album, year and
        // shoutcast are blanked, so only the title and description show.
        activity.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackItem leaves the activity with no lookup in
        // progress.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset is reset so the dialog starts at the top for this item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
