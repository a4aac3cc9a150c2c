package com.lorbetro.utils;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageHelper
{
	public static final String LOG_TAG = ImageHelper.class.getName();

	/** Folder that CommonActions.sendEmail attaches shared images from. */
	private static final String EMAIL_IMAGES_DIRECTORY = "LorbeTro/EmailImages";

	/**
	 * An image view of width x height pixels inside a white border of frameWidthSpacer pixels on
	 * each side; the frame from getBorderedImageFrameOptimized leaves room for it and its shadow.
	 */
	public static ImageView getBorderedImageViewOptimized(Context context, int width, int height, int frameWidthSpacer)
	{
		ImageView imageView = new ImageView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width + (frameWidthSpacer * 2), height + (frameWidthSpacer * 2));
		imageView.setLayoutParams(lp);
		imageView.setPadding(frameWidthSpacer, frameWidthSpacer, frameWidthSpacer, frameWidthSpacer);
		imageView.setBackgroundColor(Color.WHITE);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}

	/**
	 * The frame of a bordered image: width x height pixels with the shadow drawable as its
	 * background, a bottom margin, and a right margin only when includeRightMargin is set (the
	 * left one of two frames side by side).
	 */
	public static LinearLayout getBorderedImageFrameOptimized(Context context, Drawable shadow, int width, int height, int margin, boolean includeRightMargin)
	{
		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		lp.setMargins(0, 0, includeRightMargin ? margin : 0, margin);
		linearLayout.setLayoutParams(lp);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundDrawable(shadow);
		return linearLayout;
	}

	/**
	 * Decodes a local image file, halving its size until neither side is larger than
	 * requiredSize.
	 */
	public static Bitmap decodeAndDownsizeBitmapFromUri(File f, int requiredSize) throws FileNotFoundException
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		decodeStream(f, o);

		int scale = 1;
		while (o.outWidth / scale > requiredSize || o.outHeight / scale > requiredSize)
			scale *= 2;

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return decodeStream(f, o2);
	}

	private static Bitmap decodeStream(File f, BitmapFactory.Options options) throws FileNotFoundException
	{
		FileInputStream is = new FileInputStream(f);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "decodeStream > Error closing: " + e.getMessage());
			}
		}
	}

	public static long getBitmapSizeInBytes(Bitmap bitmap)
	{
		return (long) bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * The plain image address of an image link: the src value of a thumb.php link, without any
	 * further parameters. For example "http://h/thumb.php?src=http://h/a.png&w=9&h=0&q=80" gives
	 * "http://h/a.png"; "http://h/a.png" stays as it is.
	 */
	public static String trimLorbeTroImageStringToBase(String imageUrl)
	{
		if (imageUrl == null)
			return null;
		String base = imageUrl.trim();
		int srcIndex = base.indexOf("src=");
		if (srcIndex >= 0)
			base = base.substring(srcIndex + 4);
		if (base.indexOf('&') >= 0)
			base = base.substring(0, base.indexOf('&'));
		return base;
	}

	/**
	 * Downloads the image into the folder that CommonActions.sendEmail attaches from, named by
	 * CommonActions.GetFileNameFromUrl. Runs off the UI thread; false when it could not be saved.
	 */
	public static Boolean saveBitmapToSdCard(Activity activity, String imageUrl)
	{
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = new URL(imageUrl).openStream();
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			Log.e(LOG_TAG, "saveBitmapToSdCard > Error downloading: " + e.getMessage());
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "saveBitmapToSdCard > Error closing: " + e.getMessage());
			}
		}
		if (bitmap == null)
			return false;
		return CommonActions.saveBitmapToSdCard(activity, bitmap, EMAIL_IMAGES_DIRECTORY, CommonActions.GetFileNameFromUrl(imageUrl));
	}

	/** Sets a downloaded image file as the device wallpaper; false when it cannot be set. */
	public static Boolean setBitmapImageAsAndroidWallpaper(Activity activity, File imageFile)
	{
		FileInputStream is = null;
		try {
			is = new FileInputStream(imageFile);
			WallpaperManager.getInstance(activity).setStream(is);
			return true;
		} catch (IOException e) {
			Log.e(LOG_TAG, "setBitmapImageAsAndroidWallpaper > Error: " + e.getMessage());
			return false;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "setBitmapImageAsAndroidWallpaper > Error closing: " + e.getMessage());
			}
		}
	}
}
