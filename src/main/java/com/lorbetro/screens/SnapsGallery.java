/*
 * Shows one snaps message as three screens held in a ViewFlipper: a preview page built in code, a
 * full-screen swipeable gallery with zoom, and a thumbnail grid. onCreate reads the message from
 * the intent or saved state and builds only the preview. The gallery and the grid are built lazily
 * in onAnimationEnd, the first time a flip lands on them, guarded by mProcessing and the loaded
 * flags. Scroll-state changes and thumbnail picks post a message to a static handler, which swaps
 * the selected item to a high-resolution image and drops the previous one back. The wallpaper menu
 * can empty the gallery adapter to free memory before a download, then restore the saved list and
 * position afterwards or when the connection fails.
 */
package com.lorbetro.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.imageloader.ImageLoader;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.ImageZoomView;
import com.lorbetro.R;
import com.lorbetro.favorites.FavoriteMessageList;
import com.lorbetro.favorites.FavoritesHelper;
import com.lorbetro.feeds.general.Brand;
import com.lorbetro.feeds.general.Image;
import com.lorbetro.feeds.snaps.SnapsMessage;
import com.lorbetro.gallery.CustomAdapterView;
import com.lorbetro.gallery.EcoGallery;
import com.lorbetro.gallery.GalleryImageAdapter;
import com.lorbetro.gallery.GalleryImageAdapter.GalleryListImageItem;
import com.lorbetro.gallery.GalleryImageAdapter.GalleryViewHolder;
import com.lorbetro.gallery.ThumbnailGalleryImageAdapter;
import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.ImageHelper;
import com.lorbetro.wallpaper.WallpaperImageDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the flipper's animations so that onAnimationEnd can build each gallery screen only
 * once it has slid into view.
 */
public class SnapsGallery extends BetterActivity implements Animation.AnimationListener {

	/*
	 * UI OBJECTS
	 */
	private EcoGallery mEcoGallery;
    public static final String LOG_TAG = "Street Style: SnapsGallery";
    /**
     * Adapter of the full-screen gallery, created in setupGallery. It is null until the gallery
     * screen has been shown once, which is why onPause and onResume check it first.
     */
    private GalleryImageAdapter mAdapter;
    /**
     * Copy of the gallery items taken just before a save-and-set wallpaper download empties the
     * adapter. It stays null until that menu choice, and restoreWallpaperGalleryImages puts it
     * back.
     */
    private List<GalleryListImageItem> mListGalleryListImageItems;
    private TextView mTextViewGalleryTitleText;
    private TextView mTextViewGalleryItemDescription;
    /**
     * Holds the count of additional images plus one URL: index 0 is the main image and index i+1
     * is additional image i, in the same order as the gallery items.
     */
    private String[] mGalleryImageUrls;
	private ViewFlipper mViewFlipperSnapsGalleryPreview;
	private LinearLayout mLinearLayoutSnapsGalleryPreview;
	private RelativeLayout mRelativeLayoutGalleryBottomBar;
	private RelativeLayout mRelativeLayoutGalleryTitleBar;
	private Button mButtonGalleryBottomBarBack;
	private Button mButtonGalleryBottomBarForwards;
	private Button mButtonThumbnailImagesTitleBarBack;	
	private Resources mResources;
	/**
	 * Grid of the thumbnail screen. It is looked up only in setupThumbnailGallery, so it stays
	 * null until that screen has been shown.
	 */
	private GridView mGridViewThumbnailImages;
	private ImageButton mImageButtonWallpaperActions;
	
	/*
	 * GENERAL DEVICE OBJECTS
	 */
	private SnapsMessage mSnapsMessage;
	private ThumbnailGalleryImageAdapter mThumbnailAdapter;
	/**
	 * Movement in pixels from the down point beyond which a gallery touch counts as a drag rather
	 * than a tap.
	 */
	private int mScaledTouchSlop;
	/**
	 * Time of the last ACTION_DOWN on the gallery. An ACTION_UP less than 250 ms later counts as a
	 * tap.
	 */
	private long mLastTouchTime;
	/**
	 * Down coordinates, kept so each ACTION_MOVE can measure the total distance from where the
	 * finger landed.
	 */
	private float mDownX;
	private float mDownY;
    private boolean mIsTablet;
    
    /*
     * PROCESS FLAGS
     */
	private Boolean mProcessing = false;
	/**
	 * Set once a move passes the touch slop, so that the following ACTION_UP is not treated as a
	 * tap. That ACTION_UP then clears it.
	 */
	private Boolean mFlinging = false;
	/**
	 * Set at the end of setupGallery. onAnimationEnd reads it to choose between building the
	 * gallery and only refreshing it.
	 */
	private Boolean mGalleryLoaded = false;
	private Boolean mThumbnailGalleryLoaded = false;
	/**
	 * Returns a static flag, so its value is shared by every instance of this activity and not
	 * kept per screen.
	 */
	public boolean isPendingGalleryImagesUpdate() {
		return mPendingGalleryImagesUpdate;
	}
    /**
     * One handler per activity. Its class is static and reaches the activity through the context
     * of the view carried in each message.
     */
    private final Handler mGalleryScrollHandler = new GalleryScrollHandler();
	/**
	 * Last scroll state reported by the gallery. onScrollStateChanged compares it with 2 to notice
	 * when that state ends.
	 */
	private int mScrollState = 0;
	/**
	 * True while a high-resolution swap is queued. The handler clears it once the message has run.
	 */
	private static boolean mPendingGalleryImagesUpdate = false;
	/**
	 * Set by a thumbnail click so that the next selection callback queues the high-resolution load
	 * without any delay.
	 */
	private boolean mPendingThumbnailImagesGalleryImagesUpdate = false;
	/**
	 * True when the last gallery touch event was an up or a cancel. It decides whether the queued
	 * high-resolution load waits 500 ms.
	 */
	private boolean mFingerUp = true;
    private boolean mIsResumed = false;
    /**
     * Gallery position saved before a save-and-set download clears the adapter, and reselected
     * when the images are restored.
     */
    private int mGalleryCurrentPosition = 0;
    /**
     * Milliseconds to wait before loading the high-resolution image when scrolling settles while a
     * finger is still down.
     */
    private static final int DELAY_GALLERY_SHOW_HIGH_RESOLUTION_IMAGE = 500;
    private static final int MESSAGE_GALLERY_SHOW_HIGH_RESOLUTION_IMAGE = 1;
    /**
     * Indexes of the flipper's children. They are compared with getDisplayedChild, so they must
     * follow the order of the children in the layout.
     */
    private static class SnapsGalleryPreviewViews{
    	public static final int GALLERY_PREVIEW = 0;
    	public static final int GALLERY = 1;
    	public static final int THUMBNAIL_GALLERY = 2;
    }
    /**
     * Records the screen most recently flipped to by previousGalleryFlipperView or
     * nextGalleryFlipperView.
     */
    private int mCurrentSnapsGalleryPreviewView = SnapsGalleryPreviewViews.GALLERY_PREVIEW;
    /**
     * Default display, used to size the thumbnails to the screen width.
     */
    private Display mDisplay;
    /**
     * Counts animation-end callbacks. Each flip ends both an in and an out animation, so the value
     * goes 0 to 1 and back, and only the first callback does the work.
     */
    private int mAnimCounter = 0;
    
    
    
    /**
     * Picks the phone or tablet layout, looks up the flipper's views and reads the message. Only
     * the preview is built here; the gallery screens wait for their first flip.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsTablet = CommonActions.getIsTablet();
        if (mIsTablet) {
        	setContentView(R.layout.snaps_gallery_tablet);
        }
        else {
        	setContentView(R.layout.snaps_gallery);
        }  
        // Application-level resources, used throughout for strings, drawables and integers.
        mResources = getApplicationContext().getResources();
        ViewConfiguration configuration = ViewConfiguration.get(this);
        // The slop scales with screen density, so the drag threshold below is about the same
        // physical distance on every device.
        mScaledTouchSlop = configuration.getScaledTouchSlop();
        // Kept for setupThumbnailGallery, which takes the display width from it.
        mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        
        mViewFlipperSnapsGalleryPreview = (ViewFlipper)findViewById(R.id.viewFlipperSnapsGalleryPreview);
        // Every screen lives inside the flipper, so the views are looked up within it.
        mLinearLayoutSnapsGalleryPreview = (LinearLayout)mViewFlipperSnapsGalleryPreview.findViewById(R.id.linearLayoutSnapsGalleryPreviewInner);
        mRelativeLayoutGalleryTitleBar = (RelativeLayout)mViewFlipperSnapsGalleryPreview.findViewById(R.id.relativeLayoutGalleryTitleBar);
        mTextViewGalleryTitleText = (TextView)mViewFlipperSnapsGalleryPreview.findViewById(R.id.textViewGalleryTitleText);
        mTextViewGalleryItemDescription = (TextView)mViewFlipperSnapsGalleryPreview.findViewById(R.id.textViewGalleryItemDescription);
        mRelativeLayoutGalleryBottomBar = (RelativeLayout)mViewFlipperSnapsGalleryPreview.findViewById(R.id.relativeLayoutGalleryBottomBar);
        mButtonGalleryBottomBarBack = (Button)mViewFlipperSnapsGalleryPreview.findViewById(R.id.buttonGalleryBottomBarBack);
        mButtonGalleryBottomBarForwards = (Button)mViewFlipperSnapsGalleryPreview.findViewById(R.id.buttonGalleryBottomBarForwards);    
        mImageButtonWallpaperActions = (ImageButton)mViewFlipperSnapsGalleryPreview.findViewById(R.id.imageButtonWallpaperActions);
        Button buttonSnapsGalleryPreviewTitleBarBack = (Button)mViewFlipperSnapsGalleryPreview.findViewById(R.id.buttonSnapsGalleryPreviewTitleBarBack);
        mButtonThumbnailImagesTitleBarBack = (Button)mViewFlipperSnapsGalleryPreview.findViewById(R.id.buttonThumbnailImagesTitleBarBack);
       
        // The preview's back button finishes with result code 6969. onBackPressed finishes without
        // setting that result.
        buttonSnapsGalleryPreviewTitleBarBack.setOnClickListener(new OnClickListener() 
        {   
               public void onClick(View v) { 
            	   try{
            		   setResult(6969);
            	   		finish(); 
            	   }
            	   catch(Exception e){
            		   e.printStackTrace();
            	   }
               } 
        });
               
        // On a first launch the message comes from the intent extras; after the activity is
        // recreated it comes from the saved state. Any failure is printed and leaves the message
        // null.
        try {
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if(extras == null) {
                	mSnapsMessage = null;
                } else {
                	mSnapsMessage = extras.getParcelable("snapsMessage");             		
                }
            } else {
            	mSnapsMessage = savedInstanceState.getParcelable("snapsMessage");
            }
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        
        // With no message nothing is built, and the preview area keeps only what the layout
        // defines.
        if (mSnapsMessage != null) {
        	displaySnapsGalleryPreview();
        }
    }
       
    
    /**
     * Stops the gallery's loader thread and drops its cached images while the screen is hidden.
     * Before the gallery exists there is nothing to pause.
     */
    @Override
    public void onPause() {
        if (getAdapter() != null && getAdapter().mImageLoader != null) {
    		getAdapter().mImageLoader.pauseThread();
    		getAdapter().mImageLoader.clearCache();
        }
        super.onPause();
    }

    /**
     * onResume also runs right after onCreate. mIsResumed skips that first call, so the loader
     * thread is resumed only after an earlier pause.
     */
    @Override
    public void onResume() {
       super.onResume();
       if (mIsResumed && getAdapter() != null && getAdapter().mImageLoader != null) {
    	   getAdapter().mImageLoader.resumeThread();
       }
       mIsResumed = true;
    }
    
    /**
     * Releases gallery memory in this order: empty the item list, clear the cache, notify the
     * adapter so its views let go of their images, then stop the thread and detach everything.
     */
    @Override
    public void onDestroy() {
    	//Blitz cache, free memory and unbind views
    	try{
    		// If the gallery was never built, getAdapter() returns null and this call throws. The
    		// catch logs it and skips the rest of the block, but super.onDestroy and the drawable
    		// cleanup below still run.
    		getAdapter().getListGalleryListImageItems().clear();
    		getAdapter().mImageLoader.clearCache();
    		getAdapter().notifyDataSetChanged();
    		System.gc();
            getAdapter().mImageLoader.stopThread();
        	getEcoGallery().setAdapter(null);
        	mListGalleryListImageItems = null;
        	getAdapter().mImageLoader = null;
        	setEcoGallery(null);
        	setAdapter(null);
        	if (mGridViewThumbnailImages != null) {
            	mGridViewThumbnailImages.setAdapter(null);
            	mGridViewThumbnailImages = null;
            	mThumbnailAdapter = null;    				
        	}
    	}
    	catch(Exception e){
    		Log.e(LOG_TAG ,"SnapsGallery > onDestroy error: " + e.getLocalizedMessage());
    	}
	   	super.onDestroy();
	   	
        //Clean-up any broken views and unbind view drawables
        nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
    }
        
    
    /**
     * Steps back one screen: grid to gallery, gallery to preview, and the preview finishes the
     * activity.
     */
    @Override
    public void onBackPressed() { 
    	switch (mViewFlipperSnapsGalleryPreview.getDisplayedChild()) {
    		case SnapsGalleryPreviewViews.GALLERY_PREVIEW:
    			finish();  
        		break;
    		case SnapsGalleryPreviewViews.GALLERY:
    			previousGalleryFlipperView(SnapsGalleryPreviewViews.GALLERY_PREVIEW);
         		break;
    		case SnapsGalleryPreviewViews.THUMBNAIL_GALLERY:
    			previousGalleryFlipperView(SnapsGalleryPreviewViews.GALLERY);
         		break;
    	}
    	return;
    }
  

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return false;
    }
    
    
   
    public EcoGallery getEcoGallery() {
		return mEcoGallery;
	}


	public void setEcoGallery(EcoGallery mEcoGallery) {
		this.mEcoGallery = mEcoGallery;
	}


	public GalleryImageAdapter getAdapter() {
		return mAdapter;
	}


	public void setAdapter(GalleryImageAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

			
	/**
	 * Builds the preview page in code and appends it to mLinearLayoutSnapsGalleryPreview: the
	 * favourite toggle, the bordered main image with a loading label, the image count, a title
	 * box, brand buttons wrapped into rows and the comments box. mSnapsMessage must be non-null.
	 */
	private void displaySnapsGalleryPreview(){  	
		/* GALLERY TITLE BAR */
        Button buttonGalleryPreviewTitleBarBack = (Button)mViewFlipperSnapsGalleryPreview.findViewById(R.id.buttonGalleryTitleBarBack);         	       
        // The gallery screen's title-bar back button slides back to the preview.
        buttonGalleryPreviewTitleBarBack.setOnClickListener(new OnClickListener() 
        {   
               public void onClick(View v) { 
            	   previousGalleryFlipperView(SnapsGalleryPreviewViews.GALLERY_PREVIEW); 
               } 
        });
        
    	/* SETUP FAVORITES */
        Boolean useSVG = true;
        final ImageView imageViewFavorites = (ImageView)mViewFlipperSnapsGalleryPreview.findViewById(R.id.imageViewFavorites);  
        // The favourite icon may hold a picture drawable made from SVG, and picture drawables need
        // a software layer under hardware acceleration on these releases.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	imageViewFavorites.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    	/* Load SVG/Drawable default image */
		try{
			// If the SVG cannot be loaded, useSVG becomes false and every later state of this icon
			// uses the bitmap drawables.
			SVG svgFavDefault = SVGParser.getSVGFromResource(getResources(), R.drawable.favorite_icon_off_svg);
			imageViewFavorites.setImageDrawable(svgFavDefault.createPictureDrawable());
		}
		catch(Exception e){
			useSVG = false;
			imageViewFavorites.setScaleType(ScaleType.FIT_CENTER);
	        imageViewFavorites.setImageDrawable(mResources.getDrawable(R.drawable.favorites_button));
		}
   	
		FavoriteMessageList favoriteMessageList = FavoritesHelper.getFavoriteMessageList(this);
		// The icon starts in its selected state when the message id appears in the stored
		// favourites.
		if (favoriteMessageList.getFavoriteMessages().size() > 0) {
			for (int i = 0; i < favoriteMessageList.getFavoriteMessages().size(); i++) {
				// Every favourite is matched by id. A match switches the icon to its selected state.
				if (favoriteMessageList.getFavoriteMessages().get(i).getId().equals(mSnapsMessage.getId())) {
					if (useSVG) {
						try{
							SVG svgFavSelected = SVGParser.getSVGFromResource(getResources(), R.drawable.favorite_icon_on_svg);
							imageViewFavorites.setImageDrawable(svgFavSelected.createPictureDrawable());        
						}
						catch(Exception e){
							imageViewFavorites.setScaleType(ScaleType.FIT_CENTER);
					        imageViewFavorites.setImageDrawable(mResources.getDrawable(R.drawable.favorites_button_selected));
						}						
					}
					else {
						imageViewFavorites.setImageDrawable(mResources.getDrawable(R.drawable.favorites_button_selected));
					}
				}
			}    			
		}

		/* Set click events */
		final Boolean finalUseSVG = useSVG;
		// addOrRemoveSnapsFavorite flips the stored state. A true result shows the selected icon
		// and false shows the default, using the same SVG-or-bitmap choice as above.
		imageViewFavorites.setOnClickListener(
				new View.OnClickListener() {
					
					public void onClick(View v) { 
						if(FavoritesHelper.addOrRemoveSnapsFavorite(SnapsGallery.this, mSnapsMessage)){
							/* SVG */ 
							if (finalUseSVG) {
								/* Load SVG image */
								try{
									SVG svgFavSelected = SVGParser.getSVGFromResource(getResources(), R.drawable.favorite_icon_on_svg);
									imageViewFavorites.setImageDrawable(svgFavSelected.createPictureDrawable());
								}
								catch(Exception e){
									/* Load Drawable image */
									imageViewFavorites.setScaleType(ScaleType.FIT_CENTER);
									imageViewFavorites.setImageDrawable(mResources.getDrawable(R.drawable.favorites_button_selected));
								}     
							}
							/* Drawable */
							else {
								/* Load Drawable image */
								imageViewFavorites.setImageDrawable(mResources.getDrawable(R.drawable.favorites_button_selected));
							}		 
						}
						else{
							/* SVG */
							if (finalUseSVG) {
								/* Load SVG image */
								try{
									SVG svgFavDefault = SVGParser.getSVGFromResource(getResources(), R.drawable.favorite_icon_off_svg);
									imageViewFavorites.setImageDrawable(svgFavDefault.createPictureDrawable());
								}
								catch(Exception e){
									/* Load Drawable image */
									imageViewFavorites.setScaleType(ScaleType.FIT_CENTER);
									imageViewFavorites.setImageDrawable(mResources.getDrawable(R.drawable.favorites_button));
								}								
							}
							/* Drawable */
							else {
								/* Load Drawable image */
								imageViewFavorites.setImageDrawable(mResources.getDrawable(R.drawable.favorites_button));
							}
						}
					}
				}
			);        
		
		/* Get display attributes and dimensions*/
        boolean isTablet = CommonActions.getIsTablet();
        // Real screen size in pixels. The image box below is sized to about a quarter of the
        // screen area.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Scale factor applied to the tablet sizes.
        float mult = CommonActions.getTabletMultiplier();
        
        /* GALLERY IMAGE FRAME */
        final int shadowPatchSpace = CommonActions.getPixelsSizeForDip(this, 5); 
        
        // Margin and border width come from integer resources in dp, are converted to pixels and
        // are scaled up on tablets.
        int imageFrameMarginCalc = CommonActions.getPixelsSizeForDip(this, mResources.getInteger(R.integer.int_image_frame_margin));
        if (isTablet) {
        	imageFrameMarginCalc = Math.round(imageFrameMarginCalc * mult);
        }        
        int imageFrameWidthCalc = CommonActions.getPixelsSizeForDip(this, mResources.getInteger(R.integer.int_image_frame_width_spacer));
        if (isTablet) {
        	imageFrameWidthCalc = Math.round(imageFrameWidthCalc * mult);
        }   
        
        // Half the screen width minus both borders, half the margin, 12 dp and the shadow room.
        // For example, a 720 px width with a 6 px border, a 12 px margin, 12 dp as 18 px and 8 px
        // of shadow gives 360 - 12 - 6 - 18 - 8 = 316.
        int imageViewWidth = (displaymetrics.widthPixels/2) - (2*imageFrameWidthCalc) - (Math.round(imageFrameMarginCalc/2)) - CommonActions.getPixelsSizeForDip(this, 12) - shadowPatchSpace;     	
        // Same idea for the height, except that it subtracts the whole margin and 30 dp.
        int imageViewHeight = (displaymetrics.heightPixels/2) - (2*imageFrameWidthCalc) - (imageFrameMarginCalc) - CommonActions.getPixelsSizeForDip(this, 30) - shadowPatchSpace;
        
            
        ImageView imageView = ImageHelper.getBorderedImageViewOptimized(this, imageViewWidth, imageViewHeight, imageFrameWidthCalc);
        final LinearLayout.LayoutParams lp;  
        // The frame is sized to hold the image plus both borders plus the shadow room.
        LinearLayout imageFrame = ImageHelper.getBorderedImageFrameOptimized(this, mResources.getDrawable(R.drawable.shadow_right_bottom), 
        		imageViewWidth + (2*imageFrameWidthCalc) + shadowPatchSpace, imageViewHeight + (2*imageFrameWidthCalc) + shadowPatchSpace, imageFrameMarginCalc, false);
        lp = (LinearLayout.LayoutParams)imageFrame.getLayoutParams();
      
        /* Move snaps frame down a bit (on tablets) */
        int topMargin;
        if (isTablet) {
        	topMargin = CommonActions.getPixelsSizeForDip(this, 10);
        }
        else {
        	topMargin = 0;
        }
        // Tablets get a 10 dp top margin; phones get none.
        lp.setMargins(0, topMargin, 0, 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // Captured before the container is shrunk, so the image-loaded callback can restore the
        // full height.
        final int imageFrameOriginalHeight = lp.height;
        
        final RelativeLayout relativeLayoutImageContainer = new RelativeLayout(this); 
        final LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);            
        lp1.setMargins(0, 0, 0, 0);
        lp1.gravity = Gravity.CENTER_HORIZONTAL;
        /* Container starts at two thirds of the frame height on phones until the image has loaded */
        if (isTablet) {
        	lp1.height = imageFrameOriginalHeight;
        }
        else {
        	// Integer division runs first: a frame height of 600 gives (600/3)*2 = 400, and 601
        	// also gives 400. Math.round has no effect on this int.
        	lp1.height = Math.round((imageFrameOriginalHeight/3)*2);
        }
        relativeLayoutImageContainer.setLayoutParams(lp1); 
        
        int loadingTextResource;
        if (mIsTablet) {
        	loadingTextResource = R.style.text_dark_grey_small_italic_2_tablet;
        }
        else {
        	loadingTextResource = R.style.text_dark_grey_small_italic_2;
        }
        // Label centred over the frame. It is hidden once the image arrives.
        final TextView loadingText = new TextView(this);
        loadingText.setTextAppearance(this, loadingTextResource);
        loadingText.setText(mResources.getString(R.string.loading));
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);            
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
      
        
        /* Add views and images */          
        imageFrame.addView(imageView);
        relativeLayoutImageContainer.addView(imageFrame);
        relativeLayoutImageContainer.addView(loadingText, lp2);
        mLinearLayoutSnapsGalleryPreview.addView(relativeLayoutImageContainer);
       
        
       /* Set click events */
       imageFrame.setOnClickListener(
    		   new View.OnClickListener() {
    			   // Tapping the image slides to the gallery screen, and onAnimationEnd builds the
    			   // gallery when the flip finishes.
    			   public void onClick(View v) { 
    				   nextGalleryFlipperView(SnapsGalleryPreviewViews.GALLERY);
    			   }
    		   }
    	       );

       
       // This loader belongs to the preview only and is separate from the gallery adapter's
       // loader.
       ImageLoader imageLoader = new ImageLoader();
   	   ImageLoader.Callback callbackImageLoader = new ImageLoader.Callback() {
			
   		   // Edits the container's existing layout params object in place, bringing phones back to
   		   // the full frame height.
   		   public void onImageLoaded(ImageView imageView, String imageUrl) {
   			   if (!isTablet) {
   				   lp1.height = imageFrameOriginalHeight;
   			   }
   			   loadingText.setVisibility(View.GONE);
   		   }
			    
   		   // On an error the loading label stays visible, and on phones the container keeps its
   		   // reduced height.
   		   public void onImageError(ImageView imageView, String imageUrl, Throwable error) {
   		   }
   	   };
   	   imageLoader.bind(imageView, mSnapsMessage.getImage(), callbackImageLoader);   	        

               
       /* INNER SNAPS DETAILS CONTAINER */  
       final LinearLayout linearLayoutInnerContainer = new LinearLayout(this);
       LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
       // The 20 dp bottom padding leaves space under the last content box.
       linearLayoutInnerContainer.setPadding(0, 0, CommonActions.getPixelsSizeForDip(this, 2), CommonActions.getPixelsSizeForDip(this, 20));
       linearLayoutInnerContainer.setOrientation(LinearLayout.VERTICAL);
       lp4.gravity = Gravity.CENTER_HORIZONTAL;
       linearLayoutInnerContainer.setLayoutParams(lp4);  
       
       /* SNAPS DESCRIPTION (HOW MANY IMAGES) */
       TextView textViewSnapsItemGalleryDescription = new TextView(this);
       
       int galleryDescriptionTextResource;
       int galleryDescriptionVerticalMargin;
       if (isTablet) {
    	   galleryDescriptionTextResource = R.style.text_dark_grey_small_2_tablet;
    	   galleryDescriptionVerticalMargin = CommonActions.getPixelsSizeForDip(this, 4);
           textViewSnapsItemGalleryDescription.setTextAppearance(this, galleryDescriptionTextResource);
           textViewSnapsItemGalleryDescription.setPadding(0, galleryDescriptionVerticalMargin, 0, 0);
       }
       else {
    	   galleryDescriptionTextResource = R.style.text_dark_grey_small_2;
    	   galleryDescriptionVerticalMargin = CommonActions.getPixelsSizeForDip(this, 2);
           textViewSnapsItemGalleryDescription.setTextAppearance(this, galleryDescriptionTextResource);
           textViewSnapsItemGalleryDescription.setPadding(0, galleryDescriptionVerticalMargin, 0, 0);
       }

       // "$" is replaced by the number of additional images plus one, because the main image is
       // not in getImages(). Four additional images give "5".
       textViewSnapsItemGalleryDescription.setText(mResources.getString(R.string.snaps_gallery_preview_description).replace("$", String.valueOf(mSnapsMessage.getImages().size() + 1)));
       textViewSnapsItemGalleryDescription.setGravity(Gravity.CENTER_HORIZONTAL);
       linearLayoutInnerContainer.addView(textViewSnapsItemGalleryDescription);
              
       
       /* TITLE/DETAILS CONTENT-BOX */
       LinearLayout linearLayoutTitleContainer;
       int contentBoxContainerResource; 
       
       if (isTablet) {
    	   // The width passed here becomes the box's layout width, which the brand-button wrapping
    	   // below compares against. Phones use 235 and tablets 235 scaled by mult.
    	   contentBoxContainerResource = Math.round(235 * mult);
    	   // Add a nice thick container and description label
    	   linearLayoutTitleContainer = CommonActions.CreateRoundedContentBoxSnapsStyle(this, contentBoxContainerResource, 0, 6, 0, 10, R.drawable.curve_box_bg_1, Math.round(10 * mult), Math.round(2 * mult), Math.round(10 * mult), Math.round(10 * mult));
       }
       else {
    	   contentBoxContainerResource = 235;
    	   // Add a nice thick container and description label
           linearLayoutTitleContainer = CommonActions.CreateRoundedContentBoxSnapsStyle(this, contentBoxContainerResource, 0, 6, 0, 10, R.drawable.curve_box_bg_1, 10, 2, 10, 10);
       }

       /* SNAPS TITLE */
       TextView textViewSnapsItemTitle = new TextView(this);
       int snapsTitleTextResource;
       int snapsTitleVerticalMargin;
       if (isTablet) {
    	   snapsTitleTextResource = R.style.text_brown_small_1_bold_tablet;
    	   snapsTitleVerticalMargin = CommonActions.getPixelsSizeForDip(this, 10);
           textViewSnapsItemTitle.setTextAppearance(this, snapsTitleTextResource);
           textViewSnapsItemTitle.setPadding(0, snapsTitleVerticalMargin, 0, 0);
       }
       else {
    	   snapsTitleTextResource = R.style.text_brown_small_1_bold;
    	   snapsTitleVerticalMargin = CommonActions.getPixelsSizeForDip(this, 5);
           textViewSnapsItemTitle.setTextAppearance(this, snapsTitleTextResource);
           textViewSnapsItemTitle.setPadding(0, snapsTitleVerticalMargin, 0, 0);
       }
          
       // The name is parsed as HTML so that entities and tags in the feed text render.
       textViewSnapsItemTitle.setText(Html.fromHtml(mSnapsMessage.getName()));
       linearLayoutTitleContainer.addView(textViewSnapsItemTitle);
  
       //LOCATION / DATE
       TextView textViewSnapsItemLocationDate = new TextView(this);
       if (isTablet) {
    	   textViewSnapsItemLocationDate.setTextAppearance(this, R.style.text_middle_brown_small_italic_1_tablet);
       }
       else {
    	   textViewSnapsItemLocationDate.setTextAppearance(this, R.style.text_middle_brown_small_italic_1);
       }
       // Location and date are joined with a comma and also parsed as HTML.
       textViewSnapsItemLocationDate.setText(Html.fromHtml(mSnapsMessage.getLocation() + ", " + mSnapsMessage.getDate()));
       linearLayoutTitleContainer.addView(textViewSnapsItemLocationDate);
       linearLayoutInnerContainer.addView(linearLayoutTitleContainer);
       
   
       /* BRANDS LIST/BUTTONS CONTENT-BOX */       
       LinearLayout linearLayoutBrandsTitleContainer;
       
       if (isTablet) {
    	   contentBoxContainerResource = Math.round(235 * mult);
    	   // Add a nice thick container and description label
    	   linearLayoutBrandsTitleContainer = CommonActions.CreateRoundedContentBoxSnapsStyle(this, contentBoxContainerResource, 0, 6, 0, 10, R.drawable.curve_box_bg_1, Math.round(10 * mult), Math.round(2 * mult), Math.round(10 * mult), Math.round(10 * mult));
       }
       else {
    	   contentBoxContainerResource = 235;
    	   // Add a nice thick container and description label
    	   linearLayoutBrandsTitleContainer = CommonActions.CreateRoundedContentBoxSnapsStyle(this, contentBoxContainerResource, 0, 6, 0, 10, R.drawable.curve_box_bg_1, 10, 2, 10, 10);
       }
       
       //SNAPS BRANDS TITLE
       TextView textViewSnapsItemBrandsTitle = new TextView(this);
       int snapsBrandsTextResource;
       int snapsBrandsVerticalPadding;
       if (isTablet) {
    	   snapsBrandsTextResource = R.style.text_brown_small_1_bold_tablet;
    	   // On tablets the dp value is scaled before being converted, so 5 with a mult of 1.5
    	   // becomes round(7.5) = 8 dp.
    	   snapsBrandsVerticalPadding = CommonActions.getPixelsSizeForDip(this, Math.round(5 * mult));
           textViewSnapsItemBrandsTitle.setTextAppearance(this, snapsBrandsTextResource);
           textViewSnapsItemBrandsTitle.setPadding(0, snapsBrandsVerticalPadding, 0, CommonActions.getPixelsSizeForDip(this, Math.round(5 * mult)));
       }
       else {
    	   snapsBrandsTextResource = R.style.text_brown_small_1_bold;
    	   snapsBrandsVerticalPadding = CommonActions.getPixelsSizeForDip(this, 5);
           textViewSnapsItemBrandsTitle.setTextAppearance(this, snapsBrandsTextResource);
           textViewSnapsItemBrandsTitle.setPadding(0, snapsBrandsVerticalPadding, 0, CommonActions.getPixelsSizeForDip(this, 5));
       }
       textViewSnapsItemBrandsTitle.setText(mResources.getString(R.string.brands_title) + ":");
       linearLayoutBrandsTitleContainer.addView(textViewSnapsItemBrandsTitle);

       
       /* BRAND CATEGORY BUTTONS (INLINE) */
       int w = mResources.getDisplayMetrics().widthPixels;
       int currentButtonWidth;
       int nextButtonWidth;
       int currentRowWidth = 0;
       // Buttons go into horizontal row layouts. Each filled row is appended to the brands box
       // after the title.
       LinearLayout llBrandRow = new LinearLayout(this);
       LinearLayout.LayoutParams lpBrandRow = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
       if (isTablet) {
    	   int brandButtonBottomMargin = CommonActions.getPixelsSizeForDip(this, Math.round(8 * mult));
           lpBrandRow.setMargins(0, 0, 0, brandButtonBottomMargin);
       }
       else {
    	   int brandButtonBottomMargin = CommonActions.getPixelsSizeForDip(this, 8);
           lpBrandRow.setMargins(0, 0, 0, brandButtonBottomMargin);
       }  
       llBrandRow.setOrientation(LinearLayout.HORIZONTAL);
       llBrandRow.setLayoutParams(lpBrandRow);
       
       Button btn;
       Button btnNext;
       ArrayList<Brand> arrayListBrand = mSnapsMessage.getBrands();
       // Wraps the brand buttons greedily. Each button's natural width is measured, along with the
       // width of the button after it, to decide whether to close the row now or to start a new
       // row for the current button.
       for (int i = 0; i < arrayListBrand.size(); i++) {
    	   
           int currentID;
           int brandButtonMargins;
           int brandButtonPadding;
           LinearLayout.LayoutParams btnLineLayParams;
           if (isTablet) {
    		   brandButtonMargins = Math.round(8 * mult);
    		   brandButtonPadding = Math.round(4 * mult);
    		   
    		   btnLineLayParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		   btn = new Button(this);
    		   // A brand id must be an integer string: it becomes the button's view id, and the
    		   // click handler turns it back into a string for startBrandsActivity. parseInt
    		   // throws on any other text.
    		   currentID = Integer.parseInt(arrayListBrand.get(i).getId());
    		   btnLineLayParams.setMargins(0, 0, CommonActions.getPixelsSizeForDip(this, brandButtonMargins), 0);
    		   btn.setPadding(CommonActions.getPixelsSizeForDip(this, brandButtonPadding), CommonActions.getPixelsSizeForDip(this, brandButtonPadding), CommonActions.getPixelsSizeForDip(this, brandButtonPadding), CommonActions.getPixelsSizeForDip(this, brandButtonPadding)); 
    		   btn.setIncludeFontPadding(false);
    		   btn.setText(Html.fromHtml(arrayListBrand.get(i).getCategory()));
    		   btn.setId(currentID);
    		   btn.setLines(1);

    		   // When getActiveLinks() is 1, the buttons are styled as links and open the brand
    		   // screen. Any other value gives plain buttons without a click handler.
    		   if (mSnapsMessage.getActiveLinks() == 1) {
                   btn.setBackgroundResource(R.drawable.curve_button_bg_1);
                   btn.setTextAppearance(this, R.style.text_white_small_1_bold_tablet);
                   btn.setOnClickListener(new OnClickListener() 
                   {   
                          public void onClick(View v) { 
                        	  String id = String.valueOf(v.getId());
                        	  startBrandsActivity(id);
                          } 
                   });
            	}
            	else {
            		btn.setBackgroundResource(R.drawable.curve_button_bg_2);
                    btn.setTextAppearance(this, R.style.text_black_small_3_bold_tablet);
            	}
    	   }
           else {
        	   btnLineLayParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	   brandButtonMargins = 8;
        	   brandButtonPadding = 4;
        	   
        	   btn = new Button(this);
               currentID = Integer.parseInt(arrayListBrand.get(i).getId());
               btnLineLayParams.setMargins(0, 0, CommonActions.getPixelsSizeForDip(this, brandButtonMargins), 0);
               btn.setPadding(CommonActions.getPixelsSizeForDip(this, brandButtonPadding), CommonActions.getPixelsSizeForDip(this, brandButtonPadding), CommonActions.getPixelsSizeForDip(this, brandButtonPadding), CommonActions.getPixelsSizeForDip(this, brandButtonPadding)); 
               btn.setIncludeFontPadding(false);
               btn.setText(Html.fromHtml(arrayListBrand.get(i).getCategory()));
               btn.setId(currentID);
               btn.setLines(1);
               
            	if (mSnapsMessage.getActiveLinks() == 1) {
            		btn.setBackgroundResource(R.drawable.curve_button_bg_1);
            		
                    btn.setTextAppearance(this, R.style.text_white_small_1_bold);
 
                    
                    btn.setOnClickListener(new OnClickListener() 
                    {   
                           public void onClick(View v) { 
                        	  String id = String.valueOf(v.getId());
                        	  	startBrandsActivity(id);
                           } 
                    });
            	}
            	else {
            		btn.setBackgroundResource(R.drawable.curve_button_bg_2);
            		btn.setTextAppearance(this, R.style.text_black_small_3_bold);
            	} 
           }

           // Measuring with an unspecified spec yields the button's natural single-line width
           // before it is placed anywhere.
           btn.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
           currentButtonWidth = btn.getMeasuredWidth();
           nextButtonWidth = 0;

           /* Measure the following button to decide whether the current row is full */
           if (i+1 < arrayListBrand.size()) {
        	   
        	   // The next button is built only to measure it and is never added to a layout. It
        	   // always uses the linked style, whatever getActiveLinks() returns.
        	   if (isTablet) {
        		   btnNext = new Button(this);
        		   LinearLayout.LayoutParams btnNextLineLayParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        		   
        		   btnNextLineLayParams.setMargins(0, 0, CommonActions.getPixelsSizeForDip(this, brandButtonMargins), 0);
        		   btnNext.setPadding(CommonActions.getPixelsSizeForDip(this, brandButtonPadding), CommonActions.getPixelsSizeForDip(this, brandButtonPadding), CommonActions.getPixelsSizeForDip(this, brandButtonPadding), CommonActions.getPixelsSizeForDip(this, brandButtonPadding)); 
        		   btnNext.setIncludeFontPadding(false);
        		   btnNext.setText(Html.fromHtml(arrayListBrand.get(i+1).getCategory()));
        		   btnNext.setLines(1);
                   btnNext.setBackgroundResource(R.drawable.curve_button_bg_1);
                   btnNext.setTextAppearance(this, R.style.text_white_small_1_bold_tablet);
    		   }
    		   else {
    			   btnNext = new Button(this);
                   //brand buttons
                   LinearLayout.LayoutParams btnNextLineLayParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                   btnNextLineLayParams.setMargins(0, 0, CommonActions.getPixelsSizeForDip(this, 8), 0);
        		   btnNext.setPadding(CommonActions.getPixelsSizeForDip(this, 4), CommonActions.getPixelsSizeForDip(this, 4), CommonActions.getPixelsSizeForDip(this, 4), CommonActions.getPixelsSizeForDip(this, 4)); 
        		   btnNext.setIncludeFontPadding(false);
        		   btnNext.setText(Html.fromHtml(arrayListBrand.get(i+1).getCategory()));
        		   btnNext.setLines(1);
                   btnNext.setBackgroundResource(R.drawable.curve_button_bg_1);
                   btnNext.setTextAppearance(this, R.style.text_white_small_1_bold);
    		   }
               
               btnNext.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
               nextButtonWidth = btnNext.getMeasuredWidth();
           }
           
           // The button fits if the row width plus the button and its margin stays within the box
           // width. With a box of 235, a row of 150, a button of 60 and a margin of 8: 218 <= 235,
           // so it fits and the row becomes 218.
           if ((currentButtonWidth + brandButtonMargins + currentRowWidth) <= (linearLayoutBrandsTitleContainer.getLayoutParams().width)) {
               currentRowWidth += currentButtonWidth + brandButtonMargins;
               
               llBrandRow.addView(btn, btnLineLayParams);  
               // After adding, the row is closed early if the next button, its margin and another
               // 40 dp of slack would reach the box width. Continuing the example with a next
               // button of 50 and 40 dp as 60 px: 218 + 50 + 8 + 60 = 336 >= 235, so the row is
               // closed.
               if ((currentRowWidth + nextButtonWidth + brandButtonMargins + CommonActions.getPixelsSizeForDip(this, 40)) 
            		   >= (linearLayoutBrandsTitleContainer.getLayoutParams().width)) {
                   linearLayoutBrandsTitleContainer.addView(llBrandRow, linearLayoutBrandsTitleContainer.getChildCount());  
                   
                   llBrandRow = new LinearLayout(this);
                   lpBrandRow = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                   if (isTablet) {
                	   int brandButtonBottomMargin = CommonActions.getPixelsSizeForDip(this, Math.round(8 * mult));
                       lpBrandRow.setMargins(0, 0, 0, brandButtonBottomMargin);
                   }
                   else {
                	   int brandButtonBottomMargin = CommonActions.getPixelsSizeForDip(this, 8);
                       lpBrandRow.setMargins(0, 0, 0, brandButtonBottomMargin);
                   }
                   
                   llBrandRow.setOrientation(LinearLayout.HORIZONTAL);
                   llBrandRow.setLayoutParams(lpBrandRow);
                   currentRowWidth = 0;
               }
               // The last brand has no next button, so the open row is appended here. If the row
               // was closed just above, the row appended here is the fresh empty one.
               if (i == (arrayListBrand.size() - 1)) {
                   linearLayoutBrandsTitleContainer.addView(llBrandRow, linearLayoutBrandsTitleContainer.getChildCount()); 
               }
           }
           else
           {
               // The button does not fit: the current row is appended as it is (even when empty,
               // if the first button is wider than the box), and a new row starts with this
               // button.
               linearLayoutBrandsTitleContainer.addView(llBrandRow, linearLayoutBrandsTitleContainer.getChildCount());
               
               llBrandRow = new LinearLayout(this);	
               lpBrandRow = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
               if (isTablet) {
            	   int brandButtonBottomMargin = CommonActions.getPixelsSizeForDip(this, Math.round(8 * mult));
                   lpBrandRow.setMargins(0, 0, 0, brandButtonBottomMargin);
               }
               else {
            	   int brandButtonBottomMargin = CommonActions.getPixelsSizeForDip(this, 8);
                   lpBrandRow.setMargins(0, 0, 0, brandButtonBottomMargin);
               }
               llBrandRow.setOrientation(LinearLayout.HORIZONTAL);
               llBrandRow.setLayoutParams(lpBrandRow);
               llBrandRow.addView(btn, btnLineLayParams);
               
               // The row width restarts at this button plus its margin.
               currentRowWidth = currentButtonWidth + brandButtonMargins;
               if (i == (arrayListBrand.size() - 1)) {
                   linearLayoutBrandsTitleContainer.addView(llBrandRow, linearLayoutBrandsTitleContainer.getChildCount());
               }
           }
       }
                       

       /* Add Brands List to Snaps Box */
       linearLayoutInnerContainer.addView(linearLayoutBrandsTitleContainer);

       /* COMMENTS CONTROLS BOX */
       LinearLayout linearLayoutCommentsContainer = CommonActions.CreateCommentsControlBox(
    		   this, mResources, mSnapsMessage.getId(), R.drawable.curve_box_bg_1, 0, 6, 0, 10, mSnapsMessage.getName(), mSnapsMessage.getUrlPost(), mSnapsMessage.getImageTwo());
       linearLayoutInnerContainer.addView(linearLayoutCommentsContainer);
   
       mLinearLayoutSnapsGalleryPreview.addView(linearLayoutInnerContainer);
    }

	    
    /**
     * Runs once, from onAnimationEnd, on the first arrival at the gallery screen. It builds the
     * item list and URLs, creates the EcoGallery, and wires its touch, selection and scroll
     * listeners and the bar buttons. It ends by setting mGalleryLoaded and clearing mProcessing.
     */
    private void setupGallery() {
        //create gallery items
        List<GalleryListImageItem> listGalleryListImageItems = new ArrayList<GalleryListImageItem>();
        // One slot for the main image plus one for each additional image.
        mGalleryImageUrls = new String[mSnapsMessage.getImages().size() + 1];
        ArrayList<Image> snapsMessageImages = mSnapsMessage.getImages();
        
        // Only one side gets a nonzero size; the other stays "0".
        String imageWidth = "0";
        String imageHeight = "0";
        // Quality is 80 on phones and 90 on tablets.
        String imageQuality = "80";
        if (CommonActions.getIsTablet()) {
        	imageQuality = "90";
        }
        double screenHeight = mResources.getDisplayMetrics().heightPixels;
    	double screenWidth = mResources.getDisplayMetrics().widthPixels; 	
        double screenWidthMultiplier;
        
        if (CommonActions.getIsTablet()) {
        	screenWidthMultiplier = 1.2;
        }
        else {
        	screenWidthMultiplier = 1.4;
        }
        
        /* Only the longer screen side is bounded */
        if (screenHeight > screenWidth) {
        	// A portrait 480x800 phone gives h = (int)(800 * 1.4) = 1120 and leaves w at "0". A
        	// landscape tablet 1280x800 gives w = 1536.
        	imageHeight = String.valueOf((int)(screenHeight * screenWidthMultiplier));
        }
        else {
        	imageWidth = String.valueOf((int)(screenWidth * screenWidthMultiplier));
        }              
        
    	/* BASE/MAIN IMAGE */
        String image0 = prepareSnapsGalleryItemPath(mSnapsMessage.getImageBig(), imageWidth, imageHeight, imageQuality);    
        mGalleryImageUrls[0] = image0;
        listGalleryListImageItems.add(new GalleryListImageItem(image0, true));
    	/* END BASE/MAIN IMAGE */
        
    	/* ADDITIONAL IMAGES */
    	for (int i = 0; i < snapsMessageImages.size(); i++){
    		String imageCurrent = prepareSnapsGalleryItemPath(snapsMessageImages.get(i).getSrcBig(), imageWidth, imageHeight, imageQuality);
    		mGalleryImageUrls[i+1] = imageCurrent;	
    		// At this point the list holds i+1 items, so inserting at i+1 appends.
    		listGalleryListImageItems.add(i+1, new GalleryListImageItem(imageCurrent));
    	}
    	/* END ADDITIONAL IMAGES */
    	
    	
    	/* CREATE IMAGE GALLERY */
        final LinearLayout linearLayoutGalleryContainer = (LinearLayout)findViewById(R.id.linearLayoutGalleryContainer);
        // The gallery is created in code and added to the container from the layout.
        setEcoGallery(new EcoGallery(this));
        getEcoGallery().setSpacing(CommonActions.getPixelsSizeForDip(this, 20));
        getEcoGallery().setAnimationDuration(200);
        getEcoGallery().setGravity(Gravity.CENTER_HORIZONTAL);
        getEcoGallery().setUnselectedAlpha(.5F);
        setAdapter(new GalleryImageAdapter(this, listGalleryListImageItems));
        getEcoGallery().setAdapter(getAdapter());
        getEcoGallery().setHapticFeedbackEnabled(false);
        getEcoGallery().setCallbackDuringFling(false);
        linearLayoutGalleryContainer.addView(getEcoGallery());
       
        
        // Taps toggle the bars, drags hide them and mark a fling, and a second finger switches on
        // interactive zoom. Every event is also forwarded to the zoom view, and returning false
        // lets the gallery go on scrolling.
        getEcoGallery().setOnTouchListener(
           	new View.OnTouchListener()
        	{   	
           		public boolean onTouch(View v, MotionEvent event)
        		{
           			int action = event.getAction() & MotionEvent.ACTION_MASK;
           			float x = event.getX();
           			float y = event.getY();
            		
           			// Takes the gallery's first child view; its tag holds the zoom view and zoom
           			// control.
           			FrameLayout frame = (FrameLayout) ((EcoGallery)v).getChildAt(0);
           			GalleryViewHolder galleryViewHolder = (GalleryViewHolder)frame.getTag();
           			ImageZoomView imageZoomView = galleryViewHolder.mZoomView;
           			DynamicZoomControl dynamicZoomControl = galleryViewHolder.mZoomControl;
            		
           			// Updated on every event before the switch, so the scroll listener sees
           			// whether the finger is still down.
           			mFingerUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

           			switch (action) {
            			case MotionEvent.ACTION_DOWN:
            				mDownX = x;
            				mDownY = y;
                    		mLastTouchTime = System.currentTimeMillis();
                    		break;
                    		
            			case MotionEvent.ACTION_UP:
            				long thisTime = System.currentTimeMillis();
            				// A tap is an up less than 250 ms after the down with no drag in
            				// between. That path breaks early, leaving mFlinging false as it
            				// already was.
            				if (!mFlinging && thisTime - mLastTouchTime < 250) {
            					// A quick tap toggles the navigation bars when not zoomed
            					if (dynamicZoomControl.getZoomState().getZoom() == 1) {
            						// Null makes the bars toggle rather than be forced hidden.
            						showOrHideGalleryNavigationBars(null);
            					}
            					break;
            				}
            				mFlinging = false;
            				break;
                
            			case MotionEvent.ACTION_MOVE:
            				float scrollX = mDownX - x;
            				float scrollY = mDownY - y;
            				// Straight-line distance from the down point. Down at (100,100) and a
            				// move to (103,104) give 5 px, which counts as a drag only if the slop
            				// is 5 or less.
            				float dist = (float)Math.sqrt(scrollX * scrollX + scrollY * scrollY);
            				if (dist >= mScaledTouchSlop) {
            					showOrHideGalleryNavigationBars(false);
                    			mFlinging = true;
            				}
            				break;

            			// A second finger going down starts pinch mode on the zoom view.
            			case MotionEvent.ACTION_POINTER_DOWN:
            				imageZoomView.setInteractiveMode(true);
            				break;
            		}
            		// Forwarded after the switch, so the zoom view sees the same event the tap and
            		// drag logic just handled.
            		imageZoomView.dispatchTouchEvent(event);
            		return false;
        		}
        	}
        );
        
        getEcoGallery().setOnItemSelectedListener(new CustomAdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(CustomAdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(CustomAdapterView<?> parent) {
			}

			// The title bar and button states change only when the position actually changes. A
			// repeat callback for the same item skips that step.
			public void onItemSelectedWithStoppingScrollEventTime(CustomAdapterView<?> parent, View view,
					int position, long id, long stoppingScrollEventTime) {
        		if (getAdapter().getSelectedPosition() != position) {
        			setGalleryTitleBars(position, getAdapter().getCount());
        			getAdapter().setSelectedPosition(position);
        		}
        		
        		// After a thumbnail pick, the high-resolution load is queued with no delay,
        		// replacing any message already waiting.
        		if (mPendingThumbnailImagesGalleryImagesUpdate) {
    		    	Handler handler = mGalleryScrollHandler;
    		    	Message message = handler.obtainMessage(MESSAGE_GALLERY_SHOW_HIGH_RESOLUTION_IMAGE, view);
    		    	handler.removeMessages(MESSAGE_GALLERY_SHOW_HIGH_RESOLUTION_IMAGE);
    		    	handler.sendMessage(message);
        			mPendingGalleryImagesUpdate = true;
        			mPendingThumbnailImagesGalleryImagesUpdate = false;
        		}
        	}
        	
        });
        
        
        // Registered with an empty body; last-scroll events have no effect here.
        getEcoGallery().setOnLastScrollEventListener(new EcoGallery.OnLastScrollEventListener() {

			public void onLastScrollEvent(EcoGallery parent, long lastScrollEventTime) {
			}
        });
        
        
        getEcoGallery().setOnScrollListener(new GalleryScrollManager());
        Button mButtonGalleryTitleBarViewAll = (Button)findViewById(R.id.buttonGalleryTitleBarViewAll); 
        
        /* SET GALLERY TITLE BAR */
        mButtonGalleryTitleBarViewAll.setOnClickListener(new OnClickListener() {   
        		public void onClick(View v) {  
        			nextGalleryFlipperView(SnapsGalleryPreviewViews.THUMBNAIL_GALLERY);
        		}
        	});
	    
	    /* SET GALLERY TITLE BAR */
	    mRelativeLayoutGalleryTitleBar.setOnTouchListener(new View.OnTouchListener() {	
		    	public boolean onTouch(View view, MotionEvent motionEvent) {
		    		return true;
		    	}
	    	}
	    );
	    
	    /* SET GALLERY BOTTOM BAR */
	    mRelativeLayoutGalleryBottomBar.setOnTouchListener(new View.OnTouchListener() {	
		    	public boolean onTouch(View view, MotionEvent motionEvent) {
		    		return true;
		    	}
	    	}
	    );

	    // 0 steps back and 1 steps forward. Both stop at the ends of the gallery.
	    mButtonGalleryBottomBarBack.setOnClickListener(new OnClickListener() {   
    		public void onClick(View v) {  
    			moveGalleryToNextOrPreviousImage(0);
    		}
    	});

	    mButtonGalleryBottomBarForwards.setOnClickListener(new OnClickListener() {   
    		public void onClick(View v) {  
    			moveGalleryToNextOrPreviousImage(1);
    		}
    	});

	    // Opens the wallpaper menu for whichever image is currently selected.
	    mImageButtonWallpaperActions.setOnClickListener(new OnClickListener() {   
    		public void onClick(View v) {  
    			prepareWallpaperActionsAlertMenu();
    		}
    	});

	    mGalleryLoaded = true;
	    mProcessing = false;	    
    }
    

    
    /**
     * Null or true toggles both bars according to the title bar's visibility, so true can also
     * hide bars that are showing. False always hides both.
     */
    public void showOrHideGalleryNavigationBars(Boolean visible) {
    	if (visible == null || visible) {
    		if (mRelativeLayoutGalleryTitleBar.getVisibility() == View.GONE){
    			mRelativeLayoutGalleryTitleBar.setVisibility(View.VISIBLE);
        		mRelativeLayoutGalleryBottomBar.setVisibility(View.VISIBLE);    			
    		}
    		else {
    			mRelativeLayoutGalleryTitleBar.setVisibility(View.GONE);
        		mRelativeLayoutGalleryBottomBar.setVisibility(View.GONE);     			
    		}
    	}
    	else {
			mRelativeLayoutGalleryTitleBar.setVisibility(View.GONE);
    		mRelativeLayoutGalleryBottomBar.setVisibility(View.GONE);     			
    	}
    }
    
   

    /**
     * Loads high-resolution images only once scrolling settles. Leaving state 2 queues the load,
     * and entering state 2 cancels any load still waiting.
     */
    private class GalleryScrollManager implements EcoGallery.OnScrollListener {

		@Override
		public void onScroll(EcoGallery view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(EcoGallery parent, View view,
				int scrollState) {
			if (mScrollState == 2 && scrollState != 2) {
		    	Handler handler = mGalleryScrollHandler;
		    	Message message = handler.obtainMessage(MESSAGE_GALLERY_SHOW_HIGH_RESOLUTION_IMAGE, view);
		    	handler.removeMessages(MESSAGE_GALLERY_SHOW_HIGH_RESOLUTION_IMAGE);
    			// Any earlier message is removed first, so only the latest settle triggers a load.
    			// It fires at once if the finger is up and after 500 ms if it is still down.
    			handler.sendMessageDelayed(message, mFingerUp ? 0 : DELAY_GALLERY_SHOW_HIGH_RESOLUTION_IMAGE);
				mPendingGalleryImagesUpdate = true;
			} else if (scrollState == 2) {
				mPendingGalleryImagesUpdate = false;
		    	mGalleryScrollHandler.removeMessages(MESSAGE_GALLERY_SHOW_HIGH_RESOLUTION_IMAGE);	
			}
			// Stored after the checks so that the next call can compare against it.
			mScrollState = scrollState;
		}
    	
    }
    
    
    /**
     * Positions are zero-based. Position 0 of 5 disables Back and shows "1 of 5"; position 4
     * disables Forwards. With a single image both buttons are disabled.
     */
    private void setGalleryTitleBars(int position, int imagesCount) {
    	if (position == 0) {
    		mButtonGalleryBottomBarBack.setEnabled(false);
    	}
    	else {
        	mButtonGalleryBottomBarBack.setEnabled(true);
    	}
    	if (position+1 == imagesCount) {
    		mButtonGalleryBottomBarForwards.setEnabled(false);
    	}
    	else {
        	mButtonGalleryBottomBarForwards.setEnabled(true);
    	}
        mTextViewGalleryTitleText.setText(String.valueOf(position+1) + " of " + String.valueOf(imagesCount));
        try {
        	// Item 0 is the main image and takes the message's alt text. Item n takes the alt text
        	// of additional image n-1. Any failure is printed and leaves the old text.
        	if (position == 0) {
        		mTextViewGalleryItemDescription.setText(Html.fromHtml(mSnapsMessage.getAlt()));
            }
        	else {
	            Image image = mSnapsMessage.getImages().get(position-1);  
				mTextViewGalleryItemDescription.setText(Html.fromHtml(image.getAlt()));
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    
    private void moveGalleryToNextOrPreviousImage(int direction) {
    	//0 = Previous : 1 = Next
    	if (direction == 0) {
    		if (getEcoGallery().getSelectedItemPosition() > 0) {
    			getEcoGallery().setSelection(getEcoGallery().getSelectedItemPosition()-1);	
    		}
    	}
    	else {
    		// Forward stops at count - 1, so with 5 items it never selects past index 4.
    		if (getEcoGallery().getSelectedItemPosition() < (getEcoGallery().getAdapter().getCount() - 1)) {
    			getEcoGallery().setSelection(getEcoGallery().getSelectedItemPosition()+1);	
    		}
    	}
    }
    

    
    /**
     * Builds the thumbnail grid on its first display: URLs at quality 60 in the same order as the
     * gallery, the title-bar back button and the grid's click handler. It clears mProcessing when
     * done.
     */
    private void setupThumbnailGallery() {
    	String[] imageUrls = new String[mSnapsMessage.getImages().size() + 1];
        ArrayList<Image> snapsMessageImages = mSnapsMessage.getImages();
        
        String imageQuality = "60";
        
        int pixelSpacing;
        if (mIsTablet) {
        	pixelSpacing = 10;
        }
        else {
        	pixelSpacing = 5;
        }
        // The display width minus five spacings, halved. On a 720 px display with 5 dp spacing as
        // 8 px: (720 - 40) / 2 = 340.
        int pixelsDimensionsOfThumbnailImages = (mDisplay.getWidth() - CommonActions.getPixelsSizeForDip(this, pixelSpacing)*5)/2;
     
    	/* BASE/MAIN IMAGE */
        imageUrls[0] = prepareSnapsGalleryItemPath(mSnapsMessage.getImageBig(), String.valueOf(pixelsDimensionsOfThumbnailImages), "0", imageQuality);

    	/* ADDITIONAL IMAGES */
    	for (int i = 0; i < snapsMessageImages.size(); i++){
    		String imageCurrent = prepareSnapsGalleryItemPath(snapsMessageImages.get(i).getSrcBig(), String.valueOf(pixelsDimensionsOfThumbnailImages), "0", imageQuality);
    		imageUrls[i+1] = imageCurrent;	
    	}      

    	
    	/* Set views */
    	/* Title bar back button */
    	mButtonThumbnailImagesTitleBarBack.setOnClickListener(new OnClickListener() 
        {   
               public void onClick(View v) { 
            	   try{
            		   previousGalleryFlipperView(SnapsGalleryPreviewViews.GALLERY);
                	   getAdapter().notifyDataSetChanged();            		   
            	   }
            	   catch(Exception e){
            		   Log.e(LOG_TAG,"setupThumbnailGallery > onClick > Error: " + e.getMessage());
            	   }
               } 
        });
    	
    	
    	mGridViewThumbnailImages = (GridView) findViewById(R.id.gridViewThumbnailImages); 
        mGridViewThumbnailImages.setNumColumns(4);
        mGridViewThumbnailImages.setClipToPadding(true);
        mThumbnailAdapter = new ThumbnailGalleryImageAdapter(this, imageUrls);
        mGridViewThumbnailImages.setAdapter(mThumbnailAdapter);
        // Grid positions match gallery positions because both URL lists are built in the same
        // order. The pending flag makes the next selection callback load the high-resolution image
        // at once.
        mGridViewThumbnailImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	mPendingThumbnailImagesGalleryImagesUpdate = true;
            	try {
            		getEcoGallery().setSelection(position);
				} catch (Exception e) {
					try {
						// Falls back to the first item if the requested selection fails.
						getEcoGallery().setSelection(0);//Go to select first position in case error occurred trying to select from gallery on main screen
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}          	
                finally {                	
                	// In finally, so the grid always slides back to the gallery, even when both
                	// selections fail.
                	previousGalleryFlipperView(SnapsGalleryPreviewViews.GALLERY);
                }            
            }
        });    	
        
        mThumbnailGalleryLoaded = true;
	    mProcessing = false;	    
    }

    
    /**
     * Static, so it holds no reference to the activity. The activity comes from the context of the
     * view carried in msg.obj, which must therefore belong to this screen.
     */
    private static class GalleryScrollHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
		    	switch (msg.what) {
		    		case MESSAGE_GALLERY_SHOW_HIGH_RESOLUTION_IMAGE:
		    			try {
		    				View view = (View)msg.obj;
		    				SnapsGallery snapsGallery = ((SnapsGallery)view.getContext());
		        			// Uses the adapter's selected position, which the selection listener
		        			// keeps in step with the gallery.
		        			int gallerySelectedPosition = snapsGallery.getAdapter().getSelectedPosition();
		        			GalleryListImageItem galleryListImageItem = snapsGallery.getAdapter().getData().get(gallerySelectedPosition);
		        			// Copies the zoom view's orientation onto the item; the wallpaper menu
		        			// reads it later.
		        			galleryListImageItem.setIsLandscape(((GalleryViewHolder)view.getTag()).mZoomView.getIsLandcape());
		        			
		        			/* Drop the previous high resolution image back to the normal one */
		        			int lastHighQualityImageLoadedPosition = snapsGallery.getAdapter().getLastHighQualityImageLoadedPosition();
		        			if (lastHighQualityImageLoadedPosition != gallerySelectedPosition) {
		        				snapsGallery.getAdapter().getData().get(lastHighQualityImageLoadedPosition).setIsHighResolutionImage(false);
		                		// Reloads the earlier item's normal URL into the cache at its
		                		// position, so that item shows its normal image again.
		                		snapsGallery.getAdapter().mImageLoader.loadAndCacheImageOnly(
		           						snapsGallery.getAdapter().getData().get(lastHighQualityImageLoadedPosition).getImageUrl(), 
		           						lastHighQualityImageLoadedPosition, false);
		        			}
		        			
		        			GalleryListImageItem selectedGalleryListImageItem = snapsGallery.getAdapter().getData().get(gallerySelectedPosition);
		            		// Loads only when the item is not already high resolution, so repeat
		            		// messages for the same item just refresh its orientation.
		            		if (!selectedGalleryListImageItem.getIsHighResolutionImage()) {
		            			selectedGalleryListImageItem.setIsHighResolutionImage(true);
		            			snapsGallery.getAdapter().setLastHighQualityImageLoadedPosition(gallerySelectedPosition);
		            			snapsGallery.getAdapter().loadHighQualityImage(view, gallerySelectedPosition);
		            		}
		    			}
		    			catch(Exception e){
		    				Log.e(LOG_TAG,"GalleryScrollHandler > handleMessage > Error: " + e.getMessage());
		    			}            		
		            	// Cleared even after an error, so no load is left marked as pending.
		            	mPendingGalleryImagesUpdate = false;
		            	break;
		    	}
			}
		}
    }

    
    public void handleConnectionException() {  
    	// A failed save-and-set download: the images cleared before it come back at the same place.
    	if (mAdapter.getListGalleryListImageItems().isEmpty()) {
    		restoreWallpaperGalleryImages();
    	}
		CommonActions.handleConnectionException(this, mResources, this);
    }
    
    /**
     * Reopens the menu for the currently selected image, which reads its URL again.
     */
    public void retryDownload() {
    	prepareWallpaperActionsAlertMenu();
    }
    
    
    
    /* SNAPS GALLERY SPECIFIC (WALLPAPER) */
    private void prepareWallpaperActionsAlertMenu() {
    	String url;  		
    	boolean isLandscape;
    	// Reads the URL and orientation of the selected item from the adapter's data.
    	int galleryCurrentPosition = getEcoGallery().getSelectedItemPosition();
		
    	url = getAdapter().getData().get(galleryCurrentPosition).getImageUrl(); 
    	isLandscape = getAdapter().getData().get(galleryCurrentPosition).getIsLandscape();
    	displayWallpaperActionsAlertMenu(url, isLandscape);
    }
    
    
    /**
     * The choice is matched by comparing strings with the resources rather than by index. Info
     * shows a details dialog and then reopens this menu. The other choices map to action 0, 1 or 2
     * and start a WallpaperImageDownloader.
     */
    private void displayWallpaperActionsAlertMenu(final String url, final boolean isLandscape) { 
    	final String[] items = new String[] {			
	        mResources.getString(R.string.wallpaper_menu_save_and_set_as_wallpaper),
	        mResources.getString(R.string.wallpaper_menu_save_and_build_custom_live_wallpaper_advanced),
	        mResources.getString(R.string.wallpaper_menu_save_image),
	        mResources.getString(R.string.wallpaper_menu_info)
    	};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(mResources.getString(R.string.wallpaper_menu_title));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	
            	String selected = items[item]; 
            	
            	int wallpaperAction = -1;
            	
            	if (selected.equals(mResources.getString(R.string.wallpaper_menu_info))){
            		AlertDialog.Builder builder = new AlertDialog.Builder(SnapsGallery.this);
            		builder.setTitle(mResources.getString(R.string.wallpaper_menu_info));
            		builder.setMessage(mResources.getString(R.string.wallpaper_menu_info_details)).setCancelable(false)
            			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            		           public void onClick(DialogInterface dialog, int id) {	                		        	   
            		        	   if (dialog != null) {
            		                    dialog.dismiss();	                		        		   	
            		        	   }
            		        	   // Reopening through prepareWallpaperActionsAlertMenu reads the
            		        	   // selected image again instead of reusing the url passed in.
            		        	   prepareWallpaperActionsAlertMenu();
            		           }
            		       });
            		AlertDialog alert = builder.create();
            		alert.show();
            	}	            		
            	else {
			    	if (selected.equals(mResources.getString(R.string.wallpaper_menu_save_and_set_as_wallpaper))){
			    		wallpaperAction = 0;
			    		
			    		/* Keep a copy of the current images so they can be restored once the wallpaper is set */
                    	mListGalleryListImageItems = new ArrayList<GalleryListImageItem>(mAdapter.getListGalleryListImageItems());
                    	mGalleryCurrentPosition = mAdapter.getCurrentPosition();
                		// Emptying the list, clearing the cache and notifying the adapter, in that
                		// order, lets the gallery views drop their images.
                		mAdapter.getListGalleryListImageItems().clear();
                		mAdapter.mImageLoader.clearCache();
                		mAdapter.notifyDataSetChanged(); 
                		 
                		/* Free memory */					
                   		System.gc();
                   		Log.i(LOG_TAG, "SnapsGallery > displayWallpaperActionsAlertMenu: just cleared Gallery memory.");	                   		
			    	}
			    	else if (selected.equals(mResources.getString(R.string.wallpaper_menu_save_and_build_custom_live_wallpaper_advanced))){
			    		wallpaperAction = 1;
			    	}
			    	else if (selected.equals(mResources.getString(R.string.wallpaper_menu_save_image))){
			    		wallpaperAction = 2;
			    	}		        		
            			        		
            		// Constructed for its side effects; the instance is not kept. The action code
            		// selects the mode, and -1 would reach it only if no string matched.
            		new WallpaperImageDownloader(SnapsGallery.this, mResources, url, isLandscape, wallpaperAction);  
            	}
            } 		        
        });
        
        builder.show();
    }
	
	    
	/**
	 * Puts the gallery back and shows the completion dialog 500 ms later. The Handler created here
	 * posts to the calling thread's looper.
	 */
	public void handleWallpaperDownloadAndSetActionComplete() {	
		restoreWallpaperGalleryImages();
		
		//Show alert
		final Handler handler = new Handler();			   
		handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    			AlertDialog.Builder builder = new AlertDialog.Builder(SnapsGallery.this);
		        		builder.setMessage(mResources.getString(R.string.wallpaper_progress_complete_description)).setCancelable(false)
		        			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        		           public void onClick(DialogInterface dialog, int id) {	                		        	   
		        		        	   if (dialog != null) {
		        		                    dialog.dismiss();
		        		        	   }
		        		           }
		        		       });
		        		AlertDialog alert = builder.create();
		        		alert.show();
		    }
		}, 500);
		return;
	}


	/**
	 * Requires the save-and-set branch to have run first; before that, mListGalleryListImageItems
	 * is null. The saved position is reselected after the adapter is notified.
	 */
	private void restoreWallpaperGalleryImages() {
		mAdapter.setListGalleryListImageItems(mListGalleryListImageItems);
		mAdapter.notifyDataSetChanged();		
		getEcoGallery().setSelection(mGalleryCurrentPosition);
	}


	public void handleWallpaperDownloadOnlyComplete() {
		// "$$" in the message is replaced with the folder the image was saved to.
		String dialogMessage = mResources.getString(R.string.toast_action_saved_wallpaper_image_only)
				.replace("$$", "LorbeTro/Wallpapers");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(SnapsGallery.this);
		builder.setMessage(dialogMessage).setCancelable(false)
   			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
   		           public void onClick(DialogInterface dialog, int id) {	                		        	   
   		        	   if (dialog != null) {
   		                    dialog.dismiss();
   		        	   }
   		           }
   		       });
		AlertDialog alert = builder.create();
		alert.show();
		return;
	}
    
    
    /* GENERAL PURPOSE HELPERS */
    private String prepareSnapsGalleryItemPath(String urlAddress, String imageWidth, String imageHeight, String thumbnailQuality){
		// Trims the source URL to its base and appends width, height and quality as query
		// parameters for the thumbnail script. For example, "0", "1120" and "80" add
		// "&w=0&h=1120&q=80".
		String urlAddressTrimmed = ImageHelper.trimLorbeTroImageStringToBase(urlAddress);
    	String queryString = urlAddressTrimmed + "&w=" + imageWidth + "&h=" + imageHeight + "&q=" + thumbnailQuality;
    	return "http://streetstyle.example/wp-content/themes/streetstyle/thumb.php?src=" + queryString;
    }

    
    /**
     * Sets the left-in and right-out animations with this activity as listener, so onAnimationEnd
     * runs for both. showPrevious always moves back exactly one child; the argument only decides
     * the loading-dialog handling and the recorded screen.
     */
    private void previousGalleryFlipperView(int snapsGalleryPreviewView) {
	     Animation animationIn = CommonActions.inFromLeftAnimation();
	     mViewFlipperSnapsGalleryPreview.setInAnimation(animationIn);
	     animationIn.setAnimationListener(this);
	     
	     Animation animationOut = CommonActions.outToRightAnimation();
	     animationOut.setAnimationListener(this);
	     mViewFlipperSnapsGalleryPreview.setOutAnimation(animationOut);
	     
    	 if (mAdapter != null) {
    		 // Returning to the preview suppresses and hides the adapter's loading dialog. Any
    		 // other target allows it again.
    		 if (snapsGalleryPreviewView == SnapsGalleryPreviewViews.GALLERY_PREVIEW) {
    			 mAdapter.mLoadingDialogSuppressed = true;
    			 mAdapter.hideLoadingDialog();
    		 }
    		 else {
    			 mAdapter.mLoadingDialogSuppressed = false;
    		 }
    	 }
    	 mCurrentSnapsGalleryPreviewView = snapsGalleryPreviewView;
	     mViewFlipperSnapsGalleryPreview.showPrevious();
    }
    
    /**
     * Mirror of previousGalleryFlipperView. showNext moves forward exactly one child, whatever
     * screen is named.
     */
    private void nextGalleryFlipperView(int snapsGalleryPreviewView) {
	     Animation animationIn = CommonActions.inFromRightAnimation();
	     mViewFlipperSnapsGalleryPreview.setInAnimation(animationIn);
	     animationIn.setAnimationListener(this);
	     
	     Animation animationOut = CommonActions.outToLeftAnimation();
	     animationOut.setAnimationListener(this);
	     mViewFlipperSnapsGalleryPreview.setOutAnimation(animationOut);
	     
    	 if (mAdapter != null) {
    		 if (snapsGalleryPreviewView != SnapsGalleryPreviewViews.GALLERY_PREVIEW) {
    			 mAdapter.mLoadingDialogSuppressed = false;
    		 }
    	 }
    	 mCurrentSnapsGalleryPreviewView = snapsGalleryPreviewView;
	     
	     mViewFlipperSnapsGalleryPreview.showNext();
    }
    
	/**
	 * On the first end of each flip, the shown screen is set up. The gallery is built on the first
	 * visit and refreshed on later ones; the grid is built on the first visit, and the gallery's
	 * image cache is cleared on every visit. The !mProcessing checks stop a second build while one
	 * is running.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// Both the in and out animations end here; only the first one sets up the shown view
		if (mAnimCounter == 0) {
			if (!mProcessing && !mGalleryLoaded && mViewFlipperSnapsGalleryPreview.getDisplayedChild() == SnapsGalleryPreviewViews.GALLERY) {
				 mProcessing = true;
				 setupGallery();	 				 
			}

			else if (!mProcessing && mGalleryLoaded && mViewFlipperSnapsGalleryPreview.getDisplayedChild() == SnapsGalleryPreviewViews.GALLERY) {
				 getAdapter().notifyDataSetChanged();
			}
			else if (!mProcessing && mViewFlipperSnapsGalleryPreview.getDisplayedChild() == SnapsGalleryPreviewViews.THUMBNAIL_GALLERY) {
				 if (!mThumbnailGalleryLoaded){
					 mProcessing = true;
					 setupThumbnailGallery(); 
				 }
				 // The gallery is hidden behind the grid, so its cached images are dropped. The
				 // grid's back button notifies the adapter to reload them.
				 mAdapter.mImageLoader.clearCache();
			}
			// Moves the counter to 1 so that the second callback of the same flip only resets it
			// to 0.
			mAnimCounter++;
		}
		else {
			mAnimCounter = 0;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {				
	}

	@Override
	public void onAnimationStart(Animation animation) {				
	}
}
