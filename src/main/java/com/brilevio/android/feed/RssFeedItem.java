/*
 * Data holder for one feed item; each field is the raw element text.
 */
package com.brilevio.android.feed;

/**
 * One <item> of an RSS channel.
 */
public class RssFeedItem {
	private String title;
	private String link;
	private String description;
	/**
	 * Kept as the feed's text, not parsed into a date.
	 */
	private String pubDate;
	private String guid;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
}
