package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591619$17
	implements TrackInfoCallback
{
	final Audio591619 owner;
	final AudioItem item;
	
	Audio591619$17(Audio591619 this$0, AudioItem audioitem)
	{
		owner = this$0;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
        owner.removeDialog(3);
        
        Audio591619.access$5300(owner);
        
        owner.trackInfoTitle = item.title;
        
        // Without track info, artist, album and year are cleared so the dialog does not show the
        // previous track's values.
        if (trackinfo != null) {
        	owner.trackInfoArtist = trackinfo.artist;
        	owner.trackInfoAlbum = trackinfo.album;
        	owner.trackInfoYear = trackinfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, with or without track info.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        // All trackInfo fields are set before this call and before dialog 2 is shown.
        Audio591619.access$5100(owner);
        
        owner.showingTrackInfo = true;
        
        Audio591619.access$5500(owner);
        
        owner.showDialog(2);
	}
}
