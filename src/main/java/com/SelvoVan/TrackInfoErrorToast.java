/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.SelvoVan;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio71720 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    TrackInfoErrorToast(Audio71720 audio)
    {
        this.audio = audio;
    }
}
