/*
 * Holds one news post as plain fields filled through setters. The date is the only field that is
 * converted: setDate parses text through a formatter shared by every instance, and getDate formats
 * it back. copy makes a shallow duplicate.
 */
package com.lorbetro.feeds.news;

import com.lorbetro.feeds.general.Category;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Contains all the data related to a NewsMessage
 */
public class NewsMessage {
	
	private String mId;
	private String mUrlPost;
	private String mName;
	private String mFrontImg;
	private String mListImg;
	private Date mDate;
	private ArrayList<Category> mCategories;
	private String mSnippetIntro;
	
	/**
	 * Shared by every instance and by both date methods. The "Z" pattern letter reads and writes a
	 * numeric zone offset such as "+0900".
	 */
	private static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK);

	public String getId() {
		return mId;
	}
	public void setId(String id) {
		this.mId = id;
	}
	
	public String getUrlPost() {
		return mUrlPost;
	}
	public void setUrlPost(String url) {
		this.mUrlPost = url;
	}
	
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getListImage() {
		return mListImg;
	}
	public void setListImage(String image) {
		this.mListImg = image;
	}
	
	public String getFrontImage() {
		return mFrontImg;
	}
	public void setFrontImage(String image) {
		this.mFrontImg = image;
	}
	
	public String getDate() {
		// Formats in the formatter's default time zone, not the offset the text was parsed with.
		// For example, "2014-03-01 12:00:00 +0900" read on a UTC device comes back as "2014-03-01
		// 03:00:00 +0000".
		return FORMATTER.format(this.mDate);
	}
	public void setDate(String date) {
		// Pad the value with zeros until it ends in "00"
		while(!date.endsWith("00")) {
			date = date + "0";
		}
		try {
			this.mDate = FORMATTER.parse(date.trim());
		} catch (ParseException e) {
			// A malformed date surfaces as an unchecked exception, which aborts whatever parse is
			// calling this setter.
			throw new RuntimeException(e);
		}
	}
	
	public ArrayList<Category> getCategory() {
		return mCategories;
	}
	public void setCategory(ArrayList<Category> categories) {
		this.mCategories = categories;
	}
	
	public String getSnippetIntro() {
		return mSnippetIntro;
	}
	public void setSnippetIntro(String snippet) {
		this.mSnippetIntro = snippet;
	}
	
	/**
	 * The Date and the category list are shared with the copy, not duplicated.
	 */
	public NewsMessage copy() {
		NewsMessage object = new NewsMessage();
		object.mId = this.mId;
		object.mUrlPost = this.mUrlPost;
		object.mName = this.mName;
		object.mFrontImg = this.mFrontImg;
		object.mListImg = this.mListImg;
		object.mDate = this.mDate;
		object.mCategories = this.mCategories;
		object.mSnippetIntro = this.mSnippetIntro;
		
		return object;
	}
	
}
