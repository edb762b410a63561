/*
 * Builds an RssFeed from SAX callbacks on an RSS document. The <rss> start tag creates the feed
 * with an empty item list, and later elements are routed by three flags recording whether parsing
 * is inside the feed, an <image> block or an <item> block. startElement opens a fresh text buffer
 * for each recognized leaf element in the current context, and characters appends text only while
 * a buffer is open. endElement then copies the buffer into the channel, the image or the current
 * item and discards it. Each finished item joins the feed's list when its end tag arrives, and
 * getRssFeed returns the result.
 */
package com.brilevio.android.handler;

import android.util.Log;

import com.brilevio.android.feed.RssFeed;
import com.brilevio.android.feed.RssFeedImage;
import com.brilevio.android.feed.RssFeedItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BrilevioFeedParser extends DefaultHandler {
	// ===========================================================
	// Fields
	// ===========================================================

	private boolean in_feed = false;
	/**
	 * in_item and in_image decide which object a shared tag name such as title or link belongs to;
	 * the channel-level branches need both to be false.
	 */
	private boolean in_item = false;
	private boolean in_image = false;
	/**
	 * Null until an <rss> start tag is seen; each <rss> start replaces it with a new feed.
	 */
	private RssFeed rssFeed;
	/**
	 * The item being filled: created on <item> start and added to the feed's list on </item>; the
	 * reference then stays until the next <item> replaces it.
	 */
	private RssFeedItem item;

	/**
	 * Non-null only between the start and end of a recognized leaf element, so whitespace between
	 * tags and text of unrecognized elements is ignored.
	 */
	private StringBuffer buff;
	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public RssFeed getRssFeed() {
		// Returns null if the parsed document had no <rss> element.
		return this.rssFeed;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// <rss> parent
		if ("rss".equals(localName)) {
			// Matching uses localName, which SAX fills in only when the parser is
			// namespace-aware, as NewsActivity's is.
			this.rssFeed = new RssFeed();
			// Unlike the other tags, rss is matched case-sensitively, so <RSS> starts no feed. The
			// item list is created here because </item> adds to it directly.
			this.rssFeed.setItemList(new ArrayList<RssFeedItem>());
			in_feed = true;
		}
		// <channel>
		else if ("channel".equalsIgnoreCase(localName) && in_feed) {

		}

		// xxx(feed, in_image=false, in_item = false) TAG
		else if ("title".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			// Channel-level fields apply only while neither an image nor an item is open. Each of
			// these branches starts an empty buffer that endElement reads for the matching tag.
			buff = new StringBuffer();
		} else if ("link".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			buff = new StringBuffer();
		} else if ("description".equalsIgnoreCase(localName)
				&& in_feed && (in_image == false) && (in_item == false)) {
			buff = new StringBuffer();
		} else if ("language".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			buff = new StringBuffer();
		} else if ("pubDate".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			buff = new StringBuffer();
		} else if ("lastBuildDate".equalsIgnoreCase(localName)
				&& in_feed && (in_image == false) && (in_item == false)) {
			buff = new StringBuffer();
		} else if ("docs".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			buff = new StringBuffer();
		} else if ("generator".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			buff = new StringBuffer();
		} else if ("managingEditor".equalsIgnoreCase(localName)
				&& in_feed && (in_image == false) && (in_item == false)) {
			buff = new StringBuffer();
		} else if ("webMaster".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			buff = new StringBuffer();
		} else if ("ttl".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			buff = new StringBuffer();
		}
		// xxx(feed, in_image=true, in_item = false) TAG
		else if ("image".equalsIgnoreCase(localName) && in_feed) {
			// The image object is created on its start tag so that the image child branches below
			// can write into it through getImage.
			this.rssFeed.setImage(new RssFeedImage());
			in_image = true;
		} else if ("title".equalsIgnoreCase(localName)
				&& in_feed && in_image && (in_item == false)) {
			// Reached only inside <image>: the channel title branch above failed because in_image
			// is true, and the <image> branch failed on the tag name.
			buff = new StringBuffer();
		} else if ("width".equalsIgnoreCase(localName)
				&& in_feed && in_image && (in_item == false)) {
			buff = new StringBuffer();
		} else if ("height".equalsIgnoreCase(localName)
				&& in_feed && in_image && (in_item == false)) {
			buff = new StringBuffer();
		} else if ("link".equalsIgnoreCase(localName) && in_feed
				&& in_image && (in_item == false)) {
			buff = new StringBuffer();
		} else if ("url".equalsIgnoreCase(localName) && in_feed
				&& in_image && (in_item == false)) {
			buff = new StringBuffer();
		}
		// xxx(feed, in_image=false, in_item = true) TAG
		else if ("item".equalsIgnoreCase(localName) && in_feed) {
			// One new item object per <item>; the item branches below fill its fields until
			// </item>.
			item = new RssFeedItem();
			in_item = true;
		} else if ("title".equalsIgnoreCase(localName) && in_feed
				&& in_item && (in_image == false)) {
			buff = new StringBuffer();
		} else if ("link".equalsIgnoreCase(localName) && in_feed
				&& in_item && (in_image == false)) {
			buff = new StringBuffer();
		} else if ("description".equalsIgnoreCase(localName)
				&& in_feed && in_item && (in_image == false)) {
			buff = new StringBuffer();
		} else if ("pubDate".equalsIgnoreCase(localName)
				&& in_feed && in_item && (in_image == false)) {
			buff = new StringBuffer();
		} else if ("guid".equalsIgnoreCase(localName) && in_feed
				&& in_item && (in_image == false)) {
			buff = new StringBuffer();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// rss parent
		if ("rss".equals(localName)) {
			// With in_feed cleared, every branch except rss fails, so later tags other than <rss>
			// are ignored.
			this.in_feed = false;
		}
		// channel
		else if ("channel".equalsIgnoreCase(localName) && in_feed) {

		}

		// xxx(feed, in_image=false, in_item = false)
		// feed. 채널 데이터
		else if ("title".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			// Each setter receives the whole accumulated text untrimmed, so whitespace inside the
			// tag is kept.
			this.rssFeed.setTitle(buff.toString());
		} else if ("link".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			this.rssFeed.setLink(buff.toString());
		} else if ("description".equalsIgnoreCase(localName)
				&& in_feed && (in_image == false) && (in_item == false)) {
			this.rssFeed.setDescription(buff.toString());
		} else if ("language".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			this.rssFeed.setLanguage(buff.toString());
		} else if ("pubDate".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			this.rssFeed.setPubDate(buff.toString());
		} else if ("lastBuildDate".equalsIgnoreCase(localName)
				&& in_feed && (in_image == false) && (in_item == false)) {
			this.rssFeed.setLastBuildDate(buff.toString());
		} else if ("docs".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			this.rssFeed.setDocs(buff.toString());
		} else if ("generator".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			this.rssFeed.setGenerator(buff.toString());
		} else if ("managingEditor".equalsIgnoreCase(localName)
				&& in_feed && (in_image == false) && (in_item == false)) {
			this.rssFeed.setManagingEditor(buff.toString());
		} else if ("webMaster".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			this.rssFeed.setWebMaster(buff.toString());
		} else if ("ttl".equalsIgnoreCase(localName) && in_feed
				&& (in_image == false) && (in_item == false)) {
			this.rssFeed.setTtl(buff.toString());
		}
		// xxx(feed, in_image=true, in_item = false)
		// feed.image 데이터
		else if ("image".equalsIgnoreCase(localName) && in_feed) {
			// Closing the image sends title and link back to channel level; the image object stays
			// attached to the feed.
			in_image = false;
		} else if ("title".equalsIgnoreCase(localName)
				&& in_feed && in_image && (in_item == false)) {
			this.rssFeed.getImage().setTitle(buff.toString());
		} else if ("width".equalsIgnoreCase(localName)
				&& in_feed && in_image && (in_item == false)) {
			this.rssFeed.getImage().setWidth(buff.toString());
		} else if ("height".equalsIgnoreCase(localName)
				&& in_feed && in_image && (in_item == false)) {
			this.rssFeed.getImage().setHeight(buff.toString());
		} else if ("link".equalsIgnoreCase(localName) && in_feed
				&& in_image && (in_item == false)) {
			this.rssFeed.getImage().setLink(buff.toString());
		} else if ("url".equalsIgnoreCase(localName) && in_feed
				&& in_image && (in_item == false)) {
			this.rssFeed.getImage().setUrl(buff.toString());
		}
		// xxx(feed, in_image=false, in_item = true)
		// feed.item 리스트 데이터
		else if ("item".equalsIgnoreCase(localName) && in_feed) {
			// An item joins the list only on its end tag, so an item never closed before the
			// document ends is not added.
			this.rssFeed.getItemList().add(item);
			in_item = false;
		} else if ("title".equalsIgnoreCase(localName) && in_feed
				&& in_item && (in_image == false)) {
			this.item.setTitle(buff.toString());
		} else if ("link".equalsIgnoreCase(localName) && in_feed
				&& in_item && (in_image == false)) {
			this.item.setLink(buff.toString());
		} else if ("description".equalsIgnoreCase(localName)
				&& in_feed && in_item && (in_image == false)) {
			this.item.setDescription(buff.toString());
		} else if ("pubDate".equalsIgnoreCase(localName)
				&& in_feed && in_item && (in_image == false)) {
			this.item.setPubDate(buff.toString());
		} else if ("guid".equalsIgnoreCase(localName) && in_feed
				&& in_item && (in_image == false)) {
			this.item.setGuid(buff.toString());
		}

		// Dropped after every end tag, recognized or not, so characters stops collecting until the
		// next recognized start tag opens a new buffer.
		buff = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one element's text in several calls; for A &amp; B the chunks "A ", "&"
		// and " B" are appended in order to give "A & B".
		if (buff != null) {
			for (int i = start; i < start + length; i++) {
				buff.append(ch[i]);
			}
		}
	}

	/**
	 * Logs the parsed channel fields, each item's title, link and description, and the image
	 * fields. It needs a parsed <rss> document, and the image lines read the object created by an
	 * <image> element.
	 */
	public void parseDebugPrint() {
		Log.i("Feed found", "start");
		Log.i("Feed found", "title = " + this.rssFeed.getTitle());
		Log.i("Feed found", "link =" + this.rssFeed.getLink());
		Log.i("Feed found", "description =" + this.rssFeed.getDescription());
		Log.i("Feed found", "language =" + this.rssFeed.getLanguage());
		Log.i("Feed found", "pubDate =" + this.rssFeed.getPubDate());
		Log.i("Feed found", "lastBuildDate =" + this.rssFeed.getLastBuildDate());
		Log.i("Feed found", "docs =" + this.rssFeed.getDocs());
		Log.i("Feed found", "generator =" + this.rssFeed.getGenerator());
		Log.i("Feed found", "managingEditor ="
				+ this.rssFeed.getManagingEditor());
		Log.i("Feed found", "webMaster =" + this.rssFeed.getWebMaster());
		Log.i("Feed found", "ttl =" + this.rssFeed.getTtl());

		for (RssFeedItem item : rssFeed.getItemList()) {
			Log.i("Feed Item found", "title =" + item.getTitle());
			Log.i("Feed Item found", "link =" + item.getLink());
			Log.i("Feed Item found", "description =" + item.getDescription());
		}

		Log.i("Feed Image found", "title =" + this.rssFeed.getImage().getTitle());
		Log.i("Feed Image found",
				"height =" + this.rssFeed.getImage().getHeight());
		Log.i("Feed Image found", "width =" + this.rssFeed.getImage().getWidth());
		Log.i("Feed Image found", "link =" + this.rssFeed.getImage().getLink());
		Log.i("Feed Image found", "url =" + this.rssFeed.getImage().getUrl());

		Log.i("Feed found", "end");
	}

}
