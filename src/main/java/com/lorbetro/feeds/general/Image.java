/*
 * Holds an image's source address, the address of a larger version and its alt text. Besides
 * getters and setters it supports copy(), Java serialization and Android Parcel transfer, where
 * the three strings travel in a fixed order.
 */
package com.lorbetro.feeds.general;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Image implements Serializable, Parcelable {

	private static final long serialVersionUID = 8874765039731309330L;
	
	private String mSrc;
	private String mSrcBig;
	private String mAlt;

	public Image() {
	}

	public String getSrc() {
		return mSrc;
	}

	public void setSrc(String mSrc) {
		this.mSrc = mSrc;
	}

	public String getSrcBig() {
		return mSrcBig;
	}

	public void setSrcBig(String mSrcBig) {
		this.mSrcBig = mSrcBig;
	}
	public String getAlt() {
		return mAlt;
	}

	public void setAlt(String mAlt) {
		this.mAlt = mAlt;
	}


	public Image copy(){
		Image copy = new Image();
		copy.mSrc 		= this.mSrc;
		copy.mSrcBig 	= this.mSrcBig;
		copy.mAlt		= this.mAlt;
		
		return copy;		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mSrc);
		dest.writeString(mSrcBig);
		dest.writeString(mAlt);
	}
	
	/**
	 * Android looks up this public static field to rebuild an Image from a Parcel through the
	 * private constructor.
	 */
	public static final Parcelable.Creator CREATOR
	= new Parcelable.Creator() {
		public Image createFromParcel(Parcel in) {
			return new Image(in);
		}
		
		public Image[] newArray(int size) {
			return new Image[size];
		}
	};

	/**
	 * Reads src, big src and alt in the order writeToParcel writes them; changing one order
	 * without the other would swap the fields.
	 */
	private Image(Parcel in) {
		mSrc = in.readString();
		mSrcBig = in.readString();
		mAlt = in.readString();
	}
}
