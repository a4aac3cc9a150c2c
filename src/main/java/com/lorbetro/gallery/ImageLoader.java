package com.lorbetro.gallery;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.sonyericsson.zoom.ImageZoomView;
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

/**
 * Loads gallery images off the UI thread. It tries the memory cache keyed by URL, then a file in
 * mCacheDir, then a download. Requests sit on a stack served by one worker thread, and progress
 * reaches the adapter through a Handler.
 */
public class ImageLoader {

	/**
	 * Static, so it holds the position from the latest displayImage call across all loaders.
	 */
	public static int mImagePosition = 0;

	/* IMAGE_SMALL_SIZE,
	 * size of the down-sized image loaded into the gallery
	 * 
	 * IMAGE_MAX_SIZE,
	 * size of the larger image loaded into a zoomable view
	 */
	public static int IMAGE_SMALL_SIZE;
	/**
	 * Both are static, and every loader built resets them from the larger screen side.
	 */
	public static int IMAGE_MAX_SIZE;

	/**
	 * Shared by all loaders, created once, and compared by identity in PhotosQueue.Clean.
	 */
	private static Bitmap _bmp = null;

	private static final String LOG_TAG = ImageLoader.class.getName();
	private static final String ACTION_KEY = "action";

	private Resources mResources;
	private GalleryImageAdapter mImageAdapter;

	private LruCache<String, Bitmap> mMemoryCache;
	private File mCacheDir;
	private PhotosQueue mPhotosQueue = new PhotosQueue();
	private PhotosLoader mPhotoLoaderThread = new PhotosLoader();	
	private HandlerImageLoader mHandlerImageLoader;

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader
	 */ 
	public ImageLoader(Activity activity, GalleryImageAdapter imageAdapter) {

		mResources = activity.getApplicationContext().getResources(); 
		mImageAdapter = imageAdapter;

		// A Handler built without a Looper binds to the constructing thread's Looper, so the
		// loader must be created on the UI thread for the dialog calls to run there.
		mHandlerImageLoader = new HandlerImageLoader(mImageAdapter, mPhotosQueue);

		double screenHeight = 0.0;
		double screenWidth = 0.0;
		double maxSizeMultiplier = 0.0;
		int cacheSize = 0;
		int maxMemory = 0;

		screenHeight = mResources.getDisplayMetrics().heightPixels;
		screenWidth = mResources.getDisplayMetrics().widthPixels;

		// it depends on the resolution of the screen
		IMAGE_SMALL_SIZE = (int) ((screenHeight > screenWidth) ? screenHeight / 2 : screenWidth / 2);	

		// this value is very sensitive, it depends on the screen resolution
		maxSizeMultiplier = CommonActions.getIsTablet() ? 1.1 : 1.4;
		// For a 1280x720 phone, small is 640 and max is 1280 * 1.4 = 1792; a tablet gets 1280 *
		// 1.1 = 1408.
		IMAGE_MAX_SIZE = (int) ((screenHeight > screenWidth) ? screenHeight * maxSizeMultiplier : screenWidth * maxSizeMultiplier);

		// get max available VM memory, exceeding this amount will throw an 
		// OutOfMemory exception.  Stored in kilobytes as LruCache takes an
		// int in its constructor.
		maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// use 1/8th of the available memory for this memory cache.
		cacheSize = maxMemory / 8;

		// With a 64 MB heap, maxMemory is 65536 KB and the cache holds 8192 KB. Bitmaps under 1 KB
		// count as 0.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than number of items.
				return (int) (ImageHelper.getBitmapSizeInBytes(bitmap) / 1024);
			}
		};

		// One below normal so decoding yields to the UI thread.
		mPhotoLoaderThread.setPriority(Thread.NORM_PRIORITY -1);

		mCacheDir = CommonActions.getSdCardDirectory(activity, "LorbeTro/SnapsGalleryImages");
		
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > cache image
	 */  
	public void addBitmapToMemoryCache( String key, Bitmap bitmap ) {
		if( getBitmapFromMemCache(key) != null ) {
			removeBitmapFromMemCache(key);
		}
		mMemoryCache.put(key, bitmap);
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > get the cached image
	 */  	
	public Bitmap getBitmapFromMemCache( String key ) {
		return mMemoryCache.get(key);
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > clear the cached image
	 */  	
	public void removeBitmapFromMemCache( String key ) {
		mMemoryCache.remove(key);
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > resume / pause / stop Thread
	 */ 
	public void resumeThread() {
		mPhotoLoaderThread.onResume();
	}

	public void pauseThread() {
		mPhotoLoaderThread.onPause();
	}

	public void stopThread() {
		mPhotoLoaderThread.interrupt();
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > method to empty the memory cache
	 */ 
	public void clearCache() {
		mMemoryCache.evictAll();
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader
	 * 
	 * 	invoked from GalleryImageAdapter to display the cached image or queue 
	 *  the image to be set into the ImageView
	 */
	public void displayImage(String url, ImageZoomView imageView, boolean loadingHighResolutionImage, int imagePosition) {

		mImagePosition = imagePosition;

		// Keyed by URL only, so a small and a high-resolution decode of the same URL replace each
		// other.
		Bitmap bitmap = getBitmapFromMemCache(url);

		if (bitmap != null) {

			imageView.setImage(bitmap);

			mImageAdapter.setIsLoadingImage(false);

			// reset the gallery dialog
			mImageAdapter.resetGalleryDialog();

		} else {

			// On a miss the request is queued and the placeholder shown; a hit instead clears the
			// loading flag and resets the gallery dialog.
			queuePhoto(url, imageView, loadingHighResolutionImage);

			// show the placeholder while the image loads
			imageView.setImage(createPlaceholderGraphic());

		}
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > method to return and display the placeholder graphic 
	 */  
	private Bitmap createPlaceholderGraphic( ) {

		if( _bmp == null ) {

			// Decoded once and kept static for every later request.
			_bmp = BitmapFactory.decodeResource(mResources, R.drawable.gallery_placeholder_1 );

			if( _bmp == null ) {

				// decodeResource returns null for resources that are not bitmaps, so the drawable
				// is drawn into an ARGB_8888 bitmap of its intrinsic size instead.
				Drawable d = mResources.getDrawable( R.drawable.gallery_placeholder_1 );			   
				int w = d.getIntrinsicWidth();
				int h = d.getIntrinsicHeight();

				_bmp = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
				Canvas c = new Canvas( _bmp );
				d.setBounds( 0, 0, w - 1, h - 1 );
				d.draw( c );

			}
		}

		return _bmp;
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader  
	 */  
	public void displayHighResolutionImage(String url, ImageZoomView imageView, int imagePosition) {
		// Always queues a high-resolution load, without checking the memory cache or showing the
		// placeholder.
		queuePhoto(url, imageView, true);
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > method to load and cache image only, invoked from the main view
	 */  
	public void loadAndCacheImageOnly(String url, int imagePosition, boolean loadingHighResolutionImage) {
		// The null view makes this a cache-only request; nothing is displayed when it finishes.
		queuePhoto(url, null, loadingHighResolutionImage, true);
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader 
	 */  
	private void queuePhoto(String url, ImageZoomView imageView, boolean loadingHighResolutionImage) {
		queuePhoto(url, imageView, loadingHighResolutionImage, false);

	}

	private void queuePhoto(String url, ImageZoomView imageView, boolean loadingHighResolutionImage, boolean cacheImageOnly) {

		// clean queue
		if( imageView != null ) {
			// Drops earlier requests for this view so only its newest request is loaded.
			mPhotosQueue.Clean(imageView);
		}

		PhotoToLoad p = new PhotoToLoad(url, imageView, loadingHighResolutionImage, cacheImageOnly);

		// The loader waits on this same monitor, so the push and notifyAll must stay inside the
		// lock.
		synchronized (mPhotosQueue.photosToLoad) {
			mPhotosQueue.photosToLoad.push(p);
			mPhotosQueue.photosToLoad.notifyAll();
		}

		// Start thread if it has not already started
		if (mPhotoLoaderThread.getState() == Thread.State.NEW) {
			// A Thread starts only once; after stopThread it is no longer NEW and new requests are
			// not processed.
			mPhotoLoaderThread.start();		
		}
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader 
	 */  
	private Bitmap getBitmap(String url, boolean loadingHighResolutionImage) {

		int imageQualityToLoad = loadingHighResolutionImage ? IMAGE_MAX_SIZE : IMAGE_SMALL_SIZE ;

		// The disk file name is the URL's hash code, so the same URL reuses one file across runs.
		String filename = String.valueOf(url.hashCode());
		File f = new File(mCacheDir, filename );

		Bitmap b = decodeFile(f, imageQualityToLoad);

		// A disk hit returns with no download and no LOADING message.
		if( b != null ) return b;

		// show the progress dialog
		Message m = mHandlerImageLoader.obtainMessage();
		prepareMessage(m,MessageTypes.LOADING);
		mHandlerImageLoader.sendMessage(m);

		try {

			// download the image into the cache file
			OutputStream os;
			InputStream is;

			is = new URL(url).openStream();
			try {
				os = new FileOutputStream(f);
				try {
					Utils.CopyStream(is, os);
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}

			b = decodeFile(f, imageQualityToLoad);

		} catch (Exception ex) {

			// Any failure to download or decode returns null; the dialog is then hidden only by
			// the COMPLETE the loader thread sends. A partly written file is deleted, so that it
			// is not taken for a cached image later.
			ex.printStackTrace();
			f.delete();
			return null;

		}  

		return b;
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader 
	 */ 
	private Bitmap decodeFile( File f, int desiredImageSize) {

		Bitmap b = null;
		// Attempts 0 to 10, so up to 11 decodes. A missing or undecodable file also yields null
		// and repeats all 11.
		int numTryAgain = 0;
		int maxNumTryAgain = 10;

		// retry decoding, making room on OutOfMemoryError
		while( (b == null) && ( numTryAgain <= maxNumTryAgain ) ) {

			try {

				// decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				// Reads only the dimensions into outWidth and outHeight; no pixels are allocated.
				BitmapFactory.decodeFile(f.getAbsolutePath(), o);

				// find the correct scale value. It should be the power of 2.
				int width_tmp = o.outWidth;
				int height_tmp = o.outHeight;
				int scale = 1;

				// Scale stays 1 when both sides fit within the desired size.
				boolean useScalePower2 = ( (height_tmp > desiredImageSize) || (width_tmp > desiredImageSize) );

				if( useScalePower2 ) {

					// get the closest power of 2
					int max_tmp = Math.max(height_tmp, width_tmp);
					// Scale = 2^round(log2(max / desired)). For 2560 px and 640 that is 2^2 = 4.
					// For 1000 px and 640, log2 is about 0.64 and rounds to 1, so scale 2 gives
					// 500 px, below the desired size.
					scale = (int) Math.pow(2,
							(int) Math.round(Math.log(desiredImageSize / (double) max_tmp)
									/ Math.log(0.5)));

				}

				// decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();

				o2.inTempStorage = new byte[16 * 1024];

				o2.inSampleSize = scale;
				o2.inPurgeable = true;
				o2.inInputShareable = true;

				b = BitmapFactory.decodeFile(f.getAbsolutePath(), o2);

			}  catch (OutOfMemoryError e) {

				// An OutOfMemoryError empties the whole memory cache before the next attempt.
				Log.e( LOG_TAG, "decodeFile > OutOfMemoryError : making room to try again .. this is attempt (" + String.valueOf(numTryAgain) + ")");

				b = null; 

				// make room 
				clearCache();
				System.gc();

			} catch ( Exception e) {

				e.printStackTrace();

			}

			numTryAgain++;
		}

		return b;
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > PhotoToLoad
	 */  
	private class PhotoToLoad  {

		/**
		 * One queued request; mCacheImageOnly marks loads with no view to display.
		 */
		private final String mUrl;
		private final WeakReference<ImageZoomView> mImageView;
		private final boolean mLoadingHighResolutionImage;
		private boolean mCacheImageOnly = false;

		private PhotoToLoad(String url, ImageZoomView imageZoomView, boolean loadingHighResolutionImage ) {
			mUrl = url;
			// Always wraps the view, even null, so mImageView is never null and get() returns null
			// for cache-only requests.
			mImageView = new WeakReference<ImageZoomView>( imageZoomView );
			mLoadingHighResolutionImage = loadingHighResolutionImage;
		}

		private PhotoToLoad(String url, ImageZoomView imageZoomView, boolean loadingHighResolutionImage, boolean cacheImageOnly ) {
			mUrl = url;
			mImageView = new WeakReference<ImageZoomView>( imageZoomView );
			mLoadingHighResolutionImage = loadingHighResolutionImage;
			mCacheImageOnly = cacheImageOnly;
		}
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > PhotosQueue
	 */  
	static class PhotosQueue {

		/**
		 * A Stack, so the newest request is loaded first.
		 */
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		/* 
		 * Remove all the old requests for this particular ImageView
		 */  
		public void Clean( ImageZoomView imageView  ) {

			// The loader thread pops under the same lock, so the stack does not change during the walk.
			synchronized (photosToLoad) {
				try {

					// j advances only when nothing is removed, since remove shifts later entries down.
					for(int j = 0; j < photosToLoad.size();){

						if( photosToLoad.get(j).mImageView != null) {

							ImageZoomView izv = photosToLoad.get(j).mImageView.get();

							if( ( izv != null ) && ( izv == imageView ) ) {

								// detach the loaded image unless it is the placeholder bitmap
								if( izv.getIsLoadedBitmap() && ( izv.getImage() != _bmp ) ) {
									// Detaches the view's current image unless it is the shared
									// placeholder.
									izv.onDetachedFromWindow();
								}

								photosToLoad.remove(j);

							} else {

								j++;

							}
						}
					}

				} catch( Exception e ) {

					// Errors are logged and the rest of the stack is left as it is.
					Log.i(LOG_TAG, "ImageLoader > PhotosQueue > Clean > error: " + e.getLocalizedMessage() );

				}
			}
		}
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > ImageLoader > PhotosLoader
	 */  
	class PhotosLoader extends Thread {

		/**
		 * Single worker that pops requests, decodes and caches them, and posts results to the UI
		 * thread.
		 */
		private Object mPauseLock = new Object();
		private boolean mPaused = false;
		private boolean mFinished = false;

		public PhotosLoader() {
		}

		//-------------------------------------------------------------------------
		/*
		 * ImageLoader > ImageLoader > PhotosLoader
		 */  
		public void run() {

			try {

				do {

					if (mFinished) return;

					// thread waits until there are images in the queue to be 
					// processed
					synchronized (mPhotosQueue.photosToLoad) {

						// The empty check runs inside the lock, so a push cannot fall between it
						// and the wait; the notifyAll in queuePhoto ends the wait.
						if( mPhotosQueue.photosToLoad.size() == 0 ) {

							mPhotosQueue.photosToLoad.wait();

						}
					}

					if( mPhotosQueue.photosToLoad.size() != 0 ) {

						PhotoToLoad photoToLoad = null;

						synchronized (mPhotosQueue.photosToLoad) {

							photoToLoad = mPhotosQueue.photosToLoad.pop();

						}

						if( (photoToLoad != null) && (photoToLoad.mUrl != null) && (photoToLoad.mImageView != null)) {

							ImageZoomView izv = photoToLoad.mImageView.get();

							boolean loadingHighResolutionImage = photoToLoad.mLoadingHighResolutionImage;
							boolean cacheImageOnly = photoToLoad.mCacheImageOnly;

							// Runs when the view is still alive or when only caching is requested.
							if( (izv != null) || (cacheImageOnly == true) ) {

								Bitmap bmp = getBitmap(photoToLoad.mUrl, loadingHighResolutionImage);

								if (bmp != null) {

									synchronized ( mMemoryCache ) {

										addBitmapToMemoryCache(photoToLoad.mUrl, bmp);

									}

									if( cacheImageOnly == false ) {

										Object tag = izv.getTag();

										// only display if the view is still tagged with this url
										if( ( tag != null ) && ( tag.equals(photoToLoad.mUrl) ) ) {

											// Displays only if the view's tag still equals this
											// URL, so a recycled view does not get a stale image.
											BitmapDisplayer bd = new BitmapDisplayer(bmp, izv);
											// The view's context must be an Activity.
											Activity a = (Activity) photoToLoad.mImageView.get().getContext();
											a.runOnUiThread(bd);

										}
									}
								} 
							}
						}

						// hide the progress dialog
						Message m = mHandlerImageLoader.obtainMessage();
						// Sent after every popped request, including skipped ones; the handler
						// hides the dialog only once the stack is empty.
						prepareMessage( m, MessageTypes.COMPLETE );
						mHandlerImageLoader.sendMessage(m);

						// token to check if stopped
						if (Thread.interrupted()) break;

						// Suspend thread if paused
						synchronized (mPauseLock) {

							// Pause is checked only after a request is handled, so one already
							// taken still completes.
							while (mPaused) {

								try {

									// An interrupt here (stopThread) ends the thread.
									mPauseLock.wait();

								} catch (InterruptedException e) {
									return;
								}

							}
						}
					}
				} while (!Thread.interrupted());

			}  catch (InterruptedException e) {

			}
		}

		//-------------------------------------------------------------------------
		/*
		 * ImageLoader > ImageLoader > PhotosLoader > onPause
		 */  
		public void onPause() {

			synchronized (mPauseLock) {

				mPaused = true;

			}
		}

		//-------------------------------------------------------------------------
		/*
		 * ImageLoader > ImageLoader > PhotosLoader > onResume
		 */  
		public void onResume() {

			synchronized (mPauseLock) {

				mPaused = false;
				mPauseLock.notifyAll();

			}
		}  
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > ImageLoader > BitmapDisplayer
	 */ 
	class BitmapDisplayer implements Runnable {

		private final WeakReference<Bitmap> mBitmapReference;
		private final WeakReference<ImageZoomView> mImageViewReference;

		public BitmapDisplayer( Bitmap b, ImageZoomView imageView ) {

			// Weak, so this pending task does not keep the bitmap alive; the memory cache holds
			// it.
			mBitmapReference = new WeakReference<Bitmap>( b );
			mImageViewReference = new WeakReference<ImageZoomView>( imageView );

		}

		public void run() {

			if( mImageViewReference != null ) {

				ImageZoomView imageView = mImageViewReference.get();

				if( imageView != null ) {

					if( mBitmapReference != null ) {

						Bitmap bitmap = mBitmapReference.get();

						if( bitmap != null ) {

							// Runs on the UI thread through runOnUiThread.
							mImageAdapter.setIsLoadingImage(false);

							// Swap in the bitmap and notify the image view
							imageView.setImage(bitmap);

							// Clean up
							mBitmapReference.clear();

						}

					} else {

						mImageAdapter.setIsLoadingImage(true);

						// Swap in the placeholder and notify the image view
						imageView.setImage(createPlaceholderGraphic());

					}

					// Clean up
					mImageViewReference.clear();
				}
			}

		}
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > HandlerImageLoader
	 */  
	private static class HandlerImageLoader extends Handler {

		/**
		 * Weak references so pending messages do not keep the adapter or the queue alive.
		 */
		private final WeakReference<GalleryImageAdapter> mImageAdapter;
		private final WeakReference<PhotosQueue> mPhotosQueue;

		public HandlerImageLoader(GalleryImageAdapter galleryImageAdapter, PhotosQueue photosQueue ) {
			mImageAdapter = new WeakReference<GalleryImageAdapter>(galleryImageAdapter);
			mPhotosQueue = new WeakReference<PhotosQueue>(photosQueue);
		}

		public void handleMessage(Message msg) {

			// A message without this key reads as 0, which is LOADING.
			int value = msg.getData().getInt(ACTION_KEY);

			GalleryImageAdapter galleryImageAdapter = mImageAdapter.get();
			PhotosQueue photosQueue = mPhotosQueue.get();

			switch(value){

			case MessageTypes.LOADING:

				if( galleryImageAdapter != null ) {

					galleryImageAdapter.setIsLoadingImage(true);
					galleryImageAdapter.displayLoadingDialog();

				}
				break;

			case MessageTypes.COMPLETE:

				// Remove the progress dialog
				if( photosQueue != null && galleryImageAdapter != null ) {

					// Hides the dialog only when no requests remain.
					if( photosQueue.photosToLoad.empty() ) { 

						galleryImageAdapter.setIsLoadingImage(false);

						galleryImageAdapter.hideLoadingDialog();

					}
				}

				break;

			}
		}
	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > MessageTypes
	 */  
	private static class MessageTypes {

		/**
		 * Values stored under ACTION_KEY by prepareMessage.
		 */
		public static final int LOADING = 0;
		public static final int COMPLETE = 1;

	}

	//-------------------------------------------------------------------------
	/*
	 * ImageLoader > prepareMessage
	 */  
	void prepareMessage( Message m, int type) {

		Bundle b = new Bundle();
		b.putInt(ACTION_KEY, type );
		m.setData(b); 

	}
}
