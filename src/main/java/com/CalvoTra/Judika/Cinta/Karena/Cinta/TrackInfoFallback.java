/*
 * Shows the track info dialog using only the item's title and description, for when no tag or
 * stream details are available. The progress dialog is dismissed first, and the owner's fields are
 * set before the dialog opens.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

final class TrackInfoFallback implements Runnable {
	final Audio619879 owner;
	final AudioItem item;

	TrackInfoFallback(
			Audio619879 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Progress dialog
		owner.removeDialog(Audio619879.GETTING_TRACK_INFO_DIALOG);
		owner.removeMessages();

		owner.stopTrackInfoUpdates();
		owner.trackInfoTitle = item.title;
		// Empty strings rather than null, so details left over from a previously shown track are
		// cleared.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;

		// Track info dialog
		owner.showDialog(Audio619879.TRACK_INFO_DIALOG);
	}
}
