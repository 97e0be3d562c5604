/*
 * A Runnable that shows Audio591622's info dialog for an item when there is no track data at all.
 * It removes the progress dialog, drops the metadata task and the pending track, fills the fields
 * from the item alone, and then shows DIALOG_TRACK_INFO.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591622ShowInfoTask implements Runnable {
    final Audio591622 outer;
    final AudioItem item;
    Audio591622ShowInfoTask(Audio591622 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same sequence as the TrackInfoCallback, but with no info at all. Only title and
        // description come from the item.
        outer.removeDialog(Audio591622.DIALOG_GETTING_TRACK_INFO);
        outer.metadataTask = null;
        outer.pendingTrack = null;
        outer.infoTitle = item.title;
        // Cleared so that nothing left over from a previous item shows in the info dialog.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // Reset so the dialog opens scrolled to its top.
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio591622.DIALOG_TRACK_INFO);
    }
}
