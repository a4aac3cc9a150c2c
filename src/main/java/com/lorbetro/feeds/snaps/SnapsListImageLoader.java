/*
 * Loads images for list rows in the background. Decoded bitmaps are kept in a memory LruCache
 * keyed by URL, and raw downloads are kept as files in a directory on external storage. Callers
 * queue requests through displayImage, displayHighResolutionImage or loadAndCacheImageOnly; each
 * request becomes a PhotoToLoad pushed onto a shared stack. A single PhotosLoader thread, started
 * on the first request, pops them newest first. It tries the disk file or else downloads it,
 * decodes it downscaled to the requested size and caches it; if the target view still shows that
 * URL, it posts a BitmapDisplayer to the UI thread.
 */
package com.lorbetro.feeds.snaps;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.lorbetro.R;
import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.ImageHelper;
import com.lorbetro.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Stack;

public class SnapsListImageLoader {
	
	private static final String LOG_TAG = "Tokyo Fashion: SnapsListImageLoader";
	
	private Resources mResources;
	private int mDesiredImageSize;
	private boolean mShowPlaceholderGraphic;
	/**
	 * Shared between the calling thread, which pushes, and the loader thread, which pops; accesses
	 * to its stack are synchronized on the stack itself.
	 */
	private PhotosQueue photosQueue = new PhotosQueue();
	/**
	 * Started lazily by queuePhoto; a Thread can be started only once, so after stopThread this
	 * instance loads nothing more.
	 */
	private PhotosLoader photoLoaderThread = new PhotosLoader();
    private LruCache<String, Bitmap> mMemoryCache;
    private File mCacheDir;
    /**
     * Static, so the placeholder bitmap is shared by all loader instances and reused once decoded;
     * Clean compares view bitmaps against it by reference.
     */
    private static Bitmap _bmp = null;

    public SnapsListImageLoader(Activity action, SnapsAdapter facade, boolean showPlaceholderGraphic) {
    	
        mResources = action.getApplicationContext().getResources();

        // get max available VM memory, exceeding this amount will throw an OutOfMemory error
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // use 1/4th of the available memory for this memory cache
        final int cacheSize = maxMemory / 4;
        // Worked size: with a 64 MB heap maxMemory is 65536 KB, so the cache holds up to 16384 KB
        // of bitmaps as measured by sizeOf.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items
                return (int) (ImageHelper.getBitmapSizeInBytes(bitmap) / 1024);
            }
        };
        
        // One step below normal priority, so decoding competes less with the UI thread.
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        
        mCacheDir = CommonActions.getSdCardDirectory(action, "LorbeTro/SnapsImages");
        
        mShowPlaceholderGraphic = showPlaceholderGraphic;
    }
    
    /**
     * Returns the shared placeholder, decoding it on first use. If BitmapFactory cannot decode the
     * resource it returns null, and the drawable is then drawn onto a new ARGB_8888 bitmap of its
     * intrinsic size instead.
     */
    private Bitmap createPlaceholderGraphic() {
    	// If the placeholder graphic hasn't been decoded then decode it
    	if (_bmp == null) {
    		_bmp = BitmapFactory.decodeResource(mResources,R.drawable.gallery_placeholder_1);
    		// If the decode failed then convert drawable to bitmap
    		if (_bmp == null) {
    			Drawable d = mResources.getDrawable(R.drawable.gallery_placeholder_1);
        		int w = d.getIntrinsicWidth();
        		int h = d.getIntrinsicHeight();
        		_bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        		Canvas c = new Canvas(_bmp);
        		d.setBounds(0, 0, w - 1, h - 1);
        		d.draw(c);
    		}
    	}
    	return _bmp;
    }

    /**
     * Keeps the first bitmap stored for a key; a later bitmap for the same URL is dropped rather
     * than replacing the cached one.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
    
    public void removeBitmapFromMemCache(String key) {
    	mMemoryCache.remove(key);
    }
    
    /**
     * Shows a cached bitmap at once; on a miss it queues the URL and shows the placeholder or
     * nothing until the loader posts the result. maxYp goes into a field that the loader thread
     * reads when it decodes, so the value from the most recent call applies to whatever is decoded
     * next.
     */
    public void displayImage(String url, ImageView imageView, int maxYp) {
    	mDesiredImageSize = maxYp;
        Bitmap bitmap = getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            queuePhoto(url, imageView);
            if (mShowPlaceholderGraphic)
            	imageView.setImageBitmap(createPlaceholderGraphic());
            else
            	imageView.setImageBitmap(null);
        }
    }
    
    /**
     * Queues a load without checking the memory cache and leaves the view's current image in place
     * meanwhile.
     */
    public void displayHighResolutionImage(String phUrl, ImageView imageView, int maxYp) {
    	
    	mDesiredImageSize = maxYp;
    	this.queuePhoto(phUrl, imageView, false);
    	
    }
    
    /**
     * Queues a request with no view, so the loader only fills the disk and memory caches.
     */
    public void loadAndCacheImageOnly(String imgUrl, int maxYp, boolean loadingHighResolutionImage) {
    	
    	mDesiredImageSize = maxYp;
    	this.queuePhoto(imgUrl, null, true);
    	
    }
    
    private void queuePhoto(String url, ImageView imageView) {
    	queuePhoto(url, imageView, false);
    }
    
    /**
     * Before pushing, pending requests for the same view are dropped, so a recycled row only loads
     * its newest URL. Stack order means the latest request is served first.
     */
    private void queuePhoto(String url, ImageView imageView, boolean cacheImageOnly) {
    	
    	if (imageView != null)
    		photosQueue.Clean(imageView);
    	PhotoToLoad p = new PhotoToLoad(url, imageView, cacheImageOnly);
        synchronized (photosQueue.photosToLoad) {
            photosQueue.photosToLoad.push(p);
            // notifyAll wakes the loader if it is waiting on an empty stack.
            photosQueue.photosToLoad.notifyAll();
        }
        if (photoLoaderThread.getState() == Thread.State.NEW) {
            photoLoaderThread.start();
        }
        
    }    
    
    /**
     * Reads the file cache first. On a miss it copies the URL's stream into the cache file and
     * decodes from that file, so downloads are always decoded through disk. Returns null when both
     * paths fail.
     */
    private Bitmap getBitmap(String url) {
    	
    	int desiredImageSize = mDesiredImageSize;
    	
        // The file name is the decimal hashCode of the URL, so the same URL maps to the same file
        // across runs.
        String filename = String.valueOf(url.hashCode());
        File f = new File(mCacheDir, filename);

        Bitmap b = decodeFile(f, desiredImageSize);
        if (b != null) {
            return b;
        }
        
        try {
            Bitmap bitmap = null;
            InputStream is = new URL(url).openStream();
            try {
                OutputStream os = new FileOutputStream(f);
                try {
                    Utils.CopyStream(is, os);
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
            bitmap = decodeFile(f, desiredImageSize);
            return bitmap;
        } catch (Exception ex) {
        	ex.printStackTrace();
        	// a partly written file would be taken for a cached image later
        	f.delete();
           return null;
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a
     * power-of-two sample size. Returns null when the file is absent or undecodable, or when
     * decoding runs out of memory.
     */
    private Bitmap decodeFile(File f, int desiredImageSize) {

        Bitmap bitmap = null;
        
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);

            int scale = 1;
            // The exponent is log base 2 of the larger side divided by the target, rounded to the
            // nearest whole number. Example: target 300 and a 1200x800 image give a ratio of 4,
            // exponent 2, scale 4. A 1000-pixel side gives ratio 3.33 and exponent 1.74, rounded
            // to 2, so scale 4 and a result smaller than the target. Images within the target keep
            // scale 1.
            if ( o.outHeight > desiredImageSize || o.outWidth > desiredImageSize )
                scale = (int) Math.pow(2, (int) Math.round(
                        (Math.log(desiredImageSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5))
                    )
                );

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // 16 KB scratch buffer for the decoder.
            o2.inTempStorage = new byte[16 * 1024];
            o2.inSampleSize = scale;
            
            /* 
             * TODO:
             * Is there a better way to prevent the out of memory crash?
             * Should the bitmap be backed by the custom SkImageCache maybe using the customized BitmapFactory?
             */
            o2.inPurgeable = true;
            o2.inInputShareable = true;
            
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), o2); 
            
        } catch (OutOfMemoryError e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return bitmap;
        
    }
    
    /**
     * Clears the pause flag and wakes the loader if it is waiting in its pause loop.
     */
    public void resumeThread() {
    	photoLoaderThread.onResume();
    }
    
    /**
     * Takes effect only between requests: the loader finishes the item in hand, then blocks in its
     * pause loop.
     */
    public void pauseThread() {
    	photoLoaderThread.onPause();
    }
    
    /**
     * The interrupt ends run whether the thread is waiting on the empty stack, waiting while
     * paused, or processing an item (caught at the next interrupted check).
     */
    public void stopThread() {
    	photoLoaderThread.interrupt();
    }

    /**
     * Empties only the memory cache; files in the cache directory remain.
     */
    public void clearCache() {
        mMemoryCache.evictAll();
    }
    
    static class PhotosQueue { 
    	private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
    	
    	/**
    	 * Removes every pending request that targets the given view. It walks by index and
    	 * advances only when nothing was removed, so consecutive matches are not skipped.
    	 */
    	public void Clean(ImageView image) {
    	  // the loader thread pops under the same lock, so the stack does not change during the walk
    	  synchronized (photosToLoad) {
    	      	try {
    	            for (int j = 0; j < photosToLoad.size();) {
    	                if (photosToLoad.get(j).mImageView != null) {
    	                    ImageView imageView = photosToLoad.get(j).mImageView.get();
    	                    if (imageView != null && imageView == image) {
    	                    	// If the view shows a bitmap other than the shared placeholder,
    	                    	// its background drawable is cleared. A drawable that is not a
    	                    	// BitmapDrawable throws on the cast, which is only logged and ends
    	                    	// the walk early.
    	                    	if (imageView.getDrawable() != null) {
    	                    		Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    	    	                	if (bmp != _bmp)
    	    	                		imageView.setBackgroundDrawable(null);
    	                    	}
    	                    	photosToLoad.remove(j);
    	                    } else
    	                    	j++;
    	                } 
    	            }
    	      	} catch (Exception e) {
    	      		Log.e(LOG_TAG, "SnapsListImageLoader > PhotosQueue > Clean > error: " +  e.getLocalizedMessage());
    	      	}
    	  }

    	}
    }
    
    /**
     * One queued request. The view is held weakly so a queued request does not keep a discarded
     * row alive; a null view still yields a non-null reference whose get returns null.
     */
    private class PhotoToLoad {
        private boolean mCacheImageOnly = false;
    	private final String mUrl;
        private final WeakReference<ImageView> mImageView;

        private PhotoToLoad(String u, ImageView i, boolean cacheImageOnly) {
        	mUrl = u;
            mImageView = new WeakReference<ImageView>(i);
            mCacheImageOnly = cacheImageOnly;
        }
        
    }
    
    class PhotosLoader extends Thread {

        private Object mPauseLock = new Object();
        private boolean mPaused = false;
        private boolean mFinished = false;
        
        public PhotosLoader(){}

        /**
         * Loops until interrupted. Each pass waits while the stack is empty, pops the newest
         * request and loads it, then checks for interrupt and pause before the next.
         */
        public void run() {
            
            try {
                
            	while (!mFinished) {
            		
                    // checked inside the lock, so a push cannot fall between the check and the wait
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() == 0) {
                            photosQueue.photosToLoad.wait();
                        }
                    }
                    
                    // The wait can return without an item, so the size is checked again before
                    // popping.
                    if (photosQueue.photosToLoad.size() != 0) {
                    	
                        PhotoToLoad photoToLoad;
                        synchronized (photosQueue.photosToLoad) {
                        	photoToLoad = photosQueue.photosToLoad.pop();
                        }
                        
                        if (photoToLoad != null && photoToLoad.mUrl != null && photoToLoad.mImageView != null) {

                        	ImageView imageView = photoToLoad.mImageView.get();
                        	boolean cacheImageOnly = photoToLoad.mCacheImageOnly;
                        	
                        	// A collected view cancels a display request, but cache-only requests
                        	// run without a view.
                        	if (imageView != null || cacheImageOnly) {

                        		Bitmap bmp = getBitmap(photoToLoad.mUrl);
	                        	
	                        	if (bmp != null) {
	                        		
	                        		synchronized (mMemoryCache) {
	                                	addBitmapToMemoryCache(photoToLoad.mUrl, bmp);
	                        		}
	
	                        		if (!cacheImageOnly) {
	                            		Object tag = imageView.getTag();
	                            		// Rows must carry their URL as tag for the result to be
	                            		// shown; a recycled row that now shows another item keeps
	                            		// its image.
	                            		if (tag != null && tag.equals(photoToLoad.mUrl)) {
	                                    	BitmapDisplayer bd = new BitmapDisplayer(bmp, imageView);
	                                        Activity a = (Activity) photoToLoad.mImageView.get().getContext();
	                                        // View changes must happen on the UI thread, so the
	                                        // bitmap is handed over through runOnUiThread; this
	                                        // cast needs the view's context to be an Activity.
	                                        a.runOnUiThread(bd);
	                                    }
	                            	}
	                        		
	                        	}
                        		
                        	}
                        	
                        }
                        
                    }

                    // interrupted() also clears the flag; an interrupt that arrives while an item
                    // is processed is seen here after it finishes.
                    if (Thread.interrupted())
                        break;
                    
                    // Blocks while paused until onResume's notifyAll; the while loop waits again
                    // if woken with the flag still set.
                    synchronized(mPauseLock) {
                        while (mPaused) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException ie) {
                                // stopThread while paused ends the thread
                                return;
                            }
                        }
                    }
                    
            	}
            } catch (InterruptedException e) {
            	
            }
        }
        
        public void onPause() {
            synchronized (mPauseLock) {
                mPaused = true;
            }
        }
        
        public void onResume() {
            synchronized (mPauseLock) {
                mPaused = false;
                mPauseLock.notifyAll();
            }
        }

    }

    /**
     * Runs on the UI thread to set the loaded bitmap on the view. Both references are weak, so a
     * view or bitmap collected before it runs is skipped.
     */
    class BitmapDisplayer implements Runnable {
    	private final WeakReference<Bitmap> mBitmapReference;
    	private final WeakReference<ImageView> mImageViewReference;

        public BitmapDisplayer(Bitmap b, ImageView i) {
        	mBitmapReference = new WeakReference<Bitmap>(b);
        	mImageViewReference = new WeakReference<ImageView>(i);
        }
        
        public void run() {
        	
            if (mImageViewReference != null) {
            	ImageView imageView = mImageViewReference.get();
                if(imageView != null) {
                	if (mBitmapReference != null) {
                		Bitmap bitmap = mBitmapReference.get();
                		if (bitmap != null) {
                    		imageView.setImageBitmap(bitmap);
                    		// Clearing both references after use drops this runnable's hold on
                    		// them.
                    		mBitmapReference.clear();
                    	}
                	} else if (mShowPlaceholderGraphic)
                		imageView.setImageBitmap(createPlaceholderGraphic());
                	else
                		imageView.setImageBitmap(null);
                    mImageViewReference.clear();
                }
            }
            
        }

    };

}
