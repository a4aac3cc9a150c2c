/*
 * Shows popular brand names as rows of text buttons whose font size grows with each brand's count,
 * then drills from a tapped brand into its street snap thumbnails and article rows, and from there
 * into a post rendered as HTML or a snaps gallery activity. Taps flip a ViewFlipper with
 * animations whose end callbacks, gated by mHistoryBack and mProcessing, schedule a DownloadBrands
 * task 200 ms later. The task fetches and parses a feed in the background under a progress dialog,
 * stores the result in a field, and calls the matching display method on the UI thread. The post
 * screen lives in the parent activity's content flipper, which this class shares with WebHelper.
 */
package com.lorbetro.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.imageloader.ImageLoader;
import com.lorbetro.R;
import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.feeds.RestClient;
import com.lorbetro.feeds.brands.BrandDetailsMessage;
import com.lorbetro.feeds.brands.BrandDetailsParser;
import com.lorbetro.feeds.brands.BrandDetailsPostMessage;
import com.lorbetro.feeds.brands.CategoryOtherMessage;
import com.lorbetro.feeds.brands.CategoryStreetSnapsMessage;
import com.lorbetro.feeds.brands.PopularBrandParser;
import com.lorbetro.feeds.brands.PopularBrandsMessage;
import com.lorbetro.feeds.general.PostDetailsMessage;
import com.lorbetro.feeds.general.PostDetailsParser;
import com.lorbetro.feeds.snaps.SnapsMessage;
import com.lorbetro.feeds.snaps.SnapsMessageListParser;
import com.lorbetro.feeds.snaps.SnapsMessagesList;
import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.ImageHelper;
import com.lorbetro.utils.WebHelper;

import java.util.ArrayList;

/**
 * Listens to its own flip animations: every animation set on either flipper here reports to
 * onAnimationEnd, which decides from the flippers' displayed children whether a download should
 * start.
 */
public class Brands extends BetterActivity implements Animation.AnimationListener {
	/**
	 * Compared with the display width in pixels; a wider screen makes DownloadBrands put the other
	 * model value into post and gallery URLs.
	 */
	private static final int SCREEN_WIDTH_HIGH_QUALITY = 600;
	/**
	 * Holds a BrandViews value for the screen last navigated to; it is passed as the request code
	 * when the full screen image activity is started.
	 */
	private int mCurrentView;
	private boolean mIsTablet;
	/**
	 * Factor applied to text sizes, paddings, thumbnail sizes and margins when mIsTablet is true;
	 * the phone values are used unscaled otherwise.
	 */
	private float mTabletMultiplier;
	private Resources mResources;
	private ViewFlipper mViewFlipperPopularBrands;
	private LinearLayout mLinearLayoutPopularBrands;
	private LinearLayout mLinearLayoutBrandDetailsInner;
	private TextView mTextViewBrandDetailsTitleText;
	private BrandDetailsMessage mBrandDetailsMessage;
	/**
	 * Written by a brand button's click handler from the button id, and read by the delayed
	 * runnable in onAnimationEnd to build the brand details URL.
	 */
	private String mCurrentBrandId;
	/**
	 * Belongs to the parent activity's layout, not this one; child 0 holds the brand screens and
	 * child 1 the post details, and those indexes are compared with BrandViews constants by value.
	 */
	private ViewFlipper mViewFlipperContent;
	private WebHelper mWebHelper;
	private PostDetailsMessage mPostDetailsMessage;
	private String mCurrentPostId;
	private SnapsMessagesList mSnapsMessagesList;
	/**
	 * Set to true when onAnimationEnd schedules a download and back to false at the end of every
	 * DownloadBrands run, so the second animation callback of the same flip does not start a
	 * second download.
	 */
	private Boolean mProcessing = false;
	/**
	 * Created by DownloadBrands.onPreExecute and dismissed in onPostExecute.
	 */
	private CustomProgressDialog mDialog;
	/**
	 * True while a flip goes backwards; onAnimationEnd then does nothing, so going back never
	 * refetches data.
	 */
	private Boolean mHistoryBack = false;
	
	/**
	 * The same constants serve as ViewFlipper child indexes and as DownloadBrands action types;
	 * GALLERY_PREVIEW is only an action type and activity request code, never a child index.
	 */
	private static class BrandViews {
	    public static final int POPULAR_BRANDS = 0;
	    public static final int BRAND_DETAILS = 1;
	    public static final int POST_DETAILS = 2;
	    public static final int GALLERY_PREVIEW = 3;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);	
			mIsTablet = CommonActions.getIsTablet();
			// The tablet layout must hold the same view ids, since every findViewById below is
			// shared by both layouts.
			setContentView(mIsTablet ? R.layout.brands_tablet : R.layout.brands);
			mTabletMultiplier = CommonActions.getTabletMultiplier();
			mResources = this.getResources();
			
			mCurrentView = BrandViews.POPULAR_BRANDS;
			mViewFlipperPopularBrands =  (ViewFlipper)findViewById(R.id.viewFlipperPopularBrands);
			mLinearLayoutPopularBrands =  (LinearLayout)findViewById(R.id.linearLayoutPopularBrands);
			mLinearLayoutBrandDetailsInner =  (LinearLayout)findViewById(R.id.linearLayoutBrandDetailsInner);
			mTextViewBrandDetailsTitleText =  (TextView)findViewById(R.id.textViewBrandDetailsTitleText);
			// getParent() must be non-null here, so this activity only works when hosted inside
			// another activity that owns viewFlipperContent.
			mViewFlipperContent =  (ViewFlipper)this.getParent().findViewById(R.id.viewFlipperContent);
			mWebHelper = new WebHelper(this, mViewFlipperContent, mResources, mDialog);
			mWebHelper.createWebViewPostDetails();
			// When the connectivity check returns false nothing is loaded; the list is filled
			// later only through retryDownload.
			if(CommonActions.checkPhoneConnectivity(this, mResources, this))
			{
				loadPopularBrands();
			}
	}
	
    @Override
    public void onResume() {
		super.onResume();	
		mWebHelper.setupWebView();
    }
 
    @Override
    public void onDestroy() {
		super.onDestroy();
		// Passes the inherited content view to the base class helper and then drops the reference
		// to it.
		nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
    }

    /**
     * Returning false keeps the options menu from being shown on this screen.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;	
	}
		
	/**
	 * A post shown in the content flipper is left first, through its own back button. Else the
	 * brand flipper is checked: on the list the activity finishes; on brand details it flips back
	 * with reversed animations. mHistoryBack keeps onAnimationEnd from starting a download for this
	 * flip.
	 */
	@Override 
	public void onBackPressed() {
		// Child index 1 of the content flipper is the post details screen, so the post's own back
		// button handler does the reverse flip.
		if (mViewFlipperContent.getDisplayedChild() == BrandViews.BRAND_DETAILS) {
			mViewFlipperContent.findViewById(R.id.buttonPostDetailsTitleBarBack).performClick();
			return;
		}
		switch(mViewFlipperPopularBrands.getDisplayedChild())
    	{		
			case BrandViews.POPULAR_BRANDS:
				finish();
			break;
			case BrandViews.BRAND_DETAILS:
			{
				enableOrDisableBrandNameButtons(true);
    			Animation inAnim = CommonActions.inFromLeftAnimation();
    			mViewFlipperPopularBrands.setInAnimation(inAnim);
    			inAnim.setAnimationListener(this);
    			Animation outAnim = CommonActions.outToRightAnimation();	
    			outAnim.setAnimationListener(this);
    			mViewFlipperPopularBrands.setOutAnimation(outAnim);
    			mHistoryBack = true;
    			// Moving back from brand details gives 1 - 1 = 0, which is POPULAR_BRANDS.
    			mCurrentView = mViewFlipperPopularBrands.getDisplayedChild() - 1;
    			mViewFlipperPopularBrands.showPrevious();
			}
			break;
		}
	}
	
	/*
     * Handles a retryDownload event from the view.
     */ 
	public void retryDownload() {
		loadPopularBrands();
    }

	/**
	 * The catch only covers building and starting the task; failures while downloading or
	 * displaying are handled in DownloadBrands' own callbacks.
	 */
	private void loadPopularBrands()
	{
		try
		{
			new DownloadBrands (this,BrandViews.POPULAR_BRANDS, null).execute();
		}
		catch (Throwable t)
		{
	        Log.e("loadPopularBrands - Error: ",t.getMessage(), t);
	    }
	}
	
	/**
	 * Builds horizontal rows of brand buttons and appends them to mLinearLayoutPopularBrands. Each
	 * button is measured unattached, and before moving on the next button is built and measured
	 * too, so a row is closed as soon as the next button would not fit. Example with a 480 px
	 * screen, a 30 px spacer and buttons 200, 180 and 150 px wide: 200 fits (sum 200), the
	 * lookahead gives 200+180+30 = 410 < 480; 180 fits (sum 380), the lookahead gives 380+150+30 =
	 * 560 >= 480, so the row closes; 150 starts a new row, which is added as the last item.
	 */
	void displayPopularBrands(ArrayList<PopularBrandsMessage> popularBrandsArrayList)
	{		
		int iSumBrandButtonWidth = 0;
		int iDisplayWidth = mResources.getDisplayMetrics().widthPixels;
		int iSpacer = 20;
				
		LinearLayout linearLayoutInnerContainer = new LinearLayout(this);
		LinearLayout.LayoutParams linearLayoutInnerContainerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		
		linearLayoutInnerContainer.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutInnerContainer.setLayoutParams(linearLayoutInnerContainerLp);

		for (int i = 0; i < popularBrandsArrayList.size(); i++) 
		{
			// The brand id must be numeric; a NumberFormatException here escapes to onPostExecute,
			// which turns it into the connection error handling.
			int iBrandButtonId = Integer.parseInt(popularBrandsArrayList.get(i).getId());
			
			Button btnBrandName = new Button(Brands.this);
			float fSizeCount = Float.parseFloat(popularBrandsArrayList.get(i).getCount());		
			// The count goes through getBrandsCurrentSizeCount and then getBrandsButtonFinalSize;
			// a phone count of 100 gives a size of 13 before the pixel conversion.
			int iBrandButtonSize = getBrandsButtonFinalSize(getBrandsCurrentSizeCount(fSizeCount));

			if(mIsTablet)
			{
				// The tablet scaling is applied after the density step, so on a tablet both
				// factors multiply the size.
				iBrandButtonSize = Math.round(iBrandButtonSize * mTabletMultiplier);
			}
			 
			int iBrandBtnPaddingHorizontal = mIsTablet ? Math.round(6f * mTabletMultiplier) : 6;
			int iBrandBtnPaddingVertical = mIsTablet ? Math.round(8f * mTabletMultiplier) : 8;
			
			btnBrandName.setTextSize(iBrandButtonSize);
			btnBrandName.setTextAppearance(Brands.this, R.style.popular_brands_buttons);   
			btnBrandName.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			btnBrandName.setPadding(CommonActions.getPixelsSizeForDip(Brands.this, iBrandBtnPaddingHorizontal), CommonActions.getPixelsSizeForDip(Brands.this, iBrandBtnPaddingVertical), CommonActions.getPixelsSizeForDip(Brands.this, iBrandBtnPaddingHorizontal), CommonActions.getPixelsSizeForDip(Brands.this, iBrandBtnPaddingVertical)); 
			btnBrandName.setLines(1);
			btnBrandName.setIncludeFontPadding(false);		
			btnBrandName.setText(Html.fromHtml(popularBrandsArrayList.get(i).getName())); 
			// The view id carries the brand id so the shared click handler can recover it with
			// view.getId().
			btnBrandName.setId(iBrandButtonId);
			btnBrandName.setOnClickListener(new View.OnClickListener() 
            {
                // Resets the details screen before the flip so the previous brand's content is not
                // visible while the new one slides in; the download itself starts from
                // onAnimationEnd.
                public void onClick(View view) 
                {            			
                	// Disable all brand name buttons of all brand lists in main list.
        			enableOrDisableBrandNameButtons(false);       			
        			//Reset the current screen display details.
        			resetDisplayBrandDetails();
        			
        			Animation inAnim = CommonActions.inFromRightAnimation();
        			mViewFlipperPopularBrands.setInAnimation(inAnim);
        			inAnim.setAnimationListener(Brands.this);
        			Animation outAnim = CommonActions.outToLeftAnimation();	
        			outAnim.setAnimationListener(Brands.this);
        			mViewFlipperPopularBrands.setOutAnimation(outAnim);	
        			// Must be set before showNext, because the delayed runnable in onAnimationEnd
        			// reads it and skips the download when it is null.
        			mCurrentBrandId = String.valueOf(view.getId());			
        			// A forward flip must clear mHistoryBack, else onAnimationEnd ignores the flip
        			// and no details are loaded.
        			mHistoryBack = false;
        			mViewFlipperPopularBrands.showNext();
        			mCurrentView = BrandViews.BRAND_DETAILS;
                }
            });
			
			// UNSPECIFIED gives the button's natural width before the button is attached to any
			// layout.
			btnBrandName.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);       //must call measure!
			int iBrandButtonWidth = btnBrandName.getMeasuredWidth(); //get width
			
			// Stays 0 for the last brand, so the lookahead then only checks the current sum plus
			// the spacer against the screen width.
			int iSumBrandButtonNextWidth = 0;
			//Get next brand name button width.
			if(i + 1 < popularBrandsArrayList.size())
			{
				// This button is only measured to size the next brand; it is never added to a
				// layout, and the real button for that brand is built on the next pass.
				Button btnBrandNameNext = new Button(Brands.this);
				float fSizeCountNext = Float.parseFloat(popularBrandsArrayList.get(i + 1).getCount());	
				int iBrandButtonSizeNext = getBrandsButtonFinalSize(getBrandsCurrentSizeCount(fSizeCountNext));
				if(mIsTablet)
				{
					iBrandButtonSizeNext = Math.round(iBrandButtonSizeNext * mTabletMultiplier);
				}
				btnBrandNameNext.setTextSize(iBrandButtonSizeNext);
				btnBrandNameNext.setTextAppearance(Brands.this, R.style.popular_brands_buttons);
				btnBrandNameNext.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				btnBrandNameNext.setPadding(CommonActions.getPixelsSizeForDip(Brands.this, iBrandBtnPaddingHorizontal), CommonActions.getPixelsSizeForDip(Brands.this, iBrandBtnPaddingVertical), CommonActions.getPixelsSizeForDip(Brands.this, iBrandBtnPaddingHorizontal), CommonActions.getPixelsSizeForDip(Brands.this, iBrandBtnPaddingVertical)); 
				btnBrandNameNext.setLines(1);
				btnBrandNameNext.setIncludeFontPadding(false);
				btnBrandNameNext.setText(Html.fromHtml(popularBrandsArrayList.get(i + 1).getName())); 
				btnBrandNameNext.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);       //must call measure!
				iSumBrandButtonNextWidth = btnBrandNameNext.getMeasuredWidth(); //get width
			}
		
			// Add brand name button to linear layout container if not exceeding the width of screen.
			if(iBrandButtonWidth + iSumBrandButtonWidth + CommonActions.getPixelsSizeForDip(Brands.this, iSpacer) <= iDisplayWidth)
			{
				linearLayoutInnerContainer.addView(btnBrandName, linearLayoutInnerContainer.getChildCount());
				iSumBrandButtonWidth += iBrandButtonWidth;
				// Check to see if next button exceeds the width, if so then add current items and reset sum buttons width.
				if(iSumBrandButtonWidth + iSumBrandButtonNextWidth + CommonActions.getPixelsSizeForDip(Brands.this, iSpacer) >= iDisplayWidth)
				{
					// Closing the row here means the next button starts with a sum of 0, so it
					// normally lands in the first branch again.
					mLinearLayoutPopularBrands.addView(linearLayoutInnerContainer, mLinearLayoutPopularBrands.getChildCount());
					linearLayoutInnerContainer = new LinearLayout(this);
					linearLayoutInnerContainer.setOrientation(LinearLayout.HORIZONTAL);
					linearLayoutInnerContainer.setLayoutParams(linearLayoutInnerContainerLp);	
					//Reset sum buttons width.
					iSumBrandButtonWidth = 0;
				}
				//If last button then make sure we add the current item
				if(i == popularBrandsArrayList.size() - 1)
				{
					mLinearLayoutPopularBrands.addView(linearLayoutInnerContainer, mLinearLayoutPopularBrands.getChildCount());
				}
			}
			else
			{
				// Because the lookahead already closes any row the next button would not fit, this
				// branch is reached for a button whose width plus the spacer exceeds the room left
				// even at the start of a row; the current row is closed and the button gets a row
				// of its own.
				mLinearLayoutPopularBrands.addView(linearLayoutInnerContainer, mLinearLayoutPopularBrands.getChildCount());
				linearLayoutInnerContainer = new LinearLayout(this);			
				linearLayoutInnerContainer.setOrientation(LinearLayout.HORIZONTAL);
				linearLayoutInnerContainer.setLayoutParams(linearLayoutInnerContainerLp);	
				// reset width to current button value, as it exceeds.
				iSumBrandButtonWidth = iBrandButtonWidth;
				linearLayoutInnerContainer.addView(btnBrandName, linearLayoutInnerContainer.getChildCount());
				//If last button then make sure we add the current item
				if(i == popularBrandsArrayList.size() - 1)
				{
					mLinearLayoutPopularBrands.addView(linearLayoutInnerContainer, mLinearLayoutPopularBrands.getChildCount());
				}
			}
		}
	}
	
	/**
	 * Rounds the size, takes the pixel value from getPixelsSizeForDip, and on a screen density of
	 * exactly 1 multiplies it by 1.5, so a size of 13 that maps to 13 px becomes round(19.5) = 20.
	 */
	private int getBrandsButtonFinalSize(float fBrandButtonSize)
	{
		int iBrandButtonSize = CommonActions.getPixelsSizeForDip(Brands.this, Math.round(fBrandButtonSize));
		if(mResources.getDisplayMetrics().density == 1)
			return Math.round((iBrandButtonSize) * 1.5f);
		else
			return iBrandButtonSize;
	}
	
	/**
	 * Counts above 250 are first cut to 75 percent, then the value is divided by 4 and doubled on
	 * a phone or tripled on a tablet, run through getPopularBrandsTextSizing and taken at 95
	 * percent. Phone examples: 100 gives 50, then 13.25, then round(12.59) = 13; 400 gives 300,
	 * then 150, then 24.75, then round(23.51) = 24; 0 gives 7.5, then 7.
	 */
	private float getBrandsCurrentSizeCount(float fSizeCount)
	{
		return Math.round((getPopularBrandsTextSizing(((fSizeCount > 250 ? (fSizeCount / 100f) * 75 : fSizeCount) / 4f) * (mIsTablet ? 3 : 2)) / 100f) * 95); 
	}
	
	/**
	 * Equal to 7.5 + 0.115 * f: it gives 7.5 at 0 and 19 at 100, and keeps rising linearly above
	 * 100 instead of capping.
	 */
	private Float getPopularBrandsTextSizing(Float fSizeCount)
	{
		return (((fSizeCount / 100f) * 19f) + ((100f - fSizeCount) * 0.075f));
	}

	/**
	 * Relies on every child of mLinearLayoutPopularBrands being a LinearLayout row holding only
	 * Buttons, which is all that displayPopularBrands adds; any other view there would fail the
	 * casts.
	 */
	private void enableOrDisableBrandNameButtons(Boolean blnEnable)
	{
		for(int j=0; j < mLinearLayoutPopularBrands.getChildCount(); j++)
		{
			LinearLayout layout = (LinearLayout)mLinearLayoutPopularBrands.getChildAt(j);
			for (int k=0; k < layout.getChildCount(); k++)
			{
				Button btn = (Button)layout.getChildAt(k);
				btn.setEnabled(blnEnable);
			}
		}
	}
	
	/**
	 * Sets the title, wires the back button and then builds two optional sections into
	 * mLinearLayoutBrandDetailsInner: wrapped rows of street snap thumbnails, and one row per
	 * article with thumbnail, title and excerpt. The sections are read from the
	 * mBrandDetailsMessage field, which DownloadBrands sets to the same object it passes in here.
	 */
	private void displayBrandDetails(BrandDetailsMessage brandDetailsMessage)
	{		
		mTextViewBrandDetailsTitleText.setText(Html.fromHtml(brandDetailsMessage.getBrandName()));
		
		Button buttonBrandDetailsTitleBarBack = (Button)findViewById(R.id.buttonBrandDetailsTitleBarBack);
		// The handler is replaced on every display, so only the latest listener is attached to the
		// back button.
		buttonBrandDetailsTitleBarBack.setBackgroundDrawable(mResources.getDrawable(R.drawable.back_button));
		buttonBrandDetailsTitleBarBack.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
            	// Brand buttons were disabled when the brand was tapped and must be re-enabled
            	// here, since the list is reused rather than rebuilt.
            	enableOrDisableBrandNameButtons(true);
    			Animation inAnim = CommonActions.inFromLeftAnimation();
    			mViewFlipperPopularBrands.setInAnimation(inAnim);
    			inAnim.setAnimationListener(Brands.this);
    			Animation outAnim = CommonActions.outToRightAnimation();	
    			outAnim.setAnimationListener(Brands.this);
    			mViewFlipperPopularBrands.setOutAnimation(outAnim);
    			mHistoryBack = true;
    			mViewFlipperPopularBrands.showPrevious();
    			mCurrentView = BrandViews.POPULAR_BRANDS;
            }
        });
		
		int iBrandPaddingSide = mIsTablet ? Math.round(5f * mTabletMultiplier) : 5;
		int iBrandPaddingSection = mIsTablet ? Math.round(10f * mTabletMultiplier) : 10;
		int iBrandTitlePaddingBottom = mIsTablet ? Math.round(2f * mTabletMultiplier) : 2;
		int iBrandSubTitleStyle = mIsTablet ? R.style.text_brown_small_1_tablet : R.style.text_brown_small_1;
		int iBrandPostTitleStyle = mIsTablet ? R.style.text_black_small_2_bold_tablet : R.style.text_black_small_2_bold;
		int iBrandExcerptStyle = mIsTablet ? R.style.text_black_small_2_tablet : R.style.text_black_small_2;	
		
		// Each thumbnail frame is twice the frame spacer plus the thumbnail size plus 5 dip of
		// shadow on each axis, so with a 2 px spacer, 80 px width and 8 px shadow the frame is 92
		// px wide.
		int iShadowPatchSpace = CommonActions.getPixelsSizeForDip(this, 5);
		int iFrameWidthSpacer = CommonActions.getPixelsSizeForDip(this, mResources.getInteger(R.integer.int_news_image_frame_width_spacer));
		iFrameWidthSpacer = mIsTablet ? Math.round(iFrameWidthSpacer * mTabletMultiplier) : iFrameWidthSpacer; 
		int iThumbWidth = mIsTablet ? Math.round(mResources.getInteger(R.integer.int_brand_thumb_width) * mTabletMultiplier) : 
			mResources.getInteger(R.integer.int_brand_thumb_width);
		int iThumbHeight = mIsTablet ? Math.round(mResources.getInteger(R.integer.int_brand_thumb_height) * mTabletMultiplier) : 
			mResources.getInteger(R.integer.int_brand_thumb_height);
		int iThumbMargin = CommonActions.getPixelsSizeForDip(this, mResources.getInteger(R.integer.int_image_frame_margin));
		int iThumbMarginSpacer = mIsTablet ? Math.round(iThumbMargin * mTabletMultiplier) : iThumbMargin;
		
		if(mBrandDetailsMessage != null)
		{
			CategoryStreetSnapsMessage categoryStreetSnapsMessage = mBrandDetailsMessage.getCategoryStreetSnapsMessage();
			// A section and its heading are only added when its category exists and holds at least
			// one post.
			if(categoryStreetSnapsMessage != null && categoryStreetSnapsMessage.getBrandDetailsPostMessages().size() > 0)
			{
				TextView textViewSubTitle = new TextView(this);
    			textViewSubTitle.setTextAppearance(this, iBrandSubTitleStyle);
    			textViewSubTitle.setPadding(0, 0, 0, CommonActions.getPixelsSizeForDip(this, iBrandPaddingSection));
    			textViewSubTitle.setText(Html.fromHtml("<b>" + brandDetailsMessage.getBrandName() + ":</b> " + mResources.getString(R.string.street_snaps_title)));
    			mLinearLayoutBrandDetailsInner.addView(textViewSubTitle);
    			
				ArrayList<BrandDetailsPostMessage> brandDetailsPostMessages = categoryStreetSnapsMessage.getBrandDetailsPostMessages();
			
    			// Same greedy wrapping as the brand rows, without a lookahead: a frame that does
    			// not fit closes the current row and opens the next one.
    			int iSumBrandImageWidth = 0;
    			int iDisplayWidth = mResources.getDisplayMetrics().widthPixels;
    			int iSpacer = 20;
	    		LinearLayout linearLayoutInnerContainer = new LinearLayout(this);
	    		LinearLayout.LayoutParams linearLayoutInnerContainerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    		linearLayoutInnerContainerLp.leftMargin = CommonActions.getPixelsSizeForDip(this, iBrandPaddingSide);
	    		
	    		linearLayoutInnerContainer.setOrientation(LinearLayout.HORIZONTAL);
	    		linearLayoutInnerContainer.setLayoutParams(linearLayoutInnerContainerLp);
				
				for (int i = 0; i < brandDetailsPostMessages.size(); i++) 
				{
					BrandDetailsPostMessage brandDetailsPostMessage = brandDetailsPostMessages.get(i);
					ImageView imageMessage = ImageHelper.getBorderedImageViewOptimized(this, iThumbWidth, iThumbHeight, iFrameWidthSpacer);
					LinearLayout linearLayoutImageFrame = ImageHelper.getBorderedImageFrameOptimized(this, mResources.getDrawable(R.drawable.shadow_right_bottom) , iFrameWidthSpacer * 2 + iThumbWidth + iShadowPatchSpace, iFrameWidthSpacer * 2 + iThumbHeight + iShadowPatchSpace, iThumbMarginSpacer, true);
					// The view id is the decimal prefix resource followed by the post id digits,
					// parsed as an int; with a prefix of 7 and post id 123 the id is 7123. A
					// combined number beyond the int range makes parseInt throw, which
					// onPostExecute reports as a failed load.
					linearLayoutImageFrame.setId(Integer.parseInt(new StringBuilder(String.valueOf(mResources.getInteger(R.integer.int_brands_category_street_snaps_id_prefix))).append(brandDetailsPostMessage.getId()).toString()));
					linearLayoutImageFrame.addView(imageMessage);
					
					linearLayoutImageFrame.setOnClickListener(new View.OnClickListener() 
	                {
	                    public void onClick(View view) 
	                    {
	                    	String currentImageId = String.valueOf(view.getId());
	                    	// Removes as many leading characters as the prefix has digits, so 7123
	                    	// with prefix 7 yields "123" for the gallery request.
	                    	currentImageId = currentImageId.substring(String.valueOf(mResources.getInteger(R.integer.int_brands_category_street_snaps_id_prefix)).length(), currentImageId.length());
	                    	loadSnapsGalleryPreview(currentImageId);
	                    }
	                });
					
					linearLayoutImageFrame.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);    //must call measure!
					int iBrandImageWidth = linearLayoutImageFrame.getMeasuredWidth(); //get width					
					// Add image frame to linear layout container if not exceeding the width of screen.
					if(iBrandImageWidth + iSumBrandImageWidth + CommonActions.getPixelsSizeForDip(Brands.this, iSpacer) <= iDisplayWidth)
					{
						linearLayoutInnerContainer.addView(linearLayoutImageFrame);						
						iSumBrandImageWidth += iBrandImageWidth;
						//If last control then make sure we add any remaining items to container.
						if(i == brandDetailsPostMessages.size() - 1)
						{
							// The last frame's row is added here because no later overflow would
							// close it.
							mLinearLayoutBrandDetailsInner.addView(linearLayoutInnerContainer, mLinearLayoutBrandDetailsInner.getChildCount());
						}
					}
					else
					{
						// This frame did not fit, so the filled row is closed and the frame
						// becomes the first item of a new one, with the width sum restarting at
						// its width.
						mLinearLayoutBrandDetailsInner.addView(linearLayoutInnerContainer, mLinearLayoutBrandDetailsInner.getChildCount());
						linearLayoutInnerContainer = new LinearLayout(this);
						linearLayoutInnerContainer.setOrientation(LinearLayout.HORIZONTAL);
			    		linearLayoutInnerContainer.setLayoutParams(linearLayoutInnerContainerLp);
						// reset width to current image frame value, as it exceeds.
			    		iSumBrandImageWidth = iBrandImageWidth;
						linearLayoutInnerContainer.addView(linearLayoutImageFrame);
						//If last control then make sure we add any remaining items to container.
						if(i == brandDetailsPostMessages.size() - 1)
						{
							mLinearLayoutBrandDetailsInner.addView(linearLayoutInnerContainer, mLinearLayoutBrandDetailsInner.getChildCount());
						}
					}
								
					// Each thumbnail gets its own ImageLoader bound to the image URL from the
					// post.
					ImageLoader loader = new ImageLoader();
					loader.bind(imageMessage, brandDetailsPostMessage.getImage(), null);
				}
			}
		
			// Article rows stack vertically, one per post, with no width wrapping.
			CategoryOtherMessage categoryOtherMessage = mBrandDetailsMessage.getCategoryOtherMessage();
			if(categoryOtherMessage != null && categoryOtherMessage.getBrandDetailsPostMessages().size() > 0)
			{
				TextView textViewSubTitle = new TextView(this);
    			textViewSubTitle.setTextAppearance(this, iBrandSubTitleStyle);
    			textViewSubTitle.setPadding(0, CommonActions.getPixelsSizeForDip(this, iBrandPaddingSection), 0, CommonActions.getPixelsSizeForDip(this, iBrandPaddingSection));
    			textViewSubTitle.setText(Html.fromHtml("<b>" + brandDetailsMessage.getBrandName() + ":</b> " +  mResources.getString(R.string.articles_title)));
    			mLinearLayoutBrandDetailsInner.addView(textViewSubTitle);
				
				ArrayList<BrandDetailsPostMessage> brandDetailsPostMessages = categoryOtherMessage.getBrandDetailsPostMessages();
				for (BrandDetailsPostMessage brandDetailsPostMessage: brandDetailsPostMessages) 
				{
					ImageView imageMessage = ImageHelper.getBorderedImageViewOptimized(this, iThumbWidth, iThumbHeight, iFrameWidthSpacer);
					LinearLayout linearLayoutImageFrame = ImageHelper.getBorderedImageFrameOptimized(this, mResources.getDrawable(R.drawable.shadow_right_bottom) , iFrameWidthSpacer * 2 + iThumbWidth + iShadowPatchSpace, iFrameWidthSpacer * 2 + iThumbHeight + iShadowPatchSpace, iThumbMarginSpacer, true);
					// A prefix different from the row and title prefixes keeps the frame, row and
					// title ids distinct, which the RIGHT_OF and BELOW rules below depend on.
					linearLayoutImageFrame.setId(Integer.parseInt(new StringBuilder(String.valueOf(mResources.getInteger(R.integer.int_brands_other_image_id_prefix))).append(brandDetailsPostMessage.getId()).toString()));
					linearLayoutImageFrame.addView(imageMessage);
					
					RelativeLayout relativeLayoutRow = new RelativeLayout(this);
					
					// The row id, not the frame id, carries the post id, so the click handler
					// strips this row prefix.
					relativeLayoutRow.setId(Integer.parseInt(new StringBuilder(String.valueOf(mResources.getInteger(R.integer.int_brands_other_item_row_relative_id_prefix))).append(brandDetailsPostMessage.getId()).toString()));
					relativeLayoutRow.setPadding(CommonActions.getPixelsSizeForDip(this, iBrandPaddingSide), 0, 0, CommonActions.getPixelsSizeForDip(this, iBrandPaddingSection));
					RelativeLayout.LayoutParams relativeLayoutRowLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					relativeLayoutRow.setLayoutParams(relativeLayoutRowLp);
					
					relativeLayoutRow.setOnClickListener(new View.OnClickListener() 
	                {
	                    public void onClick(View view) 
	                    {
                			// Clears the previous post from the web view before the flip starts,
                			// so it is not shown during the animation.
                			resetPostDetails();
                			Animation inAnim = CommonActions.inFromRightAnimation();
                			mViewFlipperContent.setInAnimation(inAnim);
                			inAnim.setAnimationListener(Brands.this);
                			Animation outAnim = CommonActions.outToLeftAnimation();	
                			outAnim.setAnimationListener(Brands.this);
                			mViewFlipperContent.setOutAnimation(outAnim);	
                			// With a row prefix of 9 and post id 55 the id 955 becomes "955" and
                			// then "55" after the prefix digit is removed.
                			mCurrentPostId = String.valueOf(view.getId());
                			mCurrentPostId = mCurrentPostId.substring(String.valueOf(mResources.getInteger(R.integer.int_brands_other_item_row_relative_id_prefix)).length(), mCurrentPostId.length());
                			// Leaving mHistoryBack false lets the third branch of onAnimationEnd
                			// start the post download once the flip finishes.
                			mHistoryBack = false;
                			mViewFlipperContent.showNext();
                			mCurrentView = BrandViews.POST_DETAILS;
	                    }
	                });
					
					relativeLayoutRow.addView(linearLayoutImageFrame);
					
					TextView textViewTitle = new TextView(this);
	    			textViewTitle.setPadding(CommonActions.getPixelsSizeForDip(this, iBrandPaddingSide), 0, CommonActions.getPixelsSizeForDip(this, iBrandPaddingSide), CommonActions.getPixelsSizeForDip(this, iBrandTitlePaddingBottom));		
	    			textViewTitle.setId(Integer.parseInt(new StringBuilder(String.valueOf(mResources.getInteger(R.integer.int_brands_other_title_id_prefix))).append(brandDetailsPostMessage.getId()).toString()));
	    			textViewTitle.setTextAppearance(this, iBrandPostTitleStyle);
	    			textViewTitle.setText(Html.fromHtml(brandDetailsPostMessage.getPostTitle()));
	    			RelativeLayout.LayoutParams relativeLayoutTitleLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    			relativeLayoutTitleLp.addRule(RelativeLayout.RIGHT_OF, linearLayoutImageFrame.getId());
	    			textViewTitle.setLayoutParams(relativeLayoutTitleLp);
	    			relativeLayoutRow.addView(textViewTitle);
	    			
	    			TextView textViewExcerpt = new TextView(this);  
	    			textViewExcerpt.setPadding(CommonActions.getPixelsSizeForDip(this, iBrandPaddingSide), 0, CommonActions.getPixelsSizeForDip(this, iBrandPaddingSide), 0);
	    			textViewExcerpt.setTextAppearance(this, iBrandExcerptStyle);     			
	    			textViewExcerpt.setText(Html.fromHtml(brandDetailsPostMessage.getPostExcerpt()));
	    			RelativeLayout.LayoutParams relativeLayoutExcerptLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    			relativeLayoutExcerptLp.addRule(RelativeLayout.RIGHT_OF, linearLayoutImageFrame.getId());
	    			// Places the excerpt under the title and beside the thumbnail, which needs the
	    			// title's id to be set before this rule is built.
	    			relativeLayoutExcerptLp.addRule(RelativeLayout.BELOW, textViewTitle.getId());
	    			textViewExcerpt.setLayoutParams(relativeLayoutExcerptLp);
	    			relativeLayoutRow.addView(textViewExcerpt);
	    			
					mLinearLayoutBrandDetailsInner.addView(relativeLayoutRow, mLinearLayoutBrandDetailsInner.getChildCount());
					ImageLoader loader = new ImageLoader();
					loader.bind(imageMessage, brandDetailsPostMessage.getImage(), null);
				}
			}		
		}	
	}
	
	/**
	 * Also used before each forward flip, so a brand's details never mix with the previous brand's
	 * views.
	 */
	private void resetDisplayBrandDetails()
	{
		mTextViewBrandDetailsTitleText.setText("");
		mLinearLayoutBrandDetailsInner.removeAllViews();
	}
	
	/**
	 * Wires the post screen's back and comments buttons, builds a full HTML page from the post's
	 * name, date and content and loads it into the WebHelper's web view, and rebuilds the comments
	 * box for this post. The comments box reads the mPostDetailsMessage field, which
	 * DownloadBrands sets to the same object passed in.
	 */
	private void displayPostDetails(PostDetailsMessage postDetailsMessage)
	{
		final LinearLayout linearLayoutCommentsOuterContainer = (LinearLayout)mViewFlipperContent.findViewById(R.id.linearLayoutCommentsOuterContainer);
		
		Button buttonPostDetailsTitleBarBack = (Button)mViewFlipperContent.findViewById(R.id.buttonPostDetailsTitleBarBack);
		buttonPostDetailsTitleBarBack.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
            	Animation inAnim = CommonActions.inFromLeftAnimation();
    			mViewFlipperContent.setInAnimation(inAnim);
    			inAnim.setAnimationListener(Brands.this);
    			Animation outAnim = CommonActions.outToRightAnimation();	
    			outAnim.setAnimationListener(Brands.this);
    			mViewFlipperContent.setOutAnimation(outAnim);
    			mHistoryBack = true;
    			// mHistoryBack is set before the flip so the animation end does not start another
    			// download.
    			mViewFlipperContent.showPrevious();
    			mCurrentView = BrandViews.POST_DETAILS;
            }
        });	
		
		TextView textViewPostDetailsTitleText = (TextView)mViewFlipperContent.findViewById(R.id.textViewPostDetailsTitleText);
		textViewPostDetailsTitleText.setText(mResources.getString(R.string.brand_articles_title));
		
		// The page head sets the viewport to the device width and disables user scaling, and the
		// post name and date go before the content body.
		String htmlFirst = "<html><head><title>Style Feed - Post Details</title>";
		htmlFirst += "<meta name=\"viewport\" content=\"width=device-width, target-densitydpi=medium-dpi, user-scalable=no\" />"; 
		htmlFirst += "<style type=\"text/css\"> a { color:#1C6DAA; } h3 { margin: 0 0 0 0; padding: 0 0 0 0;</style></head><body>";
		htmlFirst += "<h3>" + postDetailsMessage.getName().replace("\u00ef\u00bf\u00bd","-") + "</h3>";
		htmlFirst += "<em>" + postDetailsMessage.getDate() + "</em>";
		String htmlLast = "</body></html>";
		
		StringBuilder sb = new StringBuilder();
	  	sb.append(htmlFirst);
		sb.append(postDetailsMessage.getPostContent().replace("\u00ef\u00bf\u00bd","-"));
	  	sb.append(htmlLast);
	  	
	  	// The first image found in the post content is passed to the comments box along with the
	  	// post id, name and URL.
	  	String firstImage = WebHelper.getFirstImageFromHtmlString(postDetailsMessage.getPostContent());

		// Cleared first so that opening a new post replaces the old comments box instead of adding
		// a second one.
		linearLayoutCommentsOuterContainer.removeAllViews();
		LinearLayout linearLayoutCommentsContainer = CommonActions.CreateCommentsControlBox(this, mResources, mPostDetailsMessage.getId(), R.drawable.tf_bg, 0, 0, 0, 0, mPostDetailsMessage.getName(), mPostDetailsMessage.getUrlPost(), firstImage);
        linearLayoutCommentsOuterContainer.addView(linearLayoutCommentsContainer);
	  	
	  	Button buttonPostDetailsTitleBarShowHideCommentsControl = (Button)mViewFlipperContent.findViewById(R.id.buttonPostDetailsTitleBarShowHideCommentsControl);
        buttonPostDetailsTitleBarShowHideCommentsControl.setOnClickListener(new View.OnClickListener() 
        {	       
            public void onClick(View view) 
            {
            	// INVISIBLE keeps the space the comments box takes in the layout while hiding it.
            	if(linearLayoutCommentsOuterContainer.getVisibility() == View.VISIBLE)
		   		{	
            		linearLayoutCommentsOuterContainer.setVisibility(View.INVISIBLE);		   			
		   		}
	   			else
	   			{
	   				linearLayoutCommentsOuterContainer.setVisibility(View.VISIBLE);
	   			}
            }
        });
        mWebHelper.loadPostDetailsUrl(sb.toString());
	}
	
	/**
	 * Loading an empty string blanks the web view until displayPostDetails loads the new page.
	 */
	private void resetPostDetails()
	{
		mWebHelper.setFirstPageLoad(true);
		TextView textViewPostDetailsTitleText = (TextView)mViewFlipperContent.findViewById(R.id.textViewPostDetailsTitleText);
		textViewPostDetailsTitleText.setText("");
		mWebHelper.loadPostDetailsUrl("");
	}
	
	@SuppressWarnings("unused")
	private void displayFullScreenImage(String imageUrl)
	{		
		String trimmedAndroidThumbImageUrl = ImageHelper.trimLorbeTroImageStringToBase(imageUrl);		
		if(trimmedAndroidThumbImageUrl == null || trimmedAndroidThumbImageUrl.equals("")) 
		{
			return;
		}
		try	
		{
			Intent intent = new Intent(this, FullScreenImage.class);
			intent.putExtra("displayFullScreenImage", trimmedAndroidThumbImageUrl);
			startActivityForResult(intent, mCurrentView);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	

	private void loadSnapsGalleryPreview(String id)
	{
		// Not tied to a flip: the gallery download starts at once and mProcessing is neither
		// checked nor set before it.
		new DownloadBrands (this,BrandViews.GALLERY_PREVIEW, id).execute();	
	}
	
	/**
	 * Opens SnapsGallery with the first SnapsMessage of the list as a Parcelable extra.
	 */
	private void displaySnapsGalleryPreview(SnapsMessagesList snapsMessagesList)
	{		
		try	
		{
			// An empty list throws here; the catch only prints the stack trace, so no gallery
			// opens and no error is shown.
			SnapsMessage snapsMessage = snapsMessagesList.getSnapsMessages().get(0);
			snapsMessage.setActiveLinks(0);
			Intent intent = new Intent(this, SnapsGallery.class);
			intent.putExtra("snapsMessage", (Parcelable)snapsMessage);
			startActivityForResult(intent, BrandViews.GALLERY_PREVIEW);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Every flip set up here gives both its in and out animations this listener, so each flip
	 * calls this method twice; the checks on the two flippers' displayed children decide which
	 * screen was just reached. Example: after a brand tap the brand flipper shows 1 and the
	 * content flipper 0, so the first call schedules the brand details download and sets
	 * mProcessing, and the second call finds mProcessing true and does nothing.
	 */
	public void onAnimationEnd(Animation animation) 
	{		
		if(!mHistoryBack)
		{			
			// Brand details shown on the brand flipper while the content flipper still shows the
			// brand screens.
			if(!mProcessing && mViewFlipperPopularBrands.getDisplayedChild() == BrandViews.BRAND_DETAILS 
					&& mViewFlipperContent.getDisplayedChild() == BrandViews.POPULAR_BRANDS)
			{
				// Set at once rather than inside the runnable, so the second callback of the same
				// flip is already blocked during the 200 ms delay.
				mProcessing = true;
				Handler handlerLoadBrandDetails = new Handler();
				handlerLoadBrandDetails.postDelayed(new Runnable() {
				public void run() {		
						if(mCurrentBrandId != null)
						{
							new DownloadBrands(Brands.this, BrandViews.BRAND_DETAILS, mCurrentBrandId).execute();
						}
					}
				}, 200L);
			}
			else if(!mProcessing && mViewFlipperPopularBrands.getDisplayedChild() == BrandViews.POPULAR_BRANDS
					&& mViewFlipperContent.getDisplayedChild() == BrandViews.POPULAR_BRANDS)
			{
				Handler handlerReset = new Handler();
				handlerReset.postDelayed(new Runnable() {
					public void run() {			
							TextView textViewBrandDetailsTitleText = (TextView)findViewById(R.id.textViewBrandDetailsTitleText);
							textViewBrandDetailsTitleText.setText("");
							LinearLayout linearLayoutBrandDetailsInner =  (LinearLayout)findViewById(R.id.linearLayoutBrandDetailsInner);
							linearLayoutBrandDetailsInner.removeAllViews();
						}
					}, 200L);
			}
			else if(!mProcessing && mViewFlipperPopularBrands.getDisplayedChild() == BrandViews.BRAND_DETAILS
					&& mViewFlipperContent.getDisplayedChild() == BrandViews.BRAND_DETAILS)
			{
				mProcessing = true;
				Handler handlerLoadPostDetails = new Handler();
				handlerLoadPostDetails.postDelayed(new Runnable() {
				public void run() {		
						if(mCurrentPostId != null)
						{
							new DownloadBrands(Brands.this, BrandViews.POST_DETAILS, mCurrentPostId).execute();
						}
					}
				}, 200L);
			}
		}
	}
	
	public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
    
    /**
     * One task per request: the constructor picks the URL from the action type, doInBackground
     * downloads and parses it, and onPostExecute displays the result, dismisses the dialog,
     * reports failures and clears mProcessing. The parsed data goes into fields of the activity,
     * except the popular brands list, which the task keeps itself.
     */
    private class DownloadBrands extends AsyncTask<String, Void, Boolean> 
	{
		private Activity mActivity;
		private int mActionType;
		private String mCurrentId;
		private String mCurrentUrl;
		private ArrayList<PopularBrandsMessage> mPopularBrandsArrayList;
		private final String POPULAR_BRANDS_URL = "https://stylefeed.example/iphone_feed/?query=popularBrands";
		private final String BRAND_DETAILS_URL = "https://stylefeed.example/iphone_feed/?brands="; 
		/**
		 * The "$" in the post and gallery templates is replaced by the id followed by the model
		 * parameter, while the brand details template only gets the id appended.
		 */
		private final String BRAND_POST_URL = "https://stylefeed.example/iphone_feed/?id_post=$";
		private final String SNAPS_ITEM_URL = "https://stylefeed.example/iphone_feed/?articleType=StreetSnaps&id=$";

		public DownloadBrands(Activity activity, int actionType, String currentId) 
		{
			mActivity = activity;	   
			mActionType = actionType;
			mCurrentId = currentId;
			Display display = ((WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			String iosModel = "";
			// The width is in pixels, so a 720 px screen gets one model value and a 480 px screen
			// the other.
			if(display.getWidth() > SCREEN_WIDTH_HIGH_QUALITY)
			{
				iosModel = "&model=iphone4";
			}
			else
			{
				iosModel = "&model=iphone3";
			}
			// An action type outside these four leaves mCurrentUrl null.
			switch(mActionType)
			{
				case BrandViews.POPULAR_BRANDS:
					mCurrentUrl = POPULAR_BRANDS_URL;
				break;
				case BrandViews.BRAND_DETAILS:
					mCurrentUrl = BRAND_DETAILS_URL + mCurrentId;
				break;
				case BrandViews.POST_DETAILS:
					mCurrentUrl = BRAND_POST_URL.replace("$", mCurrentId + iosModel);
				break;	
				case BrandViews.GALLERY_PREVIEW:
					mCurrentUrl = SNAPS_ITEM_URL.replace("$", mCurrentId + iosModel);
				break;		
			}
		}
	  
		@Override
		protected void onPreExecute() 
		{
			// The dialog is shown over the parent activity and skipped when this activity is
			// finishing, so mDialog may stay null or keep an older dialog.
			if (!mActivity.isFinishing() )
			{
				mDialog = CustomProgressDialog.show(mActivity.getParent(), null, null,  true); 
			}
		}
	  
		@Override
		protected Boolean doInBackground(String... urls) 
		{
			Boolean result = true;
			try 
			{	
				// The request uses the username and password string resources as credentials, and
				// the returned string goes to the parser for this action.
				String mXmlHttpResourceString = RestClient.loadHttpResourceString(mCurrentUrl, true, mResources.getString(R.string.api_credentials_username), mResources.getString(R.string.api_credentials_password), null);
				
				// Parse results are written to fields here on the background thread and only read
				// back in onPostExecute on the UI thread.
				switch(mActionType)
				{
					case BrandViews.POPULAR_BRANDS:
						//Parse popular brands.
						mPopularBrandsArrayList = PopularBrandParser.parse(mXmlHttpResourceString);
						break;
					case BrandViews.BRAND_DETAILS:
						//Parse brand details.
						mBrandDetailsMessage = BrandDetailsParser.parse(mXmlHttpResourceString, mCurrentId);
						break;	
					case BrandViews.POST_DETAILS:
						//Parse post details.
						mPostDetailsMessage = PostDetailsParser.parse(mXmlHttpResourceString);
						break;
					case BrandViews.GALLERY_PREVIEW:
						//Parse snaps gallery.
						mSnapsMessagesList = SnapsMessageListParser.parse(mXmlHttpResourceString);
						break;		
				}
			}	
			catch (RuntimeException e) 
			{
				Log.e("doInBackground error: ",e.toString());
				result = false;
			}
				
			return result;
		}
		  
		/**
		 * Runs on the UI thread once doInBackground returns; the display step, the dialog
		 * dismissal and the error report happen in that order.
		 */
		protected void onPostExecute(Boolean result) 
		{
			if (result) 
			{
				try 
				{
					// Display data.
					switch(mActionType)
					{
						case BrandViews.POPULAR_BRANDS:
							// Display popular brands.
							displayPopularBrands(mPopularBrandsArrayList);
							break;
						case BrandViews.BRAND_DETAILS:
							// Display brand details.
							displayBrandDetails(mBrandDetailsMessage);
							break;	
						case BrandViews.POST_DETAILS:
							//Display post details.
							displayPostDetails(mPostDetailsMessage);
							break;
						case BrandViews.GALLERY_PREVIEW:
							//Display snaps gallery preview.
							displaySnapsGalleryPreview(mSnapsMessagesList);
							break;		
					}
				}
				catch(Exception e)
				{
					result = false;
				}
			}

			// Dismisses the shared dialog only if one exists and is still on screen.
			if (mDialog != null && mDialog.isShowing()) 
			{   
				mDialog.dismiss();
			}
			if(!result)
			{
				// Called for a failed download and for a failed display alike.
				CommonActions.handleConnectionException(Brands.this, mResources, Brands.this);
			}
			// Cleared in every case, success or failure, so the next flip can schedule a download
			// again.
			mProcessing = false;
		}
	}
}
