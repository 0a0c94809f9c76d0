/*
 * Dismisses the progress dialog and shows a long toast reporting the failure. It neither opens the
 * track info dialog nor changes any track info fields.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.widget.Toast;

final class UnableToGetTrackInfo implements Runnable {
	final Audio619879 owner;

	UnableToGetTrackInfo(Audio619879 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Progress dialog
		owner.removeDialog(Audio619879.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();   			
	}
}
