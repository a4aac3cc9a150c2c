package com.lorbetro.feeds.brands;

import java.util.ArrayList;

/**
 * The street snaps section of a brand page or search answer.
 */
public class CategoryStreetSnapsMessage {
	
	private ArrayList<BrandDetailsPostMessage> mBrandDetailsPostMessages = new ArrayList<BrandDetailsPostMessage>();

	public ArrayList<BrandDetailsPostMessage> getBrandDetailsPostMessages() {
		return mBrandDetailsPostMessages;
	}
}
