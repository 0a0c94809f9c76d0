/*
 * Describes one playlist track and passes it between components as a Parcelable. The media type
 * decides how AudioService opens it: an asset comes from the app's assets, and anything else comes
 * from a cached file or its url. writeToParcel and CREATOR must use the same field order, which is
 * the order the fields are declared in.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is an asset path (relative to the playlist's folder) for an
 * asset, else the address of the remote file or stream; it is also the track's cache key.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from. */
	public enum MediaType {
		ASSET, FILE, STREAM;

		/** A live stream, which has no end and cannot be downloaded. */
		public boolean isStream() {
			return this == STREAM;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String url;
	public MediaType mediaType;

	/** An item that matches no track. */
	static AudioItem empty() {
		return new AudioItem();
	}

	public boolean isAsset() {
		return mediaType == MediaType.ASSET;
	}

	/** A remote file or stream, whose url can be shared. */
	public boolean isRemote() {
		return mediaType == MediaType.FILE || mediaType == MediaType.STREAM;
	}

	/** A remote file, which can be downloaded into the cache. */
	public boolean isDownloadable() {
		return mediaType == MediaType.FILE;
	}

	/** The same track: the same url and media type. */
	public boolean matches(AudioItem other) {
		// A null url never matches, not even another null url, so empty() items match nothing.
		return other != null && url != null && url.equals(other.url) && mediaType == other.mediaType;
	}

	/**
	 * Null on either side gives false; testing a first keeps matches from being called on null.
	 */
	static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.matches(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(url);
		// mediaType has to be set before parcelling, because CREATOR reads name() back through
		// MediaType.valueOf.
		out.writeString(mediaType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			// Fields are read in exactly the order writeToParcel wrote them: title, artist, album,
			// year, description, url, media type.
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.url = in.readString();
			item.mediaType = MediaType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
