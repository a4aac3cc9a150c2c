/*
 * A mutable holder for one category name; copy() returns a separate object that carries the same
 * string.
 */
package com.lorbetro.feeds.general;

public class Category {
	private String mCategory;

	public Category() {
	}
	
	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String mCategory) {
		this.mCategory = mCategory;
	}

	public Category copy(){
		Category copy = new Category();
		copy.mCategory 	= this.mCategory;
		
		return copy;		
	}


}
