/*
 * Carries a brand's id and category between components, either serialized or as a Parcel.
 */
package com.lorbetro.feeds.general;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Brand implements Serializable, Parcelable {

	private static final long serialVersionUID = 4471280364951730163L;

	private String mId;
	private String mCategory;

	public Brand() {
	}

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String mCategory) {
		this.mCategory = mCategory;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order, id then category, must match the read order in the private constructor
		// below; swapping either side swaps the two fields on arrival.
		dest.writeString(mId);
		dest.writeString(mCategory);
	}

	public static final Parcelable.Creator CREATOR
	= new Parcelable.Creator() {
		public Brand createFromParcel(Parcel in) {
			return new Brand(in);
		}

		public Brand[] newArray(int size) {
			return new Brand[size];
		}
	};

	private Brand(Parcel in) {
		mId = in.readString();
		mCategory = in.readString();
	}
}
