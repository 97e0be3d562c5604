/*
 * Closes the metadata dialog and opens the track-info dialog for one item, showing only its title
 * and description and blanking the artist, album, year and shoutcast fields. It also clears
 * metadataTask and pendingTrack and resets the scroll position to the top.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

final class ShowTrackInfoTask implements Runnable
{
	private final Audio591615 outer;
	private final AudioItem item;

	ShowTrackInfoTask(Audio591615 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(Audio591615.DIALOG_GET_METADATA);
		this.outer.metadataTask = null;
		this.outer.pendingTrack = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = ""; //$NON-NLS-1$
		this.outer.trackInfoAlbum = ""; //$NON-NLS-1$
		this.outer.trackInfoYear = ""; //$NON-NLS-1$
		this.outer.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.outer.trackInfoDescription = this.item.description;

		this.outer.trackInfoScrollY = 0;

		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio591615.DIALOG_TRACK_INFO);
	}
}
