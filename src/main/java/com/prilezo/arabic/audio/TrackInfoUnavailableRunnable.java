package com.prilezo.arabic.audio;

import android.widget.Toast;

/**
 * Displays a Toast showing that metadata is currently unavailable
 * for the current track
 */
final class TrackInfoUnavailableRunnable implements Runnable
{
	final Audio66753 audio;
	
	/**
	 * @param audio The Audio66753 instance for which to
	 * display a Toast showing that metadata is currently unavailable for the current track
	 */
	TrackInfoUnavailableRunnable(final Audio66753 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(Audio66753.DIALOG_GETTING_TRACK_INFO);
		// Toast.makeText needs a thread with a Looper, so this runnable belongs on the UI thread.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
