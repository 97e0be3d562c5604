package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591622$18 implements Runnable {
    final Audio591622 outer;
    final AudioItem item;
    Audio591622$18(Audio591622 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same sequence as the TrackInfoCallback, but with no info at all. Only title and
        // description come from the item.
        outer.removeDialog(3);
        Audio591622.access$5300(outer);
        Audio591622.access$5500(outer);
        outer.trackInfoTitle = item.title;
        // Cleared so that nothing left over from a previous item shows in dialog 2.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio591622.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
