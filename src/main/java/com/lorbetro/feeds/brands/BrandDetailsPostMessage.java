package com.lorbetro.feeds.brands;

/**
 * One post of a brand page or search answer: a street snap or an article.
 */
public class BrandDetailsPostMessage {
	
	private String mId;
	private String mImage;
	private String mPostTitle;
	private String mPostExcerpt;

	public String getId() {
		return mId;
	}
	public void setId(String id) {
		this.mId = id;
	}
	
	public String getImage() {
		return mImage;
	}
	public void setImage(String image) {
		this.mImage = image;
	}
	
	public String getPostTitle() {
		return mPostTitle;
	}
	public void setPostTitle(String postTitle) {
		this.mPostTitle = postTitle;
	}
	
	public String getPostExcerpt() {
		return mPostExcerpt;
	}
	public void setPostExcerpt(String postExcerpt) {
		this.mPostExcerpt = postExcerpt;
	}
}
