/*
 * Data holder for a channel image; all five fields are the raw element text.
 */
package com.brilevio.android.feed;

/**
 * The <image> of an RSS channel.
 */
public class RssFeedImage {
	private String title;
	/**
	 * Width and height are Strings, so a caller that needs pixel sizes must parse them and handle
	 * missing or non-numeric text.
	 */
	private String width;
	private String height;
	private String link;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
