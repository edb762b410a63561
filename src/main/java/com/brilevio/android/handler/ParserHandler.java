/*
 * SAX handler that turns each ad element into an AdsData object and adds it to the caller's list
 * in document order.
 */
package com.brilevio.android.handler;

import com.brilevio.android.util.AdsData;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills the given list from the ad server's XML:
 * <pre>&lt;ads&gt;&lt;ad&gt;&lt;id/&gt;&lt;image_url/&gt;&lt;click_url/&gt;&lt;/ad&gt;...&lt;/ads&gt;</pre>
 * The factories here are not namespace-aware, so tags are matched by qName.
 */
public class ParserHandler extends DefaultHandler {

	private final ArrayList<AdsData> list;
	/**
	 * Non-null only between an ad's start and end tags, so id, image_url or click_url tags outside
	 * an ad are ignored.
	 */
	private AdsData current;
	/**
	 * Text buffer for the element now open; null between elements so whitespace there is dropped.
	 */
	private StringBuilder text;

	public ParserHandler(ArrayList<AdsData> list) {
		this.list = list;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("ad".equals(qName)) {
			current = new AdsData();
		}
		// Reset on every start tag, so only the innermost element's text is kept: in an ad with an
		// id holding " 7 ", the id end tag sees "7" after trimming.
		text = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (current != null) {
			// After a child's end tag the buffer is null, so the ad's own end tag reads null here,
			// which the ad branch never uses.
			String value = text == null ? null : text.toString().trim();
			if ("ad".equals(qName)) {
				list.add(current);
				current = null;
			} else if ("id".equals(qName)) {
				current.setId(value);
			} else if ("image_url".equals(qName)) {
				current.setImageUrl(value);
			} else if ("click_url".equals(qName)) {
				current.setClickUrl(value);
			}
		}
		text = null;
	}
}
