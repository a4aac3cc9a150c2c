package com.lorbetro.feeds.brands;

import java.util.ArrayList;

/**
 * The articles section of a brand page or search answer.
 */
public class CategoryOtherMessage {
	
	private ArrayList<BrandDetailsPostMessage> mBrandDetailsPostMessages = new ArrayList<BrandDetailsPostMessage>();

	public ArrayList<BrandDetailsPostMessage> getBrandDetailsPostMessages() {
		return mBrandDetailsPostMessages;
	}
}
