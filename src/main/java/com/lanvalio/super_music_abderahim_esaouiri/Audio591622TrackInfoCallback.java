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
        // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.infoTitle = item.title;
        if (info != null){
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        }
        else {
            // Empty strings replace a null info, so dialog 2 does not show the previous item's
            // artist, album or year.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // Always cleared for items, whatever info returned.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrack = null;
        outer.showDialog(2);
    }
}
