package com.lorbetro.feeds.twitter;

/**
 * One entry of a Twitter feed, as TwitterFeedParserInterface's parse() lists them. The timeline
 * itself is read into TwitterFeed objects by TwitterFeedBuilder.
 */
public class TwitterMessage {
}
