package com.prilezo.arabic.audio;

/**
 * Runs when the asset for a track could not be opened.
 * Displays a dialog showing only the track's title and description.
 */
final class TrackInfoAssetErrorRunnable implements Runnable
{
	final Audio66753 audio;
	final AudioItem item;
	
	/**
	 * @param audio The Audio66753 instance to display the track info to
	 * @param item The item whose info is shown
	 */
	TrackInfoAssetErrorRunnable(final Audio66753 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio66753.DIALOG_GETTING_TRACK_INFO);
		audio.stopTrackInfoFetcher();
		audio.updateLock();
		audio.trackInfoTitle = item.title;
		// No metadata was read, so only title and description carry over. Blanking the rest keeps
		// earlier track values out.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Builds from the fields above, so it must follow them and come before showDialog.
		audio.createTrackInfoString();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio66753.DIALOG_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
