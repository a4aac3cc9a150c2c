/*
 * Contract for parsers that produce a list of TwitterMessage items.
 */
package com.lorbetro.feeds.twitter;

import java.util.List;

public interface TwitterFeedParserInterface {
    List<TwitterMessage> parse();
}
