package com.lorbetro.feeds.news;

import java.util.ArrayList;

/**
 * Responsible for transporting a NewsMessagesLists from server payload (parsed in utility class) 
 * and is used for building ListView in UI. 
 *
 */
public class NewsMessagesList {
	
	private int mPageCount;
	private ArrayList<NewsMessage> mNewsMessageArrayList;
	

	public int getPageCount() {
		return mPageCount;
	}
	public void setPageCount(String pageCount) {
		// Throws NumberFormatException for null or non-numeric text.
		this.mPageCount = Integer.parseInt(pageCount);
	}
	
	public ArrayList<NewsMessage> getNewsMessages() {
		return mNewsMessageArrayList;
	}
	public void setNewsMessages(ArrayList<NewsMessage> newsMessages) {
		this.mNewsMessageArrayList = newsMessages;
	}
	
	
	/**
	 * Shallow copy: both objects share the same message list.
	 */
	public NewsMessagesList copy() {
		NewsMessagesList object = new NewsMessagesList();
		object.mPageCount = this.mPageCount;
		object.mNewsMessageArrayList = this.mNewsMessageArrayList;
		
		return object;
	}
}
