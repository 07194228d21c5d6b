package com.prilezo.arabic.audio;

/**
 * Receives the result of fetching the info for a track.
 * Once the status has been retrieved, shows the track info for it.
 */
final class TrackInfoFetchCallback implements TrackInfoFetchTask.Listener
{
	final Audio66753 audio;
	final AudioItem item;
	
	/**
	 * @param audio The Audio66753 instance to display the track info to (once it is retrieved)
	 * @param item The item whose info is being fetched
	 */
	TrackInfoFetchCallback(final Audio66753 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onStatus(final StreamStatus streamStatus)
	{
		// Hands the fetched status to the activity for display.
		audio.showTrackInfo(item, streamStatus);
	}
	
	@Override
	public final void onError(final String html, final int errorCode)
	{
		// Only these two error codes keep the returned HTML
		switch (errorCode)
		{
			// Other codes are dropped, and nothing is shown from this path.
			case TrackInfoFetchTask.ERROR_HTTP_STATUS:
			case TrackInfoFetchTask.ERROR_MALFORMED_PAGE:
			{
				audio.lastBadHtml = html;
				break;
			}
				
			default: break;
		}
	}
}
