/*
 * Receives one item's track-info lookup and fills Audio591622's info fields from it. Title and
 * description always come from the item, while artist, album and year come from the info. It then
 * sets showingTrackInfo, clears the pending track and shows DIALOG_TRACK_INFO.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591622TrackInfoCallback implements TrackInfoCallback {
    
    final Audio591622 outer;
    final AudioItem item;
    Audio591622TrackInfoCallback(Audio591622 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // The progress dialog is removed before the fields are filled and the info dialog is shown.
        outer.removeDialog(Audio591622.DIALOG_GETTING_TRACK_INFO);
        // Dropped so that another lookup can be started.
        outer.metadataTask = null;
        outer.infoTitle = item.title;
        if (info != null){
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        }
        else {
            // Empty strings replace a null info, so the info dialog does not show the previous
            // item's artist, album or year.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // Always cleared for items, whatever info returned.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // The dialog opens scrolled to its top.
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        // Cleared only once the fields are set, just before the dialog is shown.
        outer.pendingTrack = null;
        outer.showDialog(Audio591622.DIALOG_TRACK_INFO);
    }
}
