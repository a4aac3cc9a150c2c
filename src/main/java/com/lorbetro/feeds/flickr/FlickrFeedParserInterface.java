/*
 * The contract for Flickr parsers: one call returns the parsed list of messages.
 */
package com.lorbetro.feeds.flickr;

import java.util.List;

public interface FlickrFeedParserInterface {
	List<FlickrMessage> parse();
}
