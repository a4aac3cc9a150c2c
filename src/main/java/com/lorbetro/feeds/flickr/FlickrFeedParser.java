package com.lorbetro.feeds.flickr;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import org.xml.sax.Attributes;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses the Flickr RSS feed (rss/channel/item with title and description) into FlickrMessages.
 */
public class FlickrFeedParser extends FlickrBaseFeedParser {

	private static final String RSS = "rss";

	public FlickrFeedParser(String feedUrl) {
		super(feedUrl);
	}

	/**
	 * Reads the feed from its URL; a failed download (null stream), malformed XML or any other
	 * failure ends as a RuntimeException.
	 */
	public ArrayList<FlickrMessage> parse() {
		final ArrayList<FlickrMessage> messages = new ArrayList<FlickrMessage>();
		final FlickrMessage[] currentMessage = new FlickrMessage[1];

		RootElement root = new RootElement(RSS);
		Element item = root.getChild(CHANNEL).getChild(ITEM);
		// A new message for each item, added as soon as it starts, so items never share fields.
		item.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				currentMessage[0] = new FlickrMessage();
				messages.add(currentMessage[0]);
			}
		});
		item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentMessage[0].setTitle(body);
			}
		});
		item.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentMessage[0].setDescription(body);
			}
		});

		try {
			InputStream is = this.getInputStream();
			if (is == null) {
				throw new IllegalStateException("The Flickr feed could not be downloaded");
			}
			try {
				Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			} finally {
				is.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return messages;
	}
}
