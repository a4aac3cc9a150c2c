package com.lorbetro.feeds.snaps;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.lorbetro.R;
import com.lorbetro.screens.SnapsGallery;
import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.ImageHelper;

import java.util.List;

/** 
 * Adapter to populate ListView in Snaps screen of the application.
 * 
 */
public class SnapsAdapter extends BaseAdapter implements ListAdapter {	
	
	private static final String LOG_TAG = "Tokyo Fashion: SnapsAdapter";

	private Activity mActivity;	
	
	private SnapsListImageLoader mSnapsListImageLoader;	
	private boolean mIsTablet;
	private Resources mResources;
	private DisplayMetrics mDisplayMetrics;
	
	private List<SnapsMessagesList.SnapsMessagePair> mSnapsMessagePairs;
	
	/**
	 * Constructor data to feed the adapter
	 *  
	 * @param activity
	 */
	public SnapsAdapter(Activity activity, List<SnapsMessagesList.SnapsMessagePair> snapsMessages) {
		this.setActivityContext(activity);
		// Read once; tablet state and display metrics below are fixed for this adapter's lifetime.
		mIsTablet = CommonActions.getIsTablet();
		mDisplayMetrics = new DisplayMetrics();
		mResources = getActivityContext().getResources();
		
		// Screen size captured here drives every frame size built by the view holders.
		getActivityContext().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		
		this.mSnapsMessagePairs = snapsMessages;
		
		this.setSnapsListImageLoader(new SnapsListImageLoader(getActivityContext(), this, false));
	}
	
	@Override
	public int getCount() {
		return mSnapsMessagePairs.size();
	}

	@Override
	public Object getItem(int position) {
		return mSnapsMessagePairs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the data is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SnapsViewHolder holder;
		
	    if (convertView == null){
	    	LinearLayout rowLayoutPlaceholder = new LinearLayout(getActivityContext());
			LinearLayout.LayoutParams layoutParamsPlaceholder = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsPlaceholder.gravity = Gravity.CENTER;
			rowLayoutPlaceholder.setLayoutParams(layoutParamsPlaceholder);
	    	
	    	// Every row view is created here with its holder as tag, which keeps the cast in the
	    	// else branch valid for recycled rows.
	    	convertView = new LinearLayout(getActivityContext());
	    	holder = new SnapsViewHolder((LinearLayout)convertView, getActivityContext(), mResources, mIsTablet, mDisplayMetrics);	    	
	    	convertView.setTag(holder);
	    }
	    else {
	    	holder = (SnapsViewHolder)convertView.getTag();
	    }
	    
		SnapsMessagesList.SnapsMessagePair snapsMessagePair = new SnapsMessagesList.SnapsMessagePair(mSnapsMessagePairs.get(position));
		
		SnapsMessage snapsMessageOne = snapsMessagePair.mSnapsMessageOne;	
		// Every pair has a first message; the second frame shows only when the pair has a second
		// one, so a half row shows one snap.
		if(snapsMessageOne != null) {
			holder.getLinearLayoutSnapsPreviewOne().setTag(snapsMessageOne);
			holder.loadImageViewSnapsPreview(getSnapsListImageLoader(), holder.getLinearLayoutSnapsPreviewOne(), snapsMessageOne.getImage());
		}
		
		SnapsMessage snapsMessageTwo = snapsMessagePair.mSnapsMessageTwo;
		holder.getLinearLayoutSnapsPreviewTwo().setVisibility(snapsMessageTwo != null ? View.VISIBLE : View.INVISIBLE);
		if(snapsMessageTwo != null) {
			holder.getLinearLayoutSnapsPreviewTwo().setTag(snapsMessageTwo);		
			holder.loadImageViewSnapsPreview(getSnapsListImageLoader(), holder.getLinearLayoutSnapsPreviewTwo(), snapsMessageTwo.getImage());
		}

	    return convertView;
	}

	public Activity getActivityContext() {
		return this.mActivity;
	}
	public void setActivityContext(Activity activity) {
		this.mActivity = activity;
	}
	public SnapsListImageLoader getSnapsListImageLoader() {
		return this.mSnapsListImageLoader;
	}
	public void setSnapsListImageLoader(SnapsListImageLoader snapsListImageLoader) {
		this.mSnapsListImageLoader = snapsListImageLoader;
	}
	
	public void setListItemsData(List<SnapsMessagesList.SnapsMessagePair> snapsMessages) {
		// Keeps the given list itself rather than a copy.
		this.mSnapsMessagePairs = snapsMessages;

		// Update the contents in the ListView
		this.notifyDataSetChanged();
	}
	
	/**
	 * Class for storing objects from child views into the parent view. The parent
	 * view in this situation is the linear layout within which the preview images
	 * are loaded into place.
	 */
	public static class SnapsViewHolder {			
		private LinearLayout mLinearLayoutInnerContainer;
		private LinearLayout mLinearLayoutSnapsPreviewOne;
		private LinearLayout mLinearLayoutSnapsPreviewTwo;
		
		Activity mActivity;
		private Resources mResources;
		private boolean mIsTablet;
		private DisplayMetrics mDisplayMetrics;
		
		/**
		 * Constructor to hold the parent and child objects of the current layout view
		 * 
		 * @param parentView
		 */
		public SnapsViewHolder(LinearLayout parentView, Activity activity, Resources resources, boolean isTablet, DisplayMetrics displayMetrics) {
			mActivity = activity;
			mResources = resources;
			mIsTablet = isTablet;
			mDisplayMetrics = displayMetrics;
			
			buildSnapsRowLayout(parentView);
		}	
		
		public LinearLayout getLinearLayoutSnapsPreviewOne() {
			return mLinearLayoutSnapsPreviewOne;
		}	
		public void setLinearLayoutSnapsPreviewOne(LinearLayout linearLayoutSnapsPreviewOne) {
			this.mLinearLayoutSnapsPreviewOne = linearLayoutSnapsPreviewOne;
		}
		public LinearLayout getLinearLayoutSnapsPreviewTwo() {
			return mLinearLayoutSnapsPreviewTwo;
		}	
		public void setLinearLayoutSnapsPreviewTwo(LinearLayout linearLayoutSnapsPreviewTwo) {
			this.mLinearLayoutSnapsPreviewTwo = linearLayoutSnapsPreviewTwo;
		}	
		
		/**
		 * Takes a linearLayoutSnapsPreview object that contains a child of ImageView, and requests the SnapsListImageLoader.
		 * passing it the string URL of the location of the image, the ImageView object, and the desired image height. The 
		 * ImageView will then be updated with a bitmap of the downsized image. 
		 * 
		 * @param snapsListImageLoader
		 * @param linearLayoutSnapsPreview
		 * @param imageUrl
		 */
		public void loadImageViewSnapsPreview(SnapsListImageLoader snapsListImageLoader, LinearLayout linearLayoutSnapsPreview, String imageUrl) {
			ImageView imageView = (ImageView)linearLayoutSnapsPreview.getChildAt(0);
			// The frame may not be laid out yet, so measuring is the only way to get a height;
			// without it getMeasuredHeight can be 0.
			linearLayoutSnapsPreview.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED); // This must be called to do measurements
			int desiredImageSize = linearLayoutSnapsPreview.getMeasuredHeight();
			
			// Set the ImageView tag to the image URL so we can compare later
			// once the image is retrieved
			imageView.setTag(imageUrl);
			// The target size is the whole frame height, border and shadow included, not just the
			// image area.
			snapsListImageLoader.displayImage(imageUrl, imageView, desiredImageSize);
		}

		
		
		/**
		 * MAIN LAYOUT METHODS
		 */
		
		/**
		 * Sets up the layout properties and builds the layout for the snaps rows that 
		 * will be built into the ListView in the View.
		 *  
		 * @param parentViewForContents
		 */						
		private void buildSnapsRowLayout(LinearLayout parentViewForContents) {		
			// One horizontal container holding two frames side by side; only the first frame omits
			// the right margin flag.
			mLinearLayoutInnerContainer = getInnerLayoutContainer();
			
			mLinearLayoutSnapsPreviewOne = buildSnapsImageAndFrame(true);
			mLinearLayoutSnapsPreviewTwo = buildSnapsImageAndFrame(false);
			
			mLinearLayoutInnerContainer.addView(mLinearLayoutSnapsPreviewOne);
			mLinearLayoutInnerContainer.addView(mLinearLayoutSnapsPreviewTwo);
			
			parentViewForContents.addView(mLinearLayoutInnerContainer);
		}

		/**
		 * Builds and sets the layout properties of the linear layout container that will
		 * hold the two snaps images in a side-by-side view within the ListView in the view.
		 */
		private LinearLayout getInnerLayoutContainer() {
			LinearLayout linearLayoutInnerContainer = new LinearLayout(mActivity);	
			LinearLayout.LayoutParams layoutParamsWrapperContainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			linearLayoutInnerContainer.setOrientation(LinearLayout.HORIZONTAL);
			linearLayoutInnerContainer.setLayoutParams(layoutParamsWrapperContainer);

            return linearLayoutInnerContainer;
		}
		
		/* Builds the bordered image frame for a snap, sized to half of the screen.
		 * 
		 * @param isEvenNumber whether the frame gets a right margin
		 * 
		 * The height/width offsets are used to calculate the actual value needed for 
		 * the image (and the preview) based off the half screen height/width, the
		 * frame margin, the border width and the shadow space. The height offset
		 * accounts for the empty space when building out the height of the image
		 * view object.
		 * 
		 */
		private LinearLayout buildSnapsImageAndFrame(boolean isEvenNumber) {
			float tabletMultiplier = CommonActions.getTabletMultiplier();
			final int shadowPatchSpace = CommonActions.getPixelsSizeForDip(mActivity, 5);
			
			int frameMargin = CommonActions.getPixelsSizeForDip(mActivity, mResources.getInteger(R.integer.int_image_frame_margin));
			// The tablet multiplier scales margin and border spacer but not the shadow space or
			// the fixed dip offsets.
			if(mIsTablet) {
				frameMargin = Math.round(frameMargin * tabletMultiplier);
			}
			
			int frameWidthSpacer = CommonActions.getPixelsSizeForDip(mActivity, mResources.getInteger(R.integer.int_image_frame_width_spacer));
			if(mIsTablet) {
				frameWidthSpacer = Math.round(frameWidthSpacer * tabletMultiplier);
			}		
			
			int heightOffsetDIP = 35;
			if(mIsTablet) {
				heightOffsetDIP = 40;
			}			
			
			// Width takes half the screen minus two borders, half a margin (integer division, so
			// odd margins round down), shadow and 15 dip. For example with 720 px width, spacer 6,
			// margin 10, shadow 10 and 15 dip as 30 px: 360 - 12 - 5 - 10 - 30 = 303.
			final int imageWidth = mDisplayMetrics.widthPixels/2 - (frameWidthSpacer * 2) - (Math.round(frameMargin/2)) - shadowPatchSpace - CommonActions.getPixelsSizeForDip(mActivity, 15);
			// Height subtracts the full margin and the height offset. For example with 1280 px
			// height, spacer 6, margin 10, shadow 10 and 35 dip as 70 px: 640 - 12 - 10 - 10 - 70
			// = 538.
			final int imageHeight = mDisplayMetrics.heightPixels/2 - (frameWidthSpacer * 2) - frameMargin- shadowPatchSpace - CommonActions.getPixelsSizeForDip(mActivity, heightOffsetDIP);

			final ImageView imageView = ImageHelper.getBorderedImageViewOptimized(mActivity, imageWidth, imageHeight, frameWidthSpacer);
			// Frame size is the image plus a border on both sides plus shadow on one side, so it
			// stays in step with the image size above.
			final LinearLayout linearLayout = ImageHelper.getBorderedImageFrameOptimized(
					mActivity, 
					mResources.getDrawable(R.drawable.shadow_right_bottom),
					((frameWidthSpacer * 2) + imageWidth + shadowPatchSpace),
					((frameWidthSpacer * 2) + imageHeight + shadowPatchSpace),
					frameMargin,
					isEvenNumber);
			
			linearLayout.addView(imageView);
			
			// The tag is read at click time, so the listener follows whatever message getView last
			// bound to this recycled frame.
			linearLayout.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {	
	            	SnapsMessage snapsMessage = (SnapsMessage)view.getTag();
	            	Log.i(LOG_TAG, "buildSnapsImageAndFrame > imageFrame.setOnClickListener");
	            	
	            	Intent intent = new Intent(mActivity, SnapsGallery.class);
	            	// The cast requires SnapsMessage to be Parcelable, or the click throws
	            	// ClassCastException.
	            	intent.putExtra("snapsMessage", (Parcelable) snapsMessage);
	            	mActivity.startActivityForResult(intent, 0);
	            }    
	        });			
			
            return linearLayout;
		}
	}

}
