package com.CalvoTra.Judika.Cinta.Karena.Cinta;

/**
 * Shows the track info dialog with only the item's title and description, and every tag field
 * empty.
 */
final class TrackInfoFallback implements Runnable {
	final AudioActivity owner;
	final AudioItem item;

	TrackInfoFallback(
			AudioActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Progress dialog
		owner.removeDialog(3);
		owner.removeMessages();

		owner.stopTrackInfoUpdates();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;

		// Track info dialog
		owner.showDialog(2);
	}
}
