package com.lorbetro.feeds;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public abstract class BaseFeedParser {

  // names of the XML tags
  protected static final String PUBDATE = "pubDate";
  protected static final String DESCRIPTION = "description";
  protected static final String CHANNEL = "channel";
  protected static final String TITLE = "title";
  protected static final String ITEM = "item";
  
  private static final int CONNECTION_TIMEOUT = 5000;
  private static final int READ_TIMEOUT = 8000;

  private final URL feedUrl;

  protected BaseFeedParser(String feedUrl) {
    try {
      this.feedUrl = new URL(feedUrl);
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  protected InputStream getInputStream() {
    InputStream in = null;
    
    try {
      URLConnection con = feedUrl.openConnection();
      con.setConnectTimeout( CONNECTION_TIMEOUT );
      con.setReadTimeout( READ_TIMEOUT );
      in = con.getInputStream();
    } catch (SocketTimeoutException e) {
      // TODO: On Connection Timeout / Failure we should exit professionally and dismiss the loading on the calling activity
      e.printStackTrace();
    } catch (IOException e) {
      // TODO: On Connection Timeout / Failure we should exit professionally and dismiss the loading on the calling activity
      e.printStackTrace();
    }
    
    return in;
  }
}
