/*
 * Data holder for one ad, plus a helper that derives the local file name of the ad's image from
 * its url.
 */
package com.brilevio.android.util;

/**
 * One ad as served by the ad server and kept in ads.db: its id, image url and click url.
 */
public class AdsData {
	private String id;
	private String imageUrl;
	private String clickUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	/**
	 * The name the image is stored under in ads/: the last path segment of its url, without any
	 * query. Null when there is no image url.
	 */
	public String getImageName() {
		if (imageUrl == null) {
			return null;
		}
		// For an image url ending in ads/aieeeprep/ad1.png?ad=ad1 the query is cut first, leaving
		// a path whose last segment is ad1.png.
		String name = imageUrl;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		// With no slash, lastIndexOf gives -1 and the whole string is returned; a url ending in a
		// slash gives an empty name.
		return name.substring(name.lastIndexOf('/') + 1);
	}
}
