/*
 * An abstract Flickr feed parser that only passes the feed URL up to the shared base parser.
 */
package com.lorbetro.feeds.flickr;

import com.lorbetro.feeds.BaseFeedParser;

abstract class FlickrBaseFeedParser extends BaseFeedParser implements FlickrFeedParserInterface{

	FlickrBaseFeedParser(String feedUrl) {
		super(feedUrl);
	}

}
