/*
 * Data holder for a parsed RSS channel: one setter and one getter per channel element, with the
 * image and items as separate objects.
 */
package com.brilevio.android.feed;

import java.util.ArrayList;

/**
 * The channel of an RSS document: its fields, its image and its items, as BrilevioFeedParser fills them.
 */
public class RssFeed {
	/**
	 * Every channel field is kept as the raw element text, so nothing is parsed, trimmed or
	 * validated here.
	 */
	private String title;
	private String link;
	private String description;
	private String language;
	/**
	 * Dates stay Strings in whatever format the feed uses; callers that compare or sort by date
	 * must parse them.
	 */
	private String pubDate;
	private String lastBuildDate;
	private String docs;
	private String generator;
	private String managingEditor;
	private String webMaster;
	/**
	 * ttl is a String too, so a numeric use needs parsing by the caller.
	 */
	private String ttl;
	/**
	 * Null until setImage is called, for example when the channel has no image element.
	 */
	private RssFeedImage image;
	/**
	 * Null, not empty, until setItemList is called, so callers must check for null before
	 * iterating.
	 */
	private ArrayList<RssFeedItem> itemList;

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

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getLastBuildDate() {
		return lastBuildDate;
	}

	public void setLastBuildDate(String lastBuildDate) {
		this.lastBuildDate = lastBuildDate;
	}

	public String getDocs() {
		return docs;
	}

	public void setDocs(String docs) {
		this.docs = docs;
	}

	public String getGenerator() {
		return generator;
	}

	public void setGenerator(String generator) {
		this.generator = generator;
	}

	public String getManagingEditor() {
		return managingEditor;
	}

	public void setManagingEditor(String managingEditor) {
		this.managingEditor = managingEditor;
	}

	public String getWebMaster() {
		return webMaster;
	}

	public void setWebMaster(String webMaster) {
		this.webMaster = webMaster;
	}

	public String getTtl() {
		return ttl;
	}

	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	public RssFeedImage getImage() {
		return image;
	}

	public void setImage(RssFeedImage image) {
		this.image = image;
	}

	public ArrayList<RssFeedItem> getItemList() {
		return itemList;
	}

	public void setItemList(ArrayList<RssFeedItem> itemList) {
		this.itemList = itemList;
	}
}
