/*
 * Shows one image full screen, fetched from a thumbnail service at a size taken from the screen
 * height, and closes when the image is tapped. The image URL comes from the launching intent's
 * displayFullScreenImage extra, or from saved state after re-creation, and onSaveInstanceState
 * stores it again under the same key. displayFullScreenImage shows a progress dialog, binds the
 * image view to the thumbnail URL through ImageLoader, and dismisses the dialog in either
 * callback, sending errors to the shared connection handler.
 */
package com.lorbetro.screens;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.imageloader.ImageLoader;
import com.lorbetro.R;
import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.utils.CommonActions;

public class FullScreenImage extends BaseActivity {
	
	private Resources mResources;
	private String mImageUrl;
	private ImageView mImageViewFullscreenImage;
	private CustomProgressDialog mDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_image);
		
		mResources = getResources();
		
		mImageViewFullscreenImage = (ImageView) findViewById(R.id.imageViewFullscreenImage);
		mImageViewFullscreenImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				try {
					finish();
				} catch (Exception e) { e.printStackTrace(); }
			}
		});
		
		try {
			if (savedInstanceState == null) {
				// Fresh start: take the value from the launching intent
				Bundle extras = getIntent().getExtras();
				// With no extras the URL stays null, and displayFullScreenImage then shows
				// nothing.
				if(extras == null) {
					mImageUrl = null;
				} else {
					mImageUrl = extras.getString("displayFullScreenImage");
				}
			} else {
				// Get previously saved values (Activity has been re-created)
				mImageUrl = (String) savedInstanceState.getSerializable("displayFullScreenImage");
			}
		} catch (Exception e) { e.printStackTrace(); }
		
		// A null or empty URL shows no dialog and loads nothing, leaving the view blank.
		displayFullScreenImage(mImageUrl);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// read back in onCreate when the activity is re-created
		outState.putSerializable("displayFullScreenImage", mImageUrl);
	}
	
	/**
	 * Reloads the stored URL, so a retry fetches the same image.
	 */
	public void retryDownload() {
		displayFullScreenImage(mImageUrl);
	}
	
	private void displayFullScreenImage(String imageUrl) {
    	if (imageUrl != null && !imageUrl.equals("")) {
    		// The width is two thirds of the screen height, a 2:3 box: for a 1920-pixel height the
    		// request asks for w=1280 and h=1920, both rounded to whole pixels.
    		double mScreenHeight = (double) mResources.getDisplayMetrics().heightPixels;
    		double mScreenWidth = (mScreenHeight/3) * 2;

    	    // The image URL is placed into the src parameter exactly as stored.
    	    String thumbnailApiUrl = "http://thumbs.example/wp-content/themes/sitetheme/thumb.php?src=" + imageUrl + "&w=" + Math.round(mScreenWidth) + "&h=" + Math.round(mScreenHeight) + "&q=75";

    		// A new loader is built on each call, including each retry.
    		ImageLoader imageLoader = new ImageLoader();
    		ImageLoader.Callback callbackImageLoader = new ImageLoader.Callback() {

                @Override
                public void onImageLoaded(ImageView imageView, String imageUrl) {

                	//Dismiss progress dialog
        			if (mDialog != null) {
        				if (mDialog.isShowing()) {
        					mDialog.dismiss();
        				}
        			}
                }

                @Override
                public void onImageError(ImageView view, String imageUrl, Throwable error) {
                	//Dismiss progress dialog
        			if (mDialog != null) {
        				if (mDialog.isShowing()) {
        					mDialog.dismiss();
        				}
        			}
        			
                	// Called after the dialog is dismissed, with this activity in both activity
                	// arguments.
                	CommonActions.handleConnectionException(FullScreenImage.this, mResources, FullScreenImage.this);
                }
            };
    		
    		//Show progress dialog
        	if (!isFinishing()) {
    			// Shown before bind starts the load, so either callback can dismiss it.
    			mDialog = CustomProgressDialog.show(this, null, null, true);
        	}
    		
    		imageLoader.bind(mImageViewFullscreenImage, thumbnailApiUrl, callbackImageLoader);
    	}
    }

}
