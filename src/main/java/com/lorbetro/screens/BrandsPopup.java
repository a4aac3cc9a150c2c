/*
 * Shows a brand's content or a search's results in a popup activity, downloading feed data in a
 * background task and building the list views in code. onCreate reads either a brand id or a
 * search string from the launching intent and starts a DownloadBrandsOrSearchResults task. That
 * task fetches and parses the feed into static fields off the UI thread, then calls the matching
 * display method on the UI thread. Tapping a street-snaps thumbnail downloads one snaps item and
 * opens it in SnapsGallery, while tapping an article row flips the ViewFlipper to the post view,
 * and the end of that flip starts the post download. The mProcessing flag is set before a
 * flip-triggered download and cleared when any task finishes, which keeps one flip from starting
 * two downloads.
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
import android.view.Gravity;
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
import com.lorbetro.feeds.general.PostDetailsMessage;
import com.lorbetro.feeds.general.PostDetailsParser;
import com.lorbetro.feeds.snaps.SnapsMessage;
import com.lorbetro.feeds.snaps.SnapsMessageListParser;
import com.lorbetro.feeds.snaps.SnapsMessagesList;
import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.ImageHelper;
import com.lorbetro.utils.WebHelper;

import java.net.URLDecoder;
import java.util.ArrayList;

public class BrandsPopup extends BetterActivity implements Animation.AnimationListener {
    /**
     * Parsed feed results live in static fields. doInBackground writes them on a worker thread and
     * onPostExecute reads them back on the UI thread, so each display call sees whatever the most
     * recent task of that kind parsed.
     */
    private static BrandDetailsMessage mBrandDetailsMessage;
    private static PostDetailsMessage mPostDetailsMessage;
    private static SnapsMessagesList mSnapsMessagesList;
    private ViewFlipper mViewFlipperBrands;
    private LinearLayout mLinearLayoutBrandDetailsInner;
    private TextView mTextViewBrandDetailsTitleText;
    /**
     * Index of the screen last navigated to, taken from BrandViews.
     */
    private int mCurrentView;
    private String mCurrentBrandId;
    private String mCurrentPostId;
    private String mSearchString;
    private Resources mResources;
    private WebHelper mWebHelper;
    /**
     * Set when a flip animation starts a download and cleared in onPostExecute; while it is true,
     * further animation-end callbacks start no new download.
     */
    private Boolean mProcessing = false;
    /**
     * True while flipping back from the post view, so the end of that animation does not reload
     * anything.
     */
    private Boolean mHistoryBack = false;
    private Boolean mIsSearch = false;
    private float mTabletMultiplier;
    private boolean mIsTablet;
    private CustomProgressDialog mDialog;

    /**
     * Display width in pixels above which the task picks the first of its two model parameters for
     * post and snaps URLs; for example a 720-pixel-wide display exceeds it and a 480-pixel one
     * does not.
     */
    private final static int SCREEN_WIDTH_HIGH_QUALITY = 600;

    /**
     * These constants serve three roles at once: task action types, ViewFlipper child indices
     * compared against getDisplayedChild, and activity request codes. Their values must therefore
     * match the child order in the flipper layout.
     */
    private static class BrandViews {
        public static final int BRAND_DETAILS = 0;
        public static final int POST_DETAILS = 1;
        public static final int GALLERY_PREVIEW = 2;
        public static final int SEARCH_RESULTS = 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tablet flag and the multiplier read here drive every size computed later in
        // displayBrandDetails.
        mIsTablet = CommonActions.getIsTablet();
        int contentView = mIsTablet ? R.layout.brands_popup_tablet : R.layout.brands_popup;
        setContentView(contentView);

        mTabletMultiplier = CommonActions.getTabletMultiplier();

        mResources = getApplicationContext().getResources();

        mCurrentView = BrandViews.BRAND_DETAILS;

        mViewFlipperBrands = (ViewFlipper)findViewById(R.id.viewFlipperBrands);
        mLinearLayoutBrandDetailsInner = (LinearLayout)findViewById(R.id.linearLayoutBrandDetailsInner);
        mTextViewBrandDetailsTitleText = (TextView)findViewById(R.id.textViewBrandDetailsTitleText);

        // The web helper wraps the post-details web view inside the flipper; it must exist before
        // onResume calls setupWebView and before any post is displayed.
        mWebHelper = new WebHelper(this, mViewFlipperBrands, mResources, mDialog);
        mWebHelper.createWebViewPostDetails();

        // Extras are read only on a fresh start. When the activity is recreated with saved state,
        // the id and search string stay null, and the guard below then skips the download.
        if (savedInstanceState == null) {
            try {
                Bundle extras = getIntent().getExtras();

                if (extras != null) {
                    mIsSearch = extras.getBoolean("isSearch", false);
                    if (mIsSearch) {
                        // get search string
                        mSearchString = extras.getString("searchString");
                    } else {
                        // get current id
                        mCurrentBrandId = extras.getString("id");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Nothing is downloaded when the connectivity check fails, and a download needs either a
        // brand id in brand mode or a search string in search mode.
        if (CommonActions.checkPhoneConnectivity(this, mResources, this)) {
            if ((!mIsSearch && mCurrentBrandId != null) || 
                (mIsSearch && mSearchString != null)) {
                loadBrandDetailsOrSearchResults();
            }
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

        // Hands the base class's content view to its recursive helper and then clears the
        // reference, so this field no longer holds the destroyed view tree.
        nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
    }

    /**
     * Re-runs the initial load with the current mode and id or search string, so it repeats the
     * first request this popup made.
     */
    public void retryDownload() {
        loadBrandDetailsOrSearchResults();
    }

    /**
     * Chooses the action from the mode flags: brand mode with an id maps to BRAND_DETAILS, and
     * search mode with a string maps to SEARCH_RESULTS. If neither holds, the task still starts
     * with BRAND_DETAILS and a null id.
     */
    private void loadBrandDetailsOrSearchResults() {
        try {
            int actionType = BrandViews.BRAND_DETAILS;
            String currentIdOrSearchString = null;
            if (!mIsSearch && mCurrentBrandId != null) {
                actionType = BrandViews.BRAND_DETAILS;
                currentIdOrSearchString = mCurrentBrandId;
            } else if (mIsSearch && mSearchString != null) {
                actionType = BrandViews.SEARCH_RESULTS;
                currentIdOrSearchString = mSearchString;
            }

            // The task's constructor builds the URL at once, so a null id is concatenated into the
            // URL string as text rather than failing here.
            new DownloadBrandsOrSearchResults(this, actionType, currentIdOrSearchString).execute();
        } catch (Throwable t) {
            Log.e("loadBrandDetails - Error: ", t.getMessage(), t);
        }
    }

    /**
     * Fills the brand list screen with a title, then a wrapped grid of street-snaps thumbnails,
     * then one row per article, then a centered message when a search found nothing. Views are
     * appended to mLinearLayoutBrandDetailsInner without clearing it, so a second call adds below
     * the first unless resetDisplayBrandDetails runs before it.
     */
    private void displayBrandDetails(BrandDetailsMessage brandDetailsMessage) {
        String brandSearchResultTitle = "";
        // In search mode the title is the search string decoded from its URL form, for example
        // red+shoes becomes red shoes; in brand mode it is the parsed brand name.
        if (!mIsSearch && brandDetailsMessage.getBrandName() != null) {
            brandSearchResultTitle = brandDetailsMessage.getBrandName();
        } else if (mIsSearch && mSearchString != null) {
            brandSearchResultTitle = URLDecoder.decode(mSearchString);
        }

        mTextViewBrandDetailsTitleText.setText(Html.fromHtml(brandSearchResultTitle));

        Button buttonBrandDetailsTitleBarBack = (Button)findViewById(R.id.buttonBrandDetailsTitleBarBack);
        buttonBrandDetailsTitleBarBack.setBackgroundDrawable(mResources.getDrawable(R.drawable.back_button));
        buttonBrandDetailsTitleBarBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // On tablets each base padding is scaled and rounded, for example 5 with a multiplier of
        // 1.5 gives 7.5 and rounds to 8; these values are later passed through getPixelsSizeForDip
        // where they are applied.
        int brandPaddingSide = mIsTablet ? Math.round(5.0F * mTabletMultiplier) : 5;
        int brandPaddingSection = mIsTablet ? Math.round(10.0F * mTabletMultiplier) : 10;
        int brandTitlePaddingBottom = mIsTablet ? Math.round(2.0F * mTabletMultiplier) : 2;
        int brandSubTitleStyle = mIsTablet ? R.style.text_brown_small_1_tablet : R.style.text_brown_small_1;
        int brandPostTitleStyle = mIsTablet ? R.style.text_black_small_2_bold_tablet : R.style.text_black_small_2_bold;
        int brandExcerptStyle = mIsTablet ? R.style.text_black_small_2_tablet : R.style.text_black_small_2;
        int brandNoResultsStyle = mIsTablet ? R.style.text_brown_small_1_bold_tablet : R.style.text_brown_small_1_bold;

        // streetsnaps frame
        int shadowPatchSpace = CommonActions.getPixelsSizeForDip(this, 5);
        int globalFrameWidthSpacer = CommonActions.getPixelsSizeForDip(this, mResources.getInteger(R.integer.int_news_image_frame_width_spacer));
        globalFrameWidthSpacer = mIsTablet ? Math.round(globalFrameWidthSpacer * mTabletMultiplier) : globalFrameWidthSpacer;
        // Tablet thumbnails are exactly twice the resource size, independent of the multiplier
        // used for padding and spacing.
        int thumbWidth = mIsTablet ? mResources.getInteger(R.integer.int_brand_thumb_width) * 2 : mResources.getInteger(R.integer.int_brand_thumb_width);
        int thumbHeight = mIsTablet ? mResources.getInteger(R.integer.int_brand_thumb_height) * 2 : mResources.getInteger(R.integer.int_brand_thumb_height);
        int frameMargin = CommonActions.getPixelsSizeForDip(this, mResources.getInteger(R.integer.int_image_frame_margin));
        frameMargin = mIsTablet ? Math.round(frameMargin * mTabletMultiplier) : frameMargin;

        // Each section below reads the static message the task just parsed, and renders nothing
        // when it is null.
        if (mBrandDetailsMessage != null) {
            CategoryStreetSnapsMessage categoryStreetSnapsMessage = mBrandDetailsMessage.getCategoryStreetSnapsMessage();
            if (categoryStreetSnapsMessage != null && categoryStreetSnapsMessage.getBrandDetailsPostMessages().size() > 0) {
                TextView textViewSubTitle = new TextView(this);
                textViewSubTitle.setTextAppearance(this, brandSubTitleStyle);
                textViewSubTitle.setPadding(0, 0, 0, CommonActions.getPixelsSizeForDip(this, brandPaddingSection));
                String subTitle1 = "<b>";
                subTitle1 += brandSearchResultTitle;
                subTitle1 += ":</b> ";
                subTitle1 += mResources.getString(R.string.street_snaps_title);
                textViewSubTitle.setText(Html.fromHtml(subTitle1));

                mLinearLayoutBrandDetailsInner.addView(textViewSubTitle);

                ArrayList<BrandDetailsPostMessage> messagesArrayList = categoryStreetSnapsMessage.getBrandDetailsPostMessages();
                int screenWidthPixels = mResources.getDisplayMetrics().widthPixels;
                int currentRowWidth = 0, currentImageWidth = 0;
                LinearLayout linearLayoutInnerContainer = new LinearLayout(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = CommonActions.getPixelsSizeForDip(this, brandPaddingSide);
                linearLayoutInnerContainer.setOrientation(LinearLayout.HORIZONTAL);
                linearLayoutInnerContainer.setLayoutParams(lp);
                for (int i = 0; i < messagesArrayList.size(); i++) {
                    final BrandDetailsPostMessage message = messagesArrayList.get(i);
                    ImageView imageView = ImageHelper.getBorderedImageViewOptimized(this, thumbWidth, thumbHeight, globalFrameWidthSpacer);
                    // The frame is sized to the thumbnail plus the border spacer on both sides
                    // plus the shadow allowance, so the image fits inside its border and shadow.
                    LinearLayout linearLayoutFrame = ImageHelper.getBorderedImageFrameOptimized(this,
                        mResources.getDrawable(R.drawable.shadow_right_bottom),
                        thumbWidth + (globalFrameWidthSpacer * 2) + shadowPatchSpace,
                        thumbHeight + (globalFrameWidthSpacer * 2) + shadowPatchSpace, frameMargin, true);
                    // The view id is the decimal concatenation of a prefix and the post id, for
                    // example prefix 12 and id 345 give 12345. A concatenation beyond int range
                    // makes parseInt throw, which onPostExecute turns into the connection-error
                    // path.
                    linearLayoutFrame.setId(Integer.parseInt(String.valueOf(mResources.getInteger(R.integer.int_brands_category_street_snaps_id_prefix)) + message.getId()));
                    linearLayoutFrame.addView(imageView);
                    linearLayoutFrame.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                             String currentImageId = String.valueOf(v.getId());
                             // Reverses the id scheme by dropping as many leading digits as the
                             // prefix has, so 12345 with prefix 12 yields 345 for the snaps
                             // download.
                             currentImageId = currentImageId.substring(String.valueOf(mResources.getInteger(R.integer.int_brands_category_street_snaps_id_prefix)).length(), currentImageId.length());

                             loadSnapsGalleryPreview(currentImageId);
                        }
                    });

                    // Measure the frame to know whether it still fits in the current row
                    linearLayoutFrame.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    // Rows wrap greedily: an image joins the row if the row width plus the image
                    // plus a 10-unit allowance fits the screen width. With a 480-pixel screen,
                    // 150-pixel frames and a 10-pixel allowance, three frames fit for a total of
                    // 450, and the fourth, needing 610, starts a new row.
                    currentImageWidth = linearLayoutFrame.getMeasuredWidth();
                    if ((currentRowWidth + currentImageWidth + CommonActions.getPixelsSizeForDip(this, 10)) <= screenWidthPixels) {
                        linearLayoutInnerContainer.addView(linearLayoutFrame);
                        currentRowWidth = currentRowWidth + currentImageWidth;

                        // The last image must also attach the open row, because rows are otherwise
                        // added only when a later image overflows them.
                        if (i == messagesArrayList.size() - 1)
                            mLinearLayoutBrandDetailsInner.addView(linearLayoutInnerContainer, mLinearLayoutBrandDetailsInner.getChildCount());

                    } else {
                        // The full row is attached first, then a new row starts with the image
                        // that did not fit, reusing the same layout params.
                        mLinearLayoutBrandDetailsInner.addView(linearLayoutInnerContainer, mLinearLayoutBrandDetailsInner.getChildCount());

                        linearLayoutInnerContainer = new LinearLayout(this);
                        linearLayoutInnerContainer.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayoutInnerContainer.setLayoutParams(lp);
                        linearLayoutInnerContainer.addView(linearLayoutFrame);
                        currentRowWidth = currentImageWidth;

                        if (i == messagesArrayList.size() - 1)
                            mLinearLayoutBrandDetailsInner.addView(linearLayoutInnerContainer, mLinearLayoutBrandDetailsInner.getChildCount());
                    }

                    // Each thumbnail gets its own loader, bound to the image URL after the view
                    // has been placed.
                    ImageLoader imageLoader = new ImageLoader();
                    imageLoader.bind(imageView, message.getImage(), null);
                }
            }

            CategoryOtherMessage categoryOtherMessage = mBrandDetailsMessage.getCategoryOtherMessage();
            if (categoryOtherMessage != null && categoryOtherMessage.getBrandDetailsPostMessages().size() > 0) {
                TextView textViewSubTitle = new TextView(this);
                textViewSubTitle.setTextAppearance(this, brandSubTitleStyle);
                // Padded at the top as well as the bottom, unlike the street-snaps heading, to
                // separate it from the grid above.
                textViewSubTitle.setPadding(0, CommonActions.getPixelsSizeForDip(this, brandPaddingSection), 0, CommonActions.getPixelsSizeForDip(this, brandPaddingSection));
                String subTitle2 = "<b>";
                subTitle2 += brandSearchResultTitle;
                subTitle2 += ":</b> ";
                subTitle2 += mResources.getString(R.string.articles_title);
                textViewSubTitle.setText(Html.fromHtml(subTitle2));

                mLinearLayoutBrandDetailsInner.addView(textViewSubTitle);

                ArrayList<BrandDetailsPostMessage> messagesArrayList = categoryOtherMessage.getBrandDetailsPostMessages();
                for (final BrandDetailsPostMessage message : messagesArrayList) {
                    ImageView imageView = ImageHelper.getBorderedImageViewOptimized(this, thumbWidth, thumbHeight, globalFrameWidthSpacer);
                    LinearLayout linearLayoutFrame = ImageHelper.getBorderedImageFrameOptimized(this,
                        mResources.getDrawable(R.drawable.shadow_right_bottom),
                        thumbWidth + (globalFrameWidthSpacer * 2) + shadowPatchSpace,
                        thumbHeight + (globalFrameWidthSpacer * 2) + shadowPatchSpace, frameMargin, true);
                    linearLayoutFrame.setId(Integer.parseInt(String.valueOf(mResources.getInteger(R.integer.int_brands_other_image_id_prefix)) + message.getId()));
                    linearLayoutFrame.addView(imageView);

                    RelativeLayout relativeLayout = new RelativeLayout(this);
                    // The row gets its own prefix so that its click handler can recover the post
                    // id from the row id alone.
                    relativeLayout.setId(Integer.parseInt(String.valueOf(mResources.getInteger(R.integer.int_brands_other_item_row_relative_id_prefix)) + message.getId()));
                    relativeLayout.setPadding(
                        CommonActions.getPixelsSizeForDip(this, brandPaddingSide), 0, 0,
                        CommonActions.getPixelsSizeForDip(this, brandPaddingSection));
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relativeLayout.setLayoutParams(lp);
                    relativeLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The post view is cleared before flipping so the previous post is not
                            // visible while the new one slides in. The listeners on both
                            // animations make onAnimationEnd start the post download.
                            resetPostDetails();

                            Animation inFromRightAnimation = CommonActions.inFromRightAnimation();
                            mViewFlipperBrands.setInAnimation(inFromRightAnimation);
                            inFromRightAnimation.setAnimationListener(BrandsPopup.this);
                            Animation outToLeftAnimation = CommonActions.outToLeftAnimation();
                            outToLeftAnimation.setAnimationListener(BrandsPopup.this);
                            mViewFlipperBrands.setOutAnimation(outToLeftAnimation);

                            mCurrentPostId = String.valueOf(v.getId());
                            mCurrentPostId = mCurrentPostId.substring(String.valueOf(mResources.getInteger(R.integer.int_brands_other_item_row_relative_id_prefix)).length(), mCurrentPostId.length());
                            mHistoryBack = false;
                            // mHistoryBack is cleared beforehand so the end of this flip counts as
                            // forward navigation.
                            mViewFlipperBrands.showNext();
                            mCurrentView = BrandViews.POST_DETAILS;
                        }
                    });
                    relativeLayout.addView(linearLayoutFrame);

                    TextView textViewOtherTitle = new TextView(this);
                    textViewOtherTitle.setPadding(
                        CommonActions.getPixelsSizeForDip(this, brandPaddingSide), 0,
                        CommonActions.getPixelsSizeForDip(this, brandPaddingSide),
                        CommonActions.getPixelsSizeForDip(this, brandTitlePaddingBottom));
                    textViewOtherTitle.setId(Integer.parseInt(String.valueOf(mResources.getInteger(R.integer.int_brands_other_title_id_prefix)) + message.getId()));
                    textViewOtherTitle.setTextAppearance(this, brandPostTitleStyle);
                    textViewOtherTitle.setText(Html.fromHtml(message.getPostTitle()));
                    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The title sits right of the thumbnail frame and the excerpt below the title,
                    // which is why both of these views need the ids set above.
                    lp1.addRule(RelativeLayout.RIGHT_OF, linearLayoutFrame.getId());
                    textViewOtherTitle.setLayoutParams(lp1);
                    relativeLayout.addView(textViewOtherTitle);

                    TextView textViewOtherExcerpt = new TextView(this);
                    textViewOtherExcerpt.setPadding(
                        CommonActions.getPixelsSizeForDip(this, brandPaddingSide),
                        0, CommonActions.getPixelsSizeForDip(this, brandPaddingSide), 0);
                    textViewOtherExcerpt.setTextAppearance(this, brandExcerptStyle);
                    textViewOtherExcerpt.setText(Html.fromHtml(message.getPostExcerpt()));
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp2.addRule(RelativeLayout.RIGHT_OF, linearLayoutFrame.getId());
                    lp2.addRule(RelativeLayout.BELOW, textViewOtherTitle.getId());
                    textViewOtherExcerpt.setLayoutParams(lp2);
                    relativeLayout.addView(textViewOtherExcerpt);

                    mLinearLayoutBrandDetailsInner.addView(relativeLayout, mLinearLayoutBrandDetailsInner.getChildCount());

                    ImageLoader imageLoader = new ImageLoader();
                    imageLoader.bind(imageView, message.getImage(), null);
                }
            }

            // The message appears only when both categories are null; a category that is present
            // but empty adds nothing, which leaves the screen blank.
            if (mIsSearch && mBrandDetailsMessage.getCategoryStreetSnapsMessage() == null && mBrandDetailsMessage.getCategoryOtherMessage() == null) {
                // no search results found
                TextView textViewNoSearchResults = new TextView(this);
                LinearLayout.LayoutParams lpNsr = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                textViewNoSearchResults.setTextAppearance(this, brandNoResultsStyle);
                textViewNoSearchResults.setText(R.string.search_no_results);
                textViewNoSearchResults.setGravity(Gravity.CENTER);
                textViewNoSearchResults.setLayoutParams(lpNsr);
                // A top padding of a third of the screen height pushes the message down toward the
                // middle.
                textViewNoSearchResults.setPadding(CommonActions.getPixelsSizeForDip(this, 50), mResources.getDisplayMetrics().heightPixels / 3, CommonActions.getPixelsSizeForDip(this, 50), 0);

                mLinearLayoutBrandDetailsInner.addView(textViewNoSearchResults);
            }
        }
    }

    /**
     * Clears the title and all generated rows, which is needed before refilling the screen with
     * displayBrandDetails.
     */
    private void resetDisplayBrandDetails() {
        mTextViewBrandDetailsTitleText.setText("");
        mLinearLayoutBrandDetailsInner.removeAllViews();
    }

    /**
     * Renders one post into the web view as a self-contained HTML page and rebuilds the comments
     * box for it. The comments box is built from the static mPostDetailsMessage, which is also the
     * object onPostExecute passes in, so both refer to the same parsed post.
     */
    private void displayPostDetails(PostDetailsMessage postDetailsMessage) {
        final LinearLayout linearLayoutCommentsOuterContainer = (LinearLayout)mViewFlipperBrands.findViewById(R.id.linearLayoutCommentsOuterContainer);

        Button buttonPostDetailsTitleBarBack = (Button)mViewFlipperBrands.findViewById(R.id.buttonPostDetailsTitleBarBack);
        buttonPostDetailsTitleBarBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Animation inFromLeftAnimation = CommonActions.inFromLeftAnimation();
                mViewFlipperBrands.setInAnimation(inFromLeftAnimation);
                inFromLeftAnimation.setAnimationListener(BrandsPopup.this);
                Animation outToRightAnimation = CommonActions.outToRightAnimation();
                outToRightAnimation.setAnimationListener(BrandsPopup.this);
                mViewFlipperBrands.setOutAnimation(outToRightAnimation);

                // Marks the flip as backward so that onAnimationEnd does not reload the brand
                // list, which stays as it was built.
                mHistoryBack = true;
                mViewFlipperBrands.showPrevious();
                mCurrentView = BrandViews.POST_DETAILS;
            }
        });

        TextView textViewPostDetailsTitleText = (TextView)mViewFlipperBrands.findViewById(R.id.textViewPostDetailsTitleText);
        textViewPostDetailsTitleText.setText(mResources.getString(R.string.brand_articles_title));

        // create html post content area
        String beginContent = "<html><head><title>Street Style Daily - Post Details</title>";
        // A fixed viewport width with user scaling turned off keeps the post from rendering at a
        // wide layout width in the web view.
        beginContent += "<meta name=\"viewport\" content=\"width=device-width, target-densitydpi=medium-dpi, user-scalable=no\" />";
        beginContent += "<style type=\"text/css\"> a { color:#1C6DAA; } h3 { margin: 0 0 0 0; padding: 0 0 0 0;</style></head><body>";
        beginContent += "<h3>" + postDetailsMessage.getName().replace("\u00e2\u02c6\u2019", "-") + "</h3>";
        beginContent += "<em>" + postDetailsMessage.getDate() + "</em>";

        String endContent = "</body></html>";

        // add html content
        StringBuilder sb = new StringBuilder();
        sb.append(beginContent);
        sb.append(postDetailsMessage.getPostContent().replace("\u00e2\u02c6\u2019", "-"));
        sb.append(endContent);

        // The first image found in the post body is passed to the comments box together with the
        // post name and URL.
        String imageUrl = WebHelper.getFirstImageFromHtmlString(postDetailsMessage.getPostContent());

        // Clear comment controls before adding new control
        linearLayoutCommentsOuterContainer.removeAllViews();

        // add comments and social widget controls to view
        LinearLayout linearLayoutCommentsContainer = CommonActions.CreateCommentsControlBox(
            this,
            mResources, mPostDetailsMessage.getId(), R.drawable.tf_bg, 0, 0, 0, 0,
            mPostDetailsMessage.getName(), mPostDetailsMessage.getUrlPost(), imageUrl);
        linearLayoutCommentsOuterContainer.addView(linearLayoutCommentsContainer);

        Button buttonPostDetailsTitleBarShowHideCommentsControl = (Button)mViewFlipperBrands.findViewById(R.id.buttonPostDetailsTitleBarShowHideCommentsControl);
        buttonPostDetailsTitleBarShowHideCommentsControl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // INVISIBLE rather than GONE hides the comments box but keeps its space in the
                // layout.
                if (linearLayoutCommentsOuterContainer.getVisibility() == View.VISIBLE)
                    linearLayoutCommentsOuterContainer.setVisibility(View.INVISIBLE);
                else
                    linearLayoutCommentsOuterContainer.setVisibility(View.VISIBLE);
            }
        });

        mWebHelper.loadPostDetailsUrl(sb.toString());
    }

    /**
     * Clears the post view so stale text and content do not show while the next post loads;
     * setFirstPageLoad(true) is set before the empty content is loaded.
     */
    private void resetPostDetails() {
        mWebHelper.setFirstPageLoad(true);

        TextView textViewPostDetailsTitleText = (TextView)mViewFlipperBrands.findViewById(R.id.textViewPostDetailsTitleText);
        textViewPostDetailsTitleText.setText("");

        mWebHelper.loadPostDetailsUrl("");
    }

    private void displayFullScreenImage(String imageUrl) {
        imageUrl = ImageHelper.trimLorbeTroImageStringToBase(imageUrl);

        if (imageUrl != null && !imageUrl.equals("")) {
            try {
                Intent i = new Intent(this, FullScreenImage.class);
                i.putExtra("displayFullScreenImage", imageUrl);
                startActivityForResult(i, mCurrentView);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Downloads a single snaps item by id; the gallery opens from onPostExecute once the item is
     * parsed.
     */
    private void loadSnapsGalleryPreview(String id) {
        new DownloadBrandsOrSearchResults(this, BrandViews.GALLERY_PREVIEW, id).execute();
    }

    /**
     * Only the first parsed item is passed on. An empty list makes get(0) throw, which is caught
     * here, so no gallery opens and no error message is shown.
     */
    private void displaySnapsGalleryPreview(SnapsMessagesList snapsMessagesList) {
        try {
            // Use first element only
            SnapsMessage snapsMessage = snapsMessagesList.getSnapsMessages().get(0);

            // The active-links value is set to 0 only when browsing a brand, not for search
            // results.
            if (!mIsSearch && mCurrentBrandId != null)
                snapsMessage.setActiveLinks(0);

            // Run garbage collection to free up memory
            System.gc();

            Intent i = new Intent(this, SnapsGallery.class);
            i.putExtra("snapsMessage", (Parcelable)snapsMessage);
            // The item is passed to SnapsGallery as a Parcelable extra, with GALLERY_PREVIEW as
            // the request code.
            startActivityForResult(i, BrandViews.GALLERY_PREVIEW);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onAnimationRepeat(Animation animation) { }

    public void onAnimationStart(Animation animation) { }

    /**
     * Both the in and out animations report here, so a single flip ends twice; mProcessing lets
     * only the first of those start a download, and it stays set until the task's onPostExecute.
     * Downloads start 200 ms after the animation ends, and none start after a backward flip.
     */
    public void onAnimationEnd(Animation animation) {
        if (!mHistoryBack) {
            if (!mProcessing && mViewFlipperBrands.getDisplayedChild() == BrandViews.BRAND_DETAILS) {
                mProcessing = true;
                Handler handlerLoadBrandDetails = new Handler();
                handlerLoadBrandDetails.postDelayed(new Runnable() {
                    public void run() {
                        // If the id is null, no task runs and mProcessing stays set, so later
                        // flips start no download.
                        if (mCurrentBrandId != null)
                            new DownloadBrandsOrSearchResults(BrandsPopup.this, BrandViews.BRAND_DETAILS, mCurrentBrandId).execute();
                    }
                }, 200L);
            } else if (!mProcessing && mViewFlipperBrands.getDisplayedChild() == BrandViews.POST_DETAILS) {
                mProcessing = true;
                Handler handlerLoadPostDetails = new Handler();
                handlerLoadPostDetails.postDelayed(new Runnable() {
                    public void run() {
                        if (mCurrentPostId != null)
                            new DownloadBrandsOrSearchResults(BrandsPopup.this, BrandViews.POST_DETAILS, mCurrentPostId).execute();
                    }
                }, 200L);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    /**
     * Runs one task per request. The constructor fixes the URL for the action, doInBackground
     * fetches and parses the response into the static fields, and onPostExecute dispatches to the
     * display method for that same action. Each instance shows a progress dialog and clears
     * mProcessing when done.
     */
    private class DownloadBrandsOrSearchResults extends AsyncTask<String, Void, Boolean> {
        private final String BRAND_DETAILS_URL = "https://feeds.example/iphone_feed/?brands=";
        private final String BRAND_POST_URL = "https://feeds.example/iphone_feed/?id_post=$";
        private final String SNAPS_ITEM_URL = "https://feeds.example/iphone_feed/?articleType=StreetSnaps&id=$";
        private final String SEARCH_URL = "https://feeds.example/iphone_feed/?search=$&format=format2&model=android&perPage=50";
        private String mCurrentUrl;
        private String mCurrentIdOrSearch;
        private int mActionType;
        private Activity mActivity;

        public DownloadBrandsOrSearchResults(Activity activity, int actionType, String currentIdOrSearch) {
            this.mActivity = activity;
            this.mActionType = actionType;
            this.mCurrentIdOrSearch = currentIdOrSearch;

            Display display = ((WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The model parameter is chosen from the display width when the task is constructed,
            // and is appended only to post and snaps URLs.
            String iosModel = display.getWidth() > SCREEN_WIDTH_HIGH_QUALITY ? "&model=iphone4" : "&model=iphone3";
            switch (this.mActionType) {
                case BrandViews.BRAND_DETAILS:
                    mCurrentUrl = BRAND_DETAILS_URL + mCurrentIdOrSearch;
                    break;
                case BrandViews.POST_DETAILS:
                    // The dollar placeholder is replaced with the id followed by the model
                    // parameter.
                    mCurrentUrl = BRAND_POST_URL.replace("$", mCurrentIdOrSearch + iosModel);
                    break;
                case BrandViews.GALLERY_PREVIEW:
                    mCurrentUrl = SNAPS_ITEM_URL.replace("$", mCurrentIdOrSearch + iosModel);
                    break;
                case BrandViews.SEARCH_RESULTS:
                    // The search string is inserted as given; displayBrandDetails later
                    // URL-decodes the same string for the title.
                    mCurrentUrl = SEARCH_URL.replace("$", mCurrentIdOrSearch);
                    break;
                // An unknown action leaves mCurrentUrl null.
                default:
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            // No dialog is shown for a finishing activity, and in that case mDialog keeps its
            // previous value.
            if (!mActivity.isFinishing())
                mDialog = CustomProgressDialog.show(mActivity, null, null, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = null;
            try {
                // The feed is fetched with the credentials from string resources, and the returned
                // string is parsed according to the action type.
                String mXmlHttpResourceString = RestClient.loadHttpResourceString(
                    mCurrentUrl, true,
                    mResources.getString(R.string.api_credentials_username),
                    mResources.getString(R.string.api_credentials_password), null);

                switch (this.mActionType) {
                case BrandViews.BRAND_DETAILS:
                    // Brand details and search results share one parser and one static field, so a
                    // search fills the same structure that the brand screen renders.
                    mBrandDetailsMessage = BrandDetailsParser.parse(mXmlHttpResourceString, mCurrentIdOrSearch);
                    break;
                case BrandViews.POST_DETAILS:
                    mPostDetailsMessage = PostDetailsParser.parse(mXmlHttpResourceString);
                    break;
                case BrandViews.GALLERY_PREVIEW:
                    mSnapsMessagesList = SnapsMessageListParser.parse(mXmlHttpResourceString);
                    break;
                case BrandViews.SEARCH_RESULTS:
                    mBrandDetailsMessage = BrandDetailsParser.parse(mXmlHttpResourceString, mCurrentIdOrSearch);
                    break;
                default:
                    break;
                }

                result = true;
            } catch (RuntimeException ex) {
                Log.e("doInBackground error: ", ex.toString());
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A display method that throws turns a successful download into a failure, so the user
            // sees the connection error.
            if (result) {
                try {
                    switch (this.mActionType) {
                    case BrandViews.BRAND_DETAILS:
                        displayBrandDetails(mBrandDetailsMessage);
                        break;
                    case BrandViews.POST_DETAILS:
                        displayPostDetails(mPostDetailsMessage);
                        break;
                    case BrandViews.GALLERY_PREVIEW:
                        displaySnapsGalleryPreview(mSnapsMessagesList);
                        break;
                    case BrandViews.SEARCH_RESULTS:
                        displayBrandDetails(mBrandDetailsMessage);
                        break;
                    default:
                        break;
                    }
                } catch (Exception ex) {
                    result = false;
                }
            }

            // The dialog is dismissed on every outcome, before any error handling runs.
            if (mDialog != null && mDialog.isShowing())
               mDialog.dismiss();

            if (!result)
               CommonActions.handleConnectionException(BrandsPopup.this, mResources, BrandsPopup.this);

            // Cleared on every outcome, so that a later flip can start the next download.
            mProcessing = false;
        }
    }
}
