/*
 * Fills the owner's track info fields from ID3 tags loaded asynchronously for one item, then
 * replaces the progress dialog with the track info dialog. The item always supplies the title and
 * description, while the tags supply the artist, album and year.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

/**
 * Callback for a async attempt to load the ID3 tags
 * for a particular track.
 */
final class TrackInfoLoadedCallback implements Id3TagsCallback {
	final AudioItem item;
	final Audio619879 owner;

	TrackInfoLoadedCallback(
			Audio619879 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}       			

	@Override
	public final void 
	onResult(Id3Tags tags) {
		// Progress dialog
		owner.removeDialog(Audio619879.GETTING_TRACK_INFO_DIALOG);
		owner.removeMessages();

		owner.trackInfoTitle = item.title;
		if (tags != null) {
			owner.trackInfoArtist = tags.artist;
			owner.trackInfoAlbum = tags.album;
			owner.trackInfoYear = tags.year;
		} else {    
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.stopTrackInfoUpdates();
		// Track info dialog
		owner.showDialog(Audio619879.TRACK_INFO_DIALOG);    			
	}
}
