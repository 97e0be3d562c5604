package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591622$17 implements TrackInfoCallback {
    
    final Audio591622 outer;
    final AudioItem item;
    Audio591622$17(Audio591622 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        Audio591622.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (info != null){
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            // Empty strings replace a null info, so dialog 2 does not show the previous item's
            // artist, album or year.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared for items, whatever info returned.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio591622.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio591622.access$5500(outer);
        outer.showDialog(2);
    }
}
