/*
 * Supplies square thumbnail cells for a grid of image entries, reusing recycled views when given.
 * Each side is the display width minus five 5dp gaps' worth of padding per column count, divided
 * by the column count. If the hosting activity's class is named SnapsGallery, the entry is bound
 * as a URL through a separate image loader library; otherwise it is read as a local file and
 * decoded and downsized on the calling thread.
 */
package com.lorbetro.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.ImageHelper;

import java.io.File;
import java.io.FileNotFoundException;

//-------------------------------------------------------------------------
/*
 * ThumbnailGalleryImageAdapter
 */  
public class ThumbnailGalleryImageAdapter extends GalleryImageAdapter {
    
    // current settings
    public int mNumOfGridCols = 4;
    /**
     * Target size handed to the local-file decoder in getView.
     */
    public int mImageResizedScale = 300;

    private String[] mData;
    private Activity mActivity;
    private Display mDisplay;
    
//-------------------------------------------------------------------------
/*
 * ThumbnailGalleryImageAdapter > constructor
 */  
public ThumbnailGalleryImageAdapter(Activity c, String[] urls) {
	
	super( c, urls );
	
    mActivity = c;
    mData = urls;
    mDisplay = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

}

//-------------------------------------------------------------------------
/*
 * ThumbnailGalleryImageAdapter > getCount
 */  
@Override
public int getCount() {
    return mData.length;
}

//-------------------------------------------------------------------------
/*
 * ThumbnailGalleryImageAdapter > getView
 */  
@Override
public View getView( int position, View convertView, ViewGroup parent ) {
    
	ImageView imageView;
    
    if (convertView == null) { 
        
    	imageView = new ImageView(mActivity);

    	// screen width minus padding, divided by the number of columns
    	int widthHeight = (mDisplay.getWidth()
    			- CommonActions.getPixelsSizeForDip(mActivity, 5) * (mNumOfGridCols + 1)  ) / mNumOfGridCols;

        // Example: a 1080px display, 4 columns and 5dp converting to 10px gives (1080 - 10 * 5) /
        // 4 = 257px per side.
        imageView.setLayoutParams(new AbsListView.LayoutParams(
        		widthHeight, 
        		widthHeight
        		));

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
    } else {
    	
        imageView = (ImageView) convertView;
        
    }
    
    // The branch is chosen by the activity's simple class name, so renaming that class changes
    // which path runs.
    if( mActivity.getClass().getSimpleName().equals("SnapsGallery") ) {
    	
    	   // A new loader instance is created on every getView call for this branch.
    	   com.google.android.imageloader.ImageLoader ImageLoader = new com.google.android.imageloader.ImageLoader();
    	    ImageLoader.bind(imageView, mData[position], null);

    } else {
    	
	    // Here the entry is treated as a file path rather than a URL.
	    File f = new File( mData[position] );
	    Bitmap bmp = null;
	    
	    try {
			bmp = ImageHelper.decodeAndDownsizeBitmapFromUri(f, mImageResizedScale);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	    
		// If decoding fails, the cell is left empty rather than keeping a recycled view's image.
		if(bmp != null) {
			
			imageView.setImageBitmap(bmp);
			
		} else {
			
			imageView.setImageBitmap(null);
			
		}

    }

    return imageView;

}
  
}
