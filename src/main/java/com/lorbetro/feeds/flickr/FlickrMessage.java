package com.lorbetro.feeds.flickr;

/**
 * One photo of the Flickr RSS feed: its title and its HTML description.
 */
public class FlickrMessage {

	private String mTitle;
	private String mDescription;

	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		this.mDescription = description;
	}
}
