/*
 * Receives stream metadata fetched for one item and passes it, together with the item, to the
 * owner for display. On failure it only keeps the response body.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

final class TrackInfoMetadataCallback implements MetadataFetchTask.Callback {
	final AudioItem item;
	final Audio619879 owner;

	TrackInfoMetadataCallback(
			Audio619879 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo metadata) {
		owner.updateTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String responseBody, int code) {
		// Keep the raw response for these error codes
		if (code == MetadataFetchTask.ERROR_HTTP_STATUS ||
			code == MetadataFetchTask.ERROR_NOT_STATUS) {
			// Other error codes leave lastBadHtml unchanged.
			owner.lastBadHtml = responseBody;
		}
	}
}
