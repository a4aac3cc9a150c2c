// Stand-in for the svg-android library: a parsed SVG image recorded into a Picture.
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

public class SVG {

	private final Picture mPicture;

	SVG(Picture picture) {
		mPicture = picture;
	}

	public PictureDrawable createPictureDrawable() {
		return new PictureDrawable(mPicture);
	}
}
