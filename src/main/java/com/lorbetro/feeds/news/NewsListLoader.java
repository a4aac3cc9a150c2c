/*
 * Fetches a paged news list and single post details over HTTP and shows them in a ViewFlipper that
 * switches between a list view and a post-details view. loadNewsArticles and the load-more button
 * start a DownloadNews task in list mode; its onPostExecute drops the last child of the summary
 * layout and calls displayNewsArticles, which appends one row per message and a new load-more
 * button while pages remain. Tapping a row stores the post id and flips forward. onAnimationEnd
 * then schedules a post-mode task whose result displayPostDetails renders into the web view. The
 * tasks write shared fields (mActionType, mCurrentUrl, mActivity) that the later steps read back.
 */
package com.lorbetro.feeds.news;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.imageloader.ImageLoader;
import com.lorbetro.R;
import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.feeds.RestClient;
import com.lorbetro.feeds.general.PostDetailsMessage;
import com.lorbetro.feeds.general.PostDetailsParser;
import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.ImageHelper;
import com.lorbetro.utils.WebHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class NewsListLoader implements Animation.AnimationListener {
	/**
	 * The "$" is replaced by the post id in the DownloadNews constructor after the model parameter
	 * has been appended, e.g. "...?id_post=123&model=iphone3".
	 */
	private static final String NEWS_POST_URL = "https://news.example/iphone_feed/?id_post=$";
	/**
	 * Next list page to request; it is appended to the list URL, advanced after each non-empty
	 * page is shown, and reset to 1 on refresh.
	 */
	private int mApiPageNumber = 1;
	private Context mContext;
	private Activity mActivity;
	private ViewFlipper mViewFlipperContent;
	private Resources mResources;
	private CustomProgressDialog mDialog;
	private LinearLayout mLinearLayoutNewsSummary;
	private NewsMessagesList mNewsMessagesList;
	private DisplayMetrics mMetrics;
	private String mNewsListUrl;
	private int mActionType;
	private String mCurrentUrl;
	private String mPostDetailsTitle;
	private WebHelper mWebHelper;
	/**
	 * True while flipping back to the list, so onAnimationEnd does not start a post download.
	 */
	private Boolean mHistoryBack = false;
	/**
	 * Set when a post load is scheduled and cleared at the end of every onPostExecute. Both the in
	 * and the out animation report to this listener, so onAnimationEnd runs twice per flip, and
	 * this flag lets only the first call schedule a load.
	 */
	private Boolean mProcessing = false;
	private PostDetailsMessage mPostDetailsMessage;
	private boolean mIsTablet;
	/**
	 * The first page after construction or a refresh is shown without auto-scrolling; later pages
	 * scroll down to the new rows.
	 */
	private Boolean mInitialListLoad = true;
	/**
	 * Digits of the tapped row's view id left after the row id prefix is stripped.
	 */
	private String mCurrentPostId;

	/**
	 * Child indices of the content flipper; onAnimationEnd compares the displayed child against
	 * POST_DETAILS.
	 */
	private static class NewsViews {
		public static final int NEWS_LIST = 0;
		public static final int POST_DETAILS = 1;
	}

	/**
	 * The flipper is looked up through the activity's parent's parent, so the activity must sit
	 * two levels deep in parent activities or this throws a NullPointerException.
	 */
	public NewsListLoader (Activity activity, Resources resources,
			LinearLayout linearLayoutNewsSummary, String newsListUrl,
			int perPage, String postDetailsTitle) {
		// setup resources objects
		this.mActivity = activity;
		this.mContext = activity;
		this.mResources = resources;

		// setup objects
		this.mLinearLayoutNewsSummary = linearLayoutNewsSummary;
		this.mNewsListUrl = newsListUrl;
		this.mPostDetailsTitle = postDetailsTitle;

		this.mIsTablet = CommonActions.getIsTablet();

		// find the content view flipper
		this.mViewFlipperContent = (ViewFlipper) this.mActivity.getParent()
				.getParent().findViewById(R.id.viewFlipperContent);

		// setup web helper
		this.mWebHelper = new WebHelper(this.mActivity,
				this.mViewFlipperContent, this.mResources, this.mDialog);
		// The post-details web view is created once here; rebindWebViewActions only reapplies its
		// setup.
		this.mWebHelper.createWebViewPostDetails();
	}

	public void rebindWebViewActions () {
		this.mWebHelper.setupWebView();
	}

	/**
	 * With refresh true, paging restarts at page 1 and all rows are removed. With refresh false
	 * after the last task was a post load, that post is requested again instead of the list.
	 */
	public void loadNewsArticles (Boolean refresh) {
		try {
			if (refresh) {
				this.mApiPageNumber = 1;
				this.mInitialListLoad = true;
				this.mLinearLayoutNewsSummary.removeAllViews();
			}
			// a retry after a failed post load loads that post again
			boolean retryPost = !refresh && this.mActionType == ACTION_TYPE_NEWS_POST;
			// mCurrentUrl already has the id substituted, so replacing "$" again in the
			// constructor leaves it unchanged.
			new DownloadNews (this.mActivity, retryPost ? ACTION_TYPE_NEWS_POST : ACTION_TYPE_NEWS_LIST,
					retryPost ? this.mCurrentUrl : this.mNewsListUrl, this.mCurrentPostId).execute();
		} catch (Throwable t) {
			// Failures are only logged; the caller is not told.
			Log.e("loadNewsArticles - Error: ", t.getMessage(), t);
		}
	}

	/**
	 * Reads mNewsMessagesList, which doInBackground filled, and appends the rows to the summary
	 * layout without clearing what is already there.
	 */
	private void displayNewsArticles () {
		ArrayList<NewsMessage> newsMessages = this.mNewsMessagesList
				.getNewsMessages();
		int apiPageCount = this.mNewsMessagesList.getPageCount();

		// setup view metrics
		mMetrics = new DisplayMetrics();
		// Kept in a field because scrollToNextRecords uses the screen height.
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

		float tabletMultiplier = CommonActions.getTabletMultiplier();

		// build news summary items
		int shadowPatchSpace = CommonActions.getPixelsSizeForDip(mActivity,
				5);
		int frameWidth = CommonActions.getPixelsSizeForDip(mContext,
				mResources
						.getInteger(R.integer.int_news_image_frame_width_spacer));

		// Dip-converted sizes are scaled by the tablet multiplier; the thumb sizes below are
		// doubled in raw resource units instead.
		if (this.mIsTablet) {
			frameWidth = Math.round(frameWidth * tabletMultiplier);
		}
		int thumbWidth, thumbHeight;
		if (this.mIsTablet) {
			thumbWidth = mResources
					.getInteger(R.integer.int_news_summary_thumb_width) * 2;
			thumbHeight = mResources
					.getInteger(R.integer.int_news_summary_thumb_height) * 2;
		}
		else {
			thumbWidth = mResources
					.getInteger(R.integer.int_news_summary_thumb_width);
			thumbHeight = mResources
					.getInteger(R.integer.int_news_summary_thumb_height);
		}
		int thumbMargin = CommonActions.getPixelsSizeForDip(mContext,
				mResources.getInteger(R.integer.int_image_frame_margin));
		if (this.mIsTablet) {
			thumbMargin = Math.round(thumbMargin * tabletMultiplier);
		}

		// An empty page adds nothing: no rows, no page advance, no load-more button, and
		// mInitialListLoad stays as it was.
		if (newsMessages.size() > 0) {
			for (NewsMessage message : newsMessages) {
				// setup row items
				RelativeLayout relativeLayout = new RelativeLayout(mContext);
				// The id is the prefix digits followed by the message id, parsed as an int: prefix
				// 7 and id 123 give "7123" and 7123. A result beyond int range throws
				// NumberFormatException, which onPostExecute treats as a failed load.
				relativeLayout
						.setId(Integer.parseInt(String
								.valueOf(mResources
										.getInteger(R.integer.int_news_list_item_row_relative_id_prefix))
								+ message.getId()));
				relativeLayout.setPadding(
						CommonActions.getPixelsSizeForDip(mContext, 5), 0, 0,
						CommonActions.getPixelsSizeForDip(mContext, 10));
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				relativeLayout.setLayoutParams(lp);

				// add action to relative layout
				relativeLayout.setOnClickListener(new View.OnClickListener() {
					// Only resets the details view, records the id and flips; the download starts
					// in onAnimationEnd once the flip finishes.
					public void onClick (View view) {
						// reset post details page
						resetPostDetails();

						// animate flipper to post details
						Animation animationSet = CommonActions
								.inFromRightAnimation();
						mViewFlipperContent.setInAnimation(animationSet);
						// Both animations get this listener, which is why onAnimationEnd fires
						// twice per flip.
						animationSet.setAnimationListener(NewsListLoader.this);
						animationSet = CommonActions.outToLeftAnimation();
						animationSet.setAnimationListener(NewsListLoader.this);
						mViewFlipperContent.setOutAnimation(animationSet);

						// load post details
						mCurrentPostId = String.valueOf(view.getId());
						int relativeIdPrefixCount = String.valueOf(
								mResources
										.getInteger(R.integer.int_news_list_item_row_relative_id_prefix))
								.length();
						// Strips as many leading characters as the prefix has digits: with prefix
						// 7, view id 7123 gives "123".
						mCurrentPostId = mCurrentPostId.substring(
								relativeIdPrefixCount, mCurrentPostId.length());

						// Cleared so the upcoming onAnimationEnd treats this as a forward flip and
						// loads the post.
						mHistoryBack = false;
						mViewFlipperContent.showNext();
					}
				});

				// add thumb to image frame
				ImageView imageView = ImageHelper
						.getBorderedImageViewOptimized(mContext, thumbWidth,
								thumbHeight, frameWidth);

				// Each frame side adds the shadow space once and the frame width twice: a thumb of
				// 80 with shadow 5 and frame 3 gives 80 + 5 + 6 = 91.
				LinearLayout linearLayout = ImageHelper
						.getBorderedImageFrameOptimized(
								mContext,
								mResources
										.getDrawable(R.drawable.shadow_right_bottom),
								thumbWidth + shadowPatchSpace + (frameWidth * 2),
								thumbHeight + shadowPatchSpace
										+ (frameWidth * 2), thumbMargin, true);
				// The frame gets an id from its own prefix so the text views can be placed
				// RIGHT_OF it.
				linearLayout
						.setId(Integer.parseInt(String.valueOf(mResources
								.getInteger(R.integer.int_news_summary_id_prefix))
								+ message.getId()));
				linearLayout.addView(imageView);

				relativeLayout.addView(linearLayout);

				// trim the snippet so title and snippet fit the length limit
				int maxReviewTitleLength;
				if (this.mIsTablet) {
					maxReviewTitleLength = 290 * 2;
				}
				else {
					maxReviewTitleLength = 290 - 50;
				}
				int textLengthLimit = 0;
				String titleText = message.getName();
				textLengthLimit += titleText.length();
				String snippetText = message.getSnippetIntro();
				textLengthLimit += snippetText.length();
				if (textLengthLimit > maxReviewTitleLength) {
					// Only the snippet is cut: title 100 plus snippet 200 exceeds 240, so the
					// snippet keeps 140 characters plus "...". A title at or over the limit leaves
					// just "...".
					snippetText = snippetText.substring(0,
							Math.max(0, maxReviewTitleLength - titleText.length()))
							+ "...";
				}

				int textPadding = 5;
				int titlePaddingBottom = 2;
				if (mIsTablet) {
					textPadding = Math.round(5 * tabletMultiplier);
					titlePaddingBottom = 4;
				}
				int titleStyle = R.style.text_brown_small_2_bold;
				int snippetStyle = R.style.text_black_small_2;
				if (mIsTablet) {
					titleStyle = R.style.text_brown_small_2_bold_tablet;
					snippetStyle = R.style.text_black_small_2_tablet;
				}

				// add news summary title
				TextView textViewOtherTitle = new TextView(mContext);
				textViewOtherTitle.setPadding(CommonActions
						.getPixelsSizeForDip(mContext, textPadding), 0,
						CommonActions.getPixelsSizeForDip(mContext,
								textPadding), CommonActions
								.getPixelsSizeForDip(mContext,
										titlePaddingBottom));
				// The title needs an id because the snippet's BELOW rule refers to it.
				textViewOtherTitle
						.setId(Integer.parseInt(String.valueOf(mResources
								.getInteger(R.integer.int_brands_other_title_id_prefix))
								+ message.getId()));
				textViewOtherTitle.setTextAppearance(mContext,
						titleStyle);
				textViewOtherTitle.setText(Html.fromHtml(titleText));
				RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				relativeLayoutParams.addRule(RelativeLayout.RIGHT_OF,
						linearLayout.getId());
				textViewOtherTitle.setLayoutParams(relativeLayoutParams);
				relativeLayout.addView(textViewOtherTitle);

				// add snippet content text
				TextView textViewSnippet = new TextView(mContext);
				textViewSnippet.setPadding(
						CommonActions.getPixelsSizeForDip(mContext,
								textPadding), 0,
						CommonActions.getPixelsSizeForDip(mContext,
								textPadding), 0);
				textViewSnippet.setTextAppearance(mContext, snippetStyle);
				textViewSnippet.setText(Html.fromHtml(snippetText));
				relativeLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				relativeLayoutParams.addRule(RelativeLayout.RIGHT_OF,
						linearLayout.getId());
				relativeLayoutParams.addRule(RelativeLayout.BELOW,
						textViewOtherTitle.getId());
				textViewSnippet.setLayoutParams(relativeLayoutParams);
				relativeLayout.addView(textViewSnippet);

				// set news summary thumb
				ImageLoader imageLoader = new ImageLoader();
				// A separate ImageLoader is created for each row and binds the message's list
				// image URL to that row's thumbnail.
				imageLoader.bind(imageView, message.getListImage(), null);
				mLinearLayoutNewsSummary.addView(relativeLayout);
			}

			// add load more button if api page count is greater than current
			// load
			mApiPageNumber++;
			if (mApiPageNumber <= apiPageCount) {
				Button buttonLoadMore = new Button(this.mContext);
				buttonLoadMore.setText(this.mResources
						.getString(R.string.btn_load_more_results));
				int buttonLoadMoreStyle = R.style.text_white_small_1_bold;
				if (mIsTablet) {
					buttonLoadMoreStyle = R.style.text_white_small_1_bold_tablet;
				}
				int padding = 8;
				if (mIsTablet) {
					padding = Math.round(8 * tabletMultiplier);
				}
				buttonLoadMore.setTextAppearance(this.mActivity,
						buttonLoadMoreStyle);
				buttonLoadMore.setPadding(CommonActions.getPixelsSizeForDip(
						this.mActivity, padding), CommonActions
						.getPixelsSizeForDip(this.mActivity, padding),
						CommonActions.getPixelsSizeForDip(
								this.mActivity, padding),
						CommonActions.getPixelsSizeForDip(this.mActivity,
								padding));
				buttonLoadMore
						.setBackgroundDrawable(this.mResources
								.getDrawable(R.drawable.content_button_selector));
				TableRow.LayoutParams trLayoutParams = new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);
				trLayoutParams.leftMargin = CommonActions.getPixelsSizeForDip(
						this.mActivity, 10);
				trLayoutParams.rightMargin = CommonActions
						.getPixelsSizeForDip(this.mActivity, 10);
				trLayoutParams.topMargin = CommonActions.getPixelsSizeForDip(
						this.mActivity, 8);
				trLayoutParams.bottomMargin = CommonActions
						.getPixelsSizeForDip(this.mActivity, 10);
				buttonLoadMore.setLayoutParams(trLayoutParams);
				// The button is always the last child, which is why the next list load removes the
				// last child before appending rows.
				mLinearLayoutNewsSummary.addView(buttonLoadMore);
				buttonLoadMore.setOnClickListener(new View.OnClickListener() {
					public void onClick (View view) {
						// Requests mApiPageNumber, already advanced above; the post id is null
						// because list mode never uses it.
						new DownloadNews (mActivity, ACTION_TYPE_NEWS_LIST,
								mNewsListUrl, null).execute();
					}
				});
			}

			// auto scroll to new records as they load unless the initial
			// records are loading
			if (!mInitialListLoad) {
				scrollToNextRecords();
			}
			else {
				mInitialListLoad = false;
			}
		}
	}

	/**
	 * The summary layout's parent must be a ScrollView, or the cast throws ClassCastException.
	 */
	private void scrollToNextRecords () {
		int delayInMilli = 600;
		final ScrollView scrollViewNewsSummary = (ScrollView) this.mLinearLayoutNewsSummary
				.getParent();
		// Fling velocity is the screen height plus 5 percent using integer division: 800 px gives
		// 800 + 8 * 5 = 840.
		final int flingAmount = mMetrics.heightPixels + ((mMetrics.heightPixels / 100) * 5);
		scrollViewNewsSummary.postDelayed(new Runnable() {
			public void run () {
				scrollViewNewsSummary.fling(flingAmount);
			}
		}, delayInMilli);
	}

	/**
	 * Uses mPostDetailsMessage from the latest post task: it wires the back and comments buttons,
	 * builds an HTML page from the post name, date and content, and loads it into the web view.
	 */
	private void displayPostDetails () {
		// comments container
		final LinearLayout linearLayoutCommentsOuterContainer = (LinearLayout) this.mViewFlipperContent
				.findViewById(R.id.linearLayoutCommentsOuterContainer);

		// setup post details title bar
		Button buttonPostDetailsTitleBarBack = (Button) this.mViewFlipperContent
				.findViewById(R.id.buttonPostDetailsTitleBarBack);
		buttonPostDetailsTitleBarBack.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {

				// switch to news list
				Animation animationSet = CommonActions
						.inFromLeftAnimation();
				mViewFlipperContent.setInAnimation(animationSet);
				animationSet.setAnimationListener(NewsListLoader.this);
				animationSet = CommonActions.outToRightAnimation();
				animationSet.setAnimationListener(NewsListLoader.this);
				mViewFlipperContent.setOutAnimation(animationSet);
				// Comments are hidden on the way back so the next post opens with them closed.
				linearLayoutCommentsOuterContainer.setVisibility(View.INVISIBLE);

				// pause any playing video
				mWebHelper.pauseWebView();
				// Makes the onAnimationEnd calls for this backward flip skip the post download.
				mHistoryBack = true;
				mViewFlipperContent.showPrevious();
			}
		});
		TextView textViewPostDetailsTitleText = (TextView) this.mViewFlipperContent
				.findViewById(R.id.textViewPostDetailsTitleText);
		textViewPostDetailsTitleText.setText(this.mPostDetailsTitle);

		String html = "<html><head><title>Runway Feed - Post Details</title>";
		html += "<meta name=\"viewport\" content=\"width=device-width, target-densitydpi=medium-dpi, user-scalable=no\" />";
		html += "<style type=\"text/css\"> a { color:#1C6DAA; } h3 { margin: 0 0 0 0; padding: 0 0 0 0;</style></head><body>";
		// The same three-character sequence is replaced with "-" in both the name and the content.
		html += "<h3>"
				+ this.mPostDetailsMessage.getName().replace("\u00e2\u02c6\u2019", "-")
				+ "</h3>";
		html += "<em>" + this.mPostDetailsMessage.getDate() + "</em>";
		String htmlEnd = "</body></html>";

		StringBuilder builder = new StringBuilder();
		String postContent = this.mPostDetailsMessage.getPostContent()
				.replace("\u00e2\u02c6\u2019", "-");
		postContent = postContent.replace("\"//", "\"http://");
		builder.append(html).append(postContent).append(htmlEnd);

		// Taken from the unmodified post content and handed to the comments box along with the
		// post's id, name and URL.
		String imageUrl = WebHelper
				.getFirstImageFromHtmlString(this.mPostDetailsMessage
						.getPostContent());

		// create comments container
		linearLayoutCommentsOuterContainer.removeAllViews();
		LinearLayout linearLayoutCommentsContainer = CommonActions
				.CreateCommentsControlBox(this.mActivity, this.mResources,
						this.mPostDetailsMessage.getId(),
						R.drawable.tf_bg, 0, 0, 0, 0,
						this.mPostDetailsMessage.getName(),
						this.mPostDetailsMessage.getUrlPost(), imageUrl);
		linearLayoutCommentsOuterContainer
				.addView(linearLayoutCommentsContainer);

		// setup post details show/hide comments
		Button buttonPostDetailsTitleBarShowHideCommentsControl = (Button) this.mViewFlipperContent
				.findViewById(R.id.buttonPostDetailsTitleBarShowHideCommentsControl);
		buttonPostDetailsTitleBarShowHideCommentsControl
				.setOnClickListener(new View.OnClickListener() {
					public void onClick (View v) {
						// toggle comments container
						if (linearLayoutCommentsOuterContainer.getVisibility() == View.VISIBLE) {
							linearLayoutCommentsOuterContainer
									.setVisibility(View.INVISIBLE);
						}
						else {
							linearLayoutCommentsOuterContainer
									.setVisibility(View.VISIBLE);
						}
					}
				});

		// load html into webview
		this.mWebHelper.loadPostDetailsUrl(builder.toString());
	}

	/**
	 * Empties the title and the web view before the forward flip starts.
	 */
	private void resetPostDetails () {
		// clear title bar
		TextView textViewPostDetailsTitleText = (TextView) this.mViewFlipperContent
				.findViewById(R.id.textViewPostDetailsTitleText);
		textViewPostDetailsTitleText.setText("");

		// reset web view
		this.mWebHelper.setFirstPageLoad(true);
		this.mWebHelper.loadPostDetailsUrl("");
	}

	// ------------ BEGIN
	// ANIMATIONS-----------------------------------------------------------//

	public void onAnimationEnd (Animation animation) {
		// Runs only on a forward flip that ended on the details view while no post load is
		// pending; the second animation's call is stopped by mProcessing.
		if (!this.mHistoryBack && !this.mProcessing
				&& this.mViewFlipperContent.getDisplayedChild() == NewsViews.POST_DETAILS) {
			mProcessing = true;
			final String modelParam;
			// Tablets ask for the iphone4 model and phones for iphone3.
			if (this.mIsTablet) {
				modelParam = "&model=iphone4";
			}
			else {
				modelParam = "&model=iphone3";
			}
			// onAnimationEnd runs on the UI thread, so this Handler posts back to it, and the task
			// starts 200 ms later.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run () {
					// mCurrentPostId stays null until a row has been tapped.
					if (mCurrentPostId != null) {
						new DownloadNews (mActivity,
								ACTION_TYPE_NEWS_POST, NEWS_POST_URL
										+ modelParam, mCurrentPostId)
								.execute();
					}
				}
			}, 200);
		}
	}

	public void onAnimationRepeat (Animation animation) {
	}

	public void onAnimationStart (Animation animation) {
	}

	// ------------ END ANIMATIONS-----------------------------------------//

	// ----------------- BEGIN ANDROID
	// PROCESS------------------------------------------------ //

	private final static int ACTION_TYPE_NEWS_LIST = 0;
	private final static int ACTION_TYPE_NEWS_POST = 1;

	/**
	 * The constructor writes outer fields rather than its own, so all tasks share them and each
	 * later step reads whatever the latest constructed task set.
	 */
	private class DownloadNews extends AsyncTask<String, Void, Boolean> {
		public DownloadNews (Activity activity, int actionType,
				String currentUrl, String currentPostId) {
			mActivity = activity;
			mCurrentUrl = currentUrl;
			mActionType = actionType;
			if (mActionType == ACTION_TYPE_NEWS_POST) {
				mCurrentUrl = mCurrentUrl.replace("$", currentPostId);
			}
		}

		@Override
		protected void onPreExecute () {
			// show the progress dialog
			if (!mActivity.isFinishing()) {
				// The dialog is shown on the parent activity; if the activity is finishing, none
				// is shown and mDialog keeps its earlier value.
				mDialog = CustomProgressDialog.show(mActivity.getParent(),
						null, null, true);
			}
		}

		@Override
		protected Boolean doInBackground (String... strings) {
			Boolean success = true;
			String mXmlHttpResourceString = null;

			try {
				switch (mActionType) {
					// load news list results
					case ACTION_TYPE_NEWS_LIST:
						// The page number is appended directly to the list URL, so mNewsListUrl
						// must end where a page value belongs.
						mXmlHttpResourceString = RestClient
								.loadHttpResourceString(mCurrentUrl
										+ mApiPageNumber, true, mResources
										.getString(R.string.api_credentials_username),
										mResources
												.getString(R.string.api_credentials_password),
										null);
						mNewsMessagesList = NewsMessageListParser
								.parse(mXmlHttpResourceString);
						break;
					// load post details results
					case ACTION_TYPE_NEWS_POST:
						mXmlHttpResourceString = RestClient
								.loadHttpResourceString(mCurrentUrl, true,
										mResources
												.getString(R.string.api_credentials_username),
										mResources
												.getString(R.string.api_credentials_password),
										null);
						mPostDetailsMessage = PostDetailsParser
								.parse(mXmlHttpResourceString);
						break;
				}
			} catch (RuntimeException e) {
				Log.e("doInBackground error: ", e.toString());
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute (Boolean success) {
			if (success) {
				try {
					switch (mActionType) {
						case ACTION_TYPE_NEWS_LIST:

							// remove the load more button to display fresh list
							// of items
							if (mActionType == ACTION_TYPE_NEWS_LIST) {
								// After a page with more pages to come, this last child is the
								// load-more button.
								if (mLinearLayoutNewsSummary.getChildCount() > 0) {
									mLinearLayoutNewsSummary
											.removeViewAt(mLinearLayoutNewsSummary
													.getChildCount() - 1);
								}
							}
							displayNewsArticles();
							break;
						case ACTION_TYPE_NEWS_POST:
							displayPostDetails();
							break;
					}
				} catch (Exception e) {
					// treat display errors as a failed load
					success = false;
				}
			}

			// dismiss progress dialog
			if (mDialog != null && mDialog.isShowing()) {
				// The dialog is closed before the error callback runs.
				mDialog.dismiss();
			}

			if (!success) {
				Method callbackMethod;
				try {
					// let the hosting activity handle the connection error
					callbackMethod = mActivity.getClass().getMethod(
							"handleConnectionException");
					callbackMethod.invoke(mActivity);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}

			// make sure we can process again
			mProcessing = false;
		}
	}

}

// ----------------- END ANDROID PROCESS------------------------------------------------ //
