/*
 * Receives one item's track-info lookup result and fills the state Audio591619's info dialog
 * reads. It drops the progress dialog and clears the task reference. Title and description come
 * from the item, and artist, album and year come from the info. It then marks the info as showing
 * and opens DIALOG_INFO.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591619TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio591619 owner;
	final AudioItem item;
	
	Audio591619TrackInfoCallback(Audio591619 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
        owner.removeDialog(Audio591619.DIALOG_GET_INFO);
        
        // Cleared so that another lookup can be started; the owner keeps only this one task
        // reference.
        owner.trackInfoTask = null;
        
        owner.trackInfoTitle = item.title;
        
        // Without track info, artist, album and year are cleared so the dialog does not show the
        // previous track's values.
        if (info != null) {
        	owner.trackInfoArtist = info.artist;
        	owner.trackInfoAlbum = info.album;
        	owner.trackInfoYear = info.year;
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
        
        // All trackInfo fields are set before the scroll reset and before DIALOG_INFO is shown.
        owner.trackInfoScrollY = 0;
        
        owner.showingTrackInfo = true;
        
        // The pending item is dropped only after every field the dialog reads is set.
        owner.pendingTrackItem = null;
        
        owner.showDialog(Audio591619.DIALOG_INFO);
	}
}
