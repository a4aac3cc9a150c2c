/*
 * A mutable record for one post's id, link, name, date, categories and body text. The date comes
 * in as a string, is parsed with a fixed UK-locale pattern and is handed back only as a formatted
 * display string.
 */
package com.lorbetro.feeds.general;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PostDetailsMessage {

	/* Input time format: yyyy-MM-dd HH:mm:ss Z */
	private static SimpleDateFormat FORMATTER = 
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK);   
	private static SimpleDateFormat FORMATTER_FOR_DISPLAY =
			new SimpleDateFormat("dd MMMM yyyy", Locale.UK);

	
	private String	mId;
	private String	mUrlPost;
	private String	mName;
	private Date	mDate;
	private ArrayList<Category> mCategories;
	private String	mPostContent;

	public PostDetailsMessage() {
	}

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getUrlPost() {
		return mUrlPost;
	}

	public void setUrlPost(String mUrlPost) {
		this.mUrlPost = mUrlPost;
	}
	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getDate() {
		// a date that did not parse stays null and shows as no date
		return mDate == null ? "" : FORMATTER_FOR_DISPLAY.format(mDate);
	}

	/**
	 * Pads the string first, then parses it. On a ParseException the stack trace is printed and
	 * mDate keeps its earlier value, which is null on a new object. A null argument throws a
	 * NullPointerException at the loop.
	 */
	public void setDate(String mDate) {
		/* The time zone may arrive truncated (e.g. "+09"), 
		 * so it is padded with zeros until it ends with "00". */
		while (!mDate.endsWith("00")){
			// For example, a zone of "+09" gains two zeros and becomes "+0900", a form the Z
			// pattern accepts.
			mDate = mDate + "0";
		}
		try {
			this.mDate = FORMATTER.parse(mDate.trim());
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<Category> getCategory() {
		return mCategories;
	}

	public void setCategory(ArrayList<Category> mCategories) {
		this.mCategories = mCategories;
	}

	public String getPostContent() {
		return mPostContent;
	}

	public void setPostContent(String mPostContent) {
		this.mPostContent = mPostContent;
	}

	/**
	 * This is a shallow copy: the new object shares the same Date and category list as this one,
	 * so a change to either shows in both.
	 */
	public PostDetailsMessage copy(){
		PostDetailsMessage copy = new PostDetailsMessage();
		copy.mId 			= this.mId;
		copy.mUrlPost 		= this.mUrlPost;
		copy.mName 			= this.mName;
		copy.mDate 			= this.mDate;
		copy.mCategories 	= this.mCategories;
		copy.mPostContent 	= this.mPostContent;
		
		return copy;		
	}


}
