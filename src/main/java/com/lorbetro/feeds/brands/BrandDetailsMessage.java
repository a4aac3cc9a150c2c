package com.lorbetro.feeds.brands;

/**
 * A brand page or search answer: the brand's name and its two sections, each null when the answer
 * has none.
 */
public class BrandDetailsMessage {
	
	private String mBrandName;
	private CategoryStreetSnapsMessage mCategoryStreetSnapsMessage;
	private CategoryOtherMessage mCategoryOtherMessage;

	public String getBrandName() {
		return mBrandName;
	}
	public void setBrandName(String brandName) {
		this.mBrandName = brandName;
	}
	
	public CategoryStreetSnapsMessage getCategoryStreetSnapsMessage() {
		return mCategoryStreetSnapsMessage;
	}
	public void setCategoryStreetSnapsMessage(CategoryStreetSnapsMessage categoryStreetSnapsMessage) {
		this.mCategoryStreetSnapsMessage = categoryStreetSnapsMessage;
	}
	
	public CategoryOtherMessage getCategoryOtherMessage() {
		return mCategoryOtherMessage;
	}
	public void setCategoryOtherMessage(CategoryOtherMessage categoryOtherMessage) {
		this.mCategoryOtherMessage = categoryOtherMessage;
	}
}
