/*
 * Receives a TrackInfo lookup result for one AudioItem, fills the outer Audio591615's track-info
 * fields and opens the track-info dialog. Artist, album and year come from the TrackInfo, or
 * become empty strings when it is null; the title and description always come from the item.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

final class TrackInfoListener implements TrackInfoCallback
{
	private final Audio591615 outer;
	private final AudioItem item;

	TrackInfoListener(Audio591615 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.outer.removeDialog(Audio591615.DIALOG_GET_METADATA);
		this.outer.metadataTask = null;
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = ""; //$NON-NLS-1$
			this.outer.trackInfoAlbum = ""; //$NON-NLS-1$
			this.outer.trackInfoYear = ""; //$NON-NLS-1$
		}
		this.outer.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.outer.trackInfoDescription = this.item.description;

		// The scroll position is reset to 0 so the dialog opens at the top instead of at a
		// previous track's scroll position.
		this.outer.trackInfoScrollY = 0;

		this.outer.showingTrackInfo = true;
		this.outer.pendingTrack = null;
		this.outer.showDialog(Audio591615.DIALOG_TRACK_INFO);
	}
}
