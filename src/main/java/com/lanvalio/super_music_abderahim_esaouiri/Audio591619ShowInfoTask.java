/*
 * Runnable that swaps the owner's DIALOG_GET_INFO for DIALOG_INFO and fills the info fields from
 * the item's title and description only, with no fetched metadata.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

final class Audio591619ShowInfoTask
	implements Runnable
{
	final Audio591619 owner;
	final AudioItem item;
	
	Audio591619ShowInfoTask(Audio591619 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
        owner.removeDialog(Audio591619.DIALOG_GET_INFO);
        
        // trackInfoTask is cleared so the owner holds no lookup once this item's info is shown.
        owner.trackInfoTask = null;
        // Unlike the track-info callback, the pending item is cleared here before the fields are
        // set. Artist, album and year are always blank.
        owner.pendingTrackItem = null;
         
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.trackInfoScrollY = 0;
        
        owner.showingTrackInfo = true;
        // Called last so DIALOG_INFO reads the fields just set.
        owner.showDialog(Audio591619.DIALOG_INFO);
	}
}
