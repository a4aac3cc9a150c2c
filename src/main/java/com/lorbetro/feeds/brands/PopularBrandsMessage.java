package com.lorbetro.feeds.brands;

/**
 * One popular brand: its id, name and how many posts carry it.
 */
public class PopularBrandsMessage {
	
	private String mId;
	private String mName;
	private String mCount;

	public String getId() {
		return mId;
	}
	public void setId(String id) {
		this.mId = id;
	}
	
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getCount() {
		return mCount;
	}
	public void setCount(String count) {
		this.mCount = count;
	}
}
