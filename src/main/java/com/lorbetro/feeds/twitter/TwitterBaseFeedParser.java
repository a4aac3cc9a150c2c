/*
 * Abstract parser that passes the feed URL up to BaseFeedParser.
 */
package com.lorbetro.feeds.twitter;

import com.lorbetro.feeds.BaseFeedParser;

abstract class TwitterBaseFeedParser extends BaseFeedParser implements TwitterFeedParserInterface {

    TwitterBaseFeedParser(String feedUrl) {
        super(feedUrl);
    }
}
