package com.prilezo.arabic.audio;

/**
 * Receives the metadata retrieved for a track.
 * Once the metadata has been retrieved, displays a dialog showing that metadata.
 */
final class TrackInfoMetadataCallback implements MetadataListener
{
	final Audio66753 audio;
	final AudioItem item;
	
	/**
	 * @param audio The Audio66753 instance to display the metadata to (once it is retrieved)
	 * @param item The item whose metadata is being fetched
	 */
	TrackInfoMetadataCallback(final Audio66753 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final MediaMetadataInfo metadata)
	{
		// The dialog and fetcher are cleared first so they do not stay behind the info dialog.
		audio.removeDialog(Audio66753.DIALOG_GETTING_TRACK_INFO);
		audio.stopTrackInfoFetcher();
		audio.trackInfoTitle = item.title;
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{
			// Blanks keep values from a previously shown track out of the info string.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";	
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Must run after every trackInfo field is set and before the dialog is shown.
		audio.createTrackInfoString();
		audio.showingTrackInfo = true;
		audio.updateLock();
		audio.showDialog(Audio66753.DIALOG_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
