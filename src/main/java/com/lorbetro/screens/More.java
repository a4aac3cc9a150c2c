/*
 * Hosts a secondary menu screen whose sub-pages (settings, about, help, join us, contributors,
 * friends) are children of one ViewFlipper, switched by index with slide animations. onCreate
 * picks a phone or tablet layout, forwards lifecycle calls to the Facebook UiLifecycleHelper, and
 * wires the buttons only when the connectivity check passes; otherwise the view fields stay null,
 * and onBackPressed and onResume check for that. Other entries leave the screen: browser links,
 * email composers, the live wallpaper chooser, a comment screen, a favorites screen and a
 * search-results screen fed from the search box. The settings page clears stored Facebook and
 * Twitter logins, and onResume re-reads both on every resume to enable or disable the clear
 * buttons.
 */
package com.lorbetro.screens;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.restfb.util.StringUtils;
import com.lorbetro.R;
import com.lorbetro.feeds.twitter.TwitterUtils;
import com.lorbetro.utils.CommonActions;

import java.net.URLEncoder;

public class More extends BaseActivity implements Animation.AnimationListener {
	
	/**
	 * Application-context resources, fetched in onCreate before the connectivity check; the click
	 * handlers use them to look up link, email and label strings when clicked.
	 */
	private Resources mResources;
	
	private ViewFlipper mViewFlipperMore;
	private LinearLayout mLinearLayoutMore;
	
	private InputMethodManager mInputMethodManagerSearch;
	
	private EditText mEditTextSearchBox;
	
	private Button mButtonCancelSearchLorbeTro;
	
	/**
	 * Both help buttons pass this identifier to the comment screen: the post button with true, the
	 * view-recent button with false.
	 */
	private static final String HELP_ARTICLE_ID = "22784";
	
	
	/**
	 * Values 0 to 6 are ViewFlipper child indices, so they must match the order of the flipper's
	 * children in both layouts; 7 and 8 are not flipper pages and are used only as request codes
	 * for startActivityForResult.
	 */
	private static class MoreViews {
		
		public static final int MORE = 0;			//0
		public static final int SETTINGS = 1;		//1
		public static final int ABOUT = 2;			//2
		public static final int HELP = 3;			//3
		public static final int JOIN_US = 4;		//4
		public static final int CONTRIBUTORS = 5;	//5
		public static final int FRIENDS = 6;		//6
		public static final int SEARCH_RESULTS = 7;	//7
		public static final int FAVORITES = 8;		//8
		
	}
	
	
	/**
	 * Each clear button is enabled with one label while a login is stored, and disabled with
	 * another label when none is stored; resetSettingsClearButton sets both.
	 */
	private Button mButtonSettingsFacebookClear;
	private Button mButtonSettingsTwitterClear;
	
	private SharedPreferences mSharedPreferences;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		final boolean mIsTablet = CommonActions.getIsTablet();
		
		// Both layouts must contain every id looked up in setupMore, because the found views are
		// used without null checks.
		setContentView(mIsTablet ? R.layout.more_tablet : R.layout.more);
		
		// Created before the connectivity check so that onResume, onPause and onDestroy can
		// forward to it even when the screen was never set up; null is passed as the callback, so
		// session changes are not reported to this activity through it.
		uiHelper = new UiLifecycleHelper(this, null);
	    uiHelper.onCreate(savedInstanceState);
		
		mResources = getApplicationContext().getResources();
		
		// When this check fails, setupMore never runs and every view field and mSharedPreferences
		// stay null.
		if (CommonActions.checkPhoneConnectivity(this, mResources, this)) {
			setupMore();
		}
		
	}

	
	//Facebook
	private UiLifecycleHelper uiHelper;

	
	@Override
	public void onResume() {
		super.onResume();	
		uiHelper.onResume();
		
		// Runs on every resume, not just once, so the clear buttons reflect a login or logout that
		// happened while this screen was hidden. Offline at onCreate, the screen was never set up.
		if (mLinearLayoutMore != null) {
			checkFacebookLoginCredentials();
			checkTwitterLoginCredentials();
		}
	}
	
	@Override
	public void onPause() {
	   super.onPause();
	   uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	
	
	@Override
	public void onBackPressed() {
		
		// A null flipper means setup never ran, so the screen is treated as top level and closes.
		// Example: showing HELP (3) takes the default branch and slides back to MORE (0); showing
		// MORE finishes the activity.
		switch (mViewFlipperMore == null ? MoreViews.MORE : mViewFlipperMore.getDisplayedChild()) {
		
			case MoreViews.MORE: {
				finish();
			} break;
			
			default: {
				assignAnimationLeftToRight();
				mViewFlipperMore.setDisplayedChild(MoreViews.MORE);
			}
			
		}
		
	}
	
	
	private void setupMore() {
		
		mLinearLayoutMore = (LinearLayout) findViewById(R.id.linearLayoutMore);
		mViewFlipperMore = (ViewFlipper) mLinearLayoutMore.findViewById(R.id.viewFlipperMore);
		
		final LinearLayout mLinearLayoutSettingsButtonContainer = (LinearLayout) findViewById(R.id.linearLayoutSettingsButtonContainer);
		final Button mButtonSettingsTitleBarBack = (Button) mLinearLayoutMore.findViewById(R.id.buttonSettingsTitleBarBack);
		
		// Kept in fields because setupSettings, called at the end of this method, attaches their
		// listeners, and onResume updates them later.
		mButtonSettingsFacebookClear = (Button) mLinearLayoutMore.findViewById(R.id.buttonSettingsFacebookClear);
		mButtonSettingsTwitterClear = (Button) mLinearLayoutMore.findViewById(R.id.buttonSettingsTwitterClear);
		
		final LinearLayout mLinearLayoutAboutButtonContainer = (LinearLayout) findViewById(R.id.linearLayoutAboutButtonContainer);
		final Button mButtonAboutTitleBarBack = (Button) mLinearLayoutMore.findViewById(R.id.buttonAboutTitleBarBack);
		
		final LinearLayout mLinearLayoutHelpButtonContainer = (LinearLayout) findViewById(R.id.linearLayoutHelpButtonContainer);
		final Button mButtonHelpTitleBarBack = (Button) mLinearLayoutMore.findViewById(R.id.buttonHelpTitleBarBack);
		final TextView mTextViewIntroTitleText2 = (TextView) mLinearLayoutMore.findViewById(R.id.textViewIntroTitleText2);
		final TextView mTextViewIntroTitleText4 = (TextView) mLinearLayoutMore.findViewById(R.id.textViewIntroTitleText4);
		final Button mButtonEmailLorbeTro = (Button) mLinearLayoutMore.findViewById(R.id.buttonEmailLorbeTro);
		final Button mButtonViewRecentHelpComments = (Button) mLinearLayoutMore.findViewById(R.id.buttonViewRecentHelpComments);
		final Button mButtonPostHelpComment = (Button) mLinearLayoutMore.findViewById(R.id.buttonPostHelpComment);
		final ImageButton mImageButtonFacebook = (ImageButton) mLinearLayoutMore.findViewById(R.id.imageButtonFacebook1);
		final ImageButton mImageButtonTwitter = (ImageButton) mLinearLayoutMore.findViewById(R.id.imageButtonTwitter1);
		
		final LinearLayout mLinearLayoutJoinUsButtonContainer = (LinearLayout) findViewById(R.id.linearLayoutJoinUsButtonContainer);
		final Button mButtonJoinUsTitleBarBack = (Button) mLinearLayoutMore.findViewById(R.id.buttonJoinUsTitleBarBack);
		
		final LinearLayout mLinearLayoutContributorsButtonContainer = (LinearLayout) findViewById(R.id.linearLayoutContributorsButtonContainer);
		final Button mButtonContributorsTitleBarBack = (Button) mLinearLayoutMore.findViewById(R.id.buttonContributorsTitleBarBack);
		
		final LinearLayout mLinearLayoutFriendsButtonContainer = (LinearLayout) findViewById(R.id.linearLayoutFriendsButtonContainer);
		final Button mButtonFriendsTitleBarBack = (Button) mLinearLayoutMore.findViewById(R.id.buttonFriendsTitleBarBack);
		
		// Stored so hideSearchKeyboard can dismiss the soft keyboard after a search or cancel.
		mInputMethodManagerSearch = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		final LinearLayout mLinearLayoutFavoritesButtonContainer = (LinearLayout) mLinearLayoutMore.findViewById(R.id.linearLayoutFavoritesButtonContainer);
		
		final LinearLayout mLinearLayoutAboutProgramming = (LinearLayout) mLinearLayoutMore.findViewById(R.id.linearLayoutAboutProgramming);
		
		final LinearLayout mLinearLayoutWallpapersButtonContainer = (LinearLayout) mLinearLayoutMore.findViewById(R.id.linearLayoutWallpapersButtonContainer);
		
		//Main Menu
		mLinearLayoutSettingsButtonContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The animations must be set before setDisplayedChild, since the flipper uses
				// whatever in and out animations it holds at the moment of the switch; moving into
				// a page slides right to left, and every back button slides left to right.
				assignAnimationRightToLeft();
				mViewFlipperMore.setDisplayedChild(MoreViews.SETTINGS);
			}
			
		});
		
		// Each title bar back button does what onBackPressed does for a sub-page: slide back to
		// the MORE page.
		mButtonSettingsTitleBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				assignAnimationLeftToRight();
				mViewFlipperMore.setDisplayedChild(MoreViews.MORE);
			}
			
		});
		
		
		mLinearLayoutAboutButtonContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				assignAnimationRightToLeft();
				mViewFlipperMore.setDisplayedChild(MoreViews.ABOUT);
			}
			
		});
		
		mButtonAboutTitleBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				assignAnimationLeftToRight();
				mViewFlipperMore.setDisplayedChild(MoreViews.MORE);
			}
			
		});
		
		mLinearLayoutAboutProgramming.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a link from resources in the browser instead of switching pages.
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_ino_techne));
			}
			
		});
		
		mLinearLayoutHelpButtonContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				assignAnimationRightToLeft();
				mViewFlipperMore.setDisplayedChild(MoreViews.HELP);
			}
			
		});
		
		mButtonHelpTitleBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				assignAnimationLeftToRight();
				mViewFlipperMore.setDisplayedChild(MoreViews.MORE);
			}
			
		});
		
		// Html.fromHtml lets these string resources carry inline markup that the TextViews then
		// render styled.
		mTextViewIntroTitleText2.setText(Html.fromHtml(mResources.getString(R.string.more_help_title_text2)));
		mTextViewIntroTitleText4.setText(Html.fromHtml(mResources.getString(R.string.more_help_title_text4)));
		
		mButtonEmailLorbeTro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Only the recipient is filled in; subject, body and attachment are left null for
				// the user to write.
				final String subject = null;
				final String body = null;
				final String imageToShare = null;
				
				final String recipient = mResources.getString(R.string.link_url_tokyo_fashion_on_email);
				
				CommonActions.sendEmail(More.this, recipient, subject, body, imageToShare);
				
			}
			
		});
		
		
		mButtonPostHelpComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both help comment buttons open the same article's comment screen; the boolean
				// distinguishes posting (true) from viewing recent comments (false).
				CommonActions.startCommentActivity(More.this, HELP_ARTICLE_ID, true);
			}
			
		});
		
		mButtonViewRecentHelpComments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.startCommentActivity(More.this, HELP_ARTICLE_ID, false);
			}
			
		});
		
		
		mImageButtonFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_tokyo_fashion_on_facebook));
			}
			
		});
		
		mImageButtonTwitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_tokyo_fashion_on_twitter));
			}
			
		});
		
		
		mLinearLayoutJoinUsButtonContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				assignAnimationRightToLeft();
				mViewFlipperMore.setDisplayedChild(MoreViews.JOIN_US);
			}
			
		});
		
		mButtonJoinUsTitleBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				assignAnimationLeftToRight();
				mViewFlipperMore.setDisplayedChild(MoreViews.MORE);
			}
			
		});
		
		// The Join Us and Friends link buttons are wired in their own methods, looked up through
		// the activity rather than the container.
		setupJoinUsButtons();
		
		
		mLinearLayoutContributorsButtonContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				assignAnimationRightToLeft();
				mViewFlipperMore.setDisplayedChild(MoreViews.CONTRIBUTORS);
			}
			
		});
		
		mButtonContributorsTitleBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				assignAnimationLeftToRight();
				mViewFlipperMore.setDisplayedChild(MoreViews.MORE);
			}
			
		});
		
		// Unlike the page buttons, these views are found through the activity, so their ids must
		// be unique in the whole layout.
		final TextView contributorsText1 = (TextView) findViewById(R.id.contributorsText1);
		contributorsText1.setText(Html.fromHtml(mResources.getString(R.string.contributors_text1)));
		
		final Button contributorsEmail1 = (Button) findViewById(R.id.contributorsEmail1);
		contributorsEmail1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				final String email1 = mResources.getString(R.string.link_url_tokyo_fashion_on_email);
				
				CommonActions.sendEmail(More.this, email1, null, null, null);
				
			}
			
		});
		
		
		mLinearLayoutFriendsButtonContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				assignAnimationRightToLeft();
				mViewFlipperMore.setDisplayedChild(MoreViews.FRIENDS);
			}
			
		});
		
		mButtonFriendsTitleBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				assignAnimationLeftToRight();
				mViewFlipperMore.setDisplayedChild(MoreViews.MORE);
			}
			
		});
		
		setupFriendsButtons();
		
		
		mLinearLayoutFavoritesButtonContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Favorites is a separate activity, not a flipper page, so no slide animation is
				// set here.
				displayFavoritesView();
			}
			
		});
		
		mLinearLayoutWallpapersButtonContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hands off to the system's live wallpaper chooser; this screen stays underneath.
				final Intent mIntent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				startActivity(mIntent);
				
			}
			
		});
		
		//Search
		mButtonCancelSearchLorbeTro = (Button) mLinearLayoutMore.findViewById(R.id.buttonCancelSearchLorbeTro);
		
		// The cancel button is visible only while the search box has focus; moving focus away
		// hides it again.
		mEditTextSearchBox = (EditText) findViewById(R.id.editTextSearchBox);
		mEditTextSearchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if (hasFocus) {
					mButtonCancelSearchLorbeTro.setVisibility(View.VISIBLE);
				} else {
					mButtonCancelSearchLorbeTro.setVisibility(View.GONE);
				}
				
			}
			
		});
		
		mEditTextSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Only the keyboard's search action is consumed; any other action returns false so
				// the system applies its default handling.
				boolean handled = false;
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					
					performLorbeTroSearch();
					
					handled = true;
					
				}
				
				return handled;
				
			}
			
		});
		
		
		mButtonCancelSearchLorbeTro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelLorbeTroSearch();
			}
			
		});
		
		// Must run after the clear button fields are assigned above, since it attaches listeners
		// to them and sets mSharedPreferences.
		setupSettings();
		
	}

	
	private void setupSettings() {
		
		mButtonSettingsFacebookClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With no active session, or one already closed, nothing happens and the button
				// keeps its current state.
				final Session session = Session.getActiveSession();
				
				if (session != null && !session.isClosed()) {
					// Closes the session and clears its cached token, so the next check in
					// onResume sees no login and keeps the button disabled.
					session.closeAndClearTokenInformation();
					resetSettingsClearButton(mButtonSettingsFacebookClear, false);
				}
				
			}
		});
		
		
		// checkTwitterLoginCredentials in onResume reads this field, and the field is only set here.
		mSharedPreferences = getSharedPreferences("twitter-session", MODE_PRIVATE);
		
		mButtonSettingsTwitterClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Runs regardless of whether anything was saved, then disables the button because
				// no Twitter login remains.
				TwitterUtils.clearSavedPreferences(mSharedPreferences);
				
				resetSettingsClearButton(mButtonSettingsTwitterClear, false);
				
			}
			
		});
		
	}
	
	
	/**
	 * A login counts as present only if the active session exists, is not closed, and has left the
	 * CREATED state, meaning it has been opened at least once; a session that was built but never
	 * opened leaves the button disabled.
	 */
	private void checkFacebookLoginCredentials() {
		
		final Session session = Session.getActiveSession();
		
		if (session != null && !session.isClosed() && !session.getState().equals(SessionState.CREATED)) {
			resetSettingsClearButton(mButtonSettingsFacebookClear, true);
		} else {
			resetSettingsClearButton(mButtonSettingsFacebookClear, false);
		}
		
	}
	
	
	/**
	 * Reads mSharedPreferences, which setupSettings assigns, so this must only run after setup;
	 * onResume guarantees that through its container null check.
	 */
	private void checkTwitterLoginCredentials() {
		
		if (TwitterUtils.savedPreferencesExist(mSharedPreferences)) {
			resetSettingsClearButton(mButtonSettingsTwitterClear, true);
		} else {
			resetSettingsClearButton(mButtonSettingsTwitterClear, false);
		}
		
	}
	
	
	/**
	 * true enables the button with the text3 label; false disables it with the text2 label. The
	 * Boolean is unboxed, and every caller passes a literal or a non-null comparison result.
	 */
	private void resetSettingsClearButton(Button button, Boolean status) {
		
		if (status) {
			button.setText(R.string.more_settings_title_text3);
			button.setEnabled(true);
		} else {
			button.setText(R.string.more_settings_title_text2);
			button.setEnabled(false);
		}
		
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Returning false keeps the options menu from being shown on this screen.
		return false;
	}
	
	
	private void cancelLorbeTroSearch() {
		
		// Hiding the keyboard first moves focus off the search box, then the box is emptied so the
		// next search starts blank.
		hideSearchKeyboard();
		
		mEditTextSearchBox.setText("");
		
	}
	
	
	private void hideSearchKeyboard() {
		
		// Moving focus to the container, if it accepts focus, takes it from the search box, which
		// makes the focus listener hide the cancel button.
		mLinearLayoutMore.requestFocus();
		
		// Uses the search box's window token, so the keyboard opened for that box is the one
		// dismissed; flag 0 means no extra hide conditions.
		mInputMethodManagerSearch.hideSoftInputFromWindow(mEditTextSearchBox.getWindowToken(), 0);
		
	}
	
	
	private void performLorbeTroSearch() {
		
		// The keyboard is hidden even when the query turns out blank and no search starts.
		hideSearchKeyboard();
		
		final String searchString = mEditTextSearchBox.getText().toString();
		
		// Blank input, such as an empty box, starts no search.
		if (!StringUtils.isBlank(searchString)) {		
			startBrandsActivityForSearchResult(searchString);
		}
		
	}
	
	
	protected void startBrandsActivityForSearchResult(String searchString) {
		
		try {
			
			// Asks the runtime for a collection before launching the results screen.
			System.gc();
			
			Intent i = new Intent(this, BrandsPopup.class);
			i.putExtra("isSearch", true);
			// The query is form-URL-encoded before it is passed on; for example "red dress"
			// becomes "red+dress".
			i.putExtra("searchString", URLEncoder.encode(searchString));
			// SEARCH_RESULTS (7) is used as the request code, outside the flipper range of 0 to 6.
			startActivityForResult(i, MoreViews.SEARCH_RESULTS);
			
		} catch (Exception e) {
			// A failure to start the activity is printed and this screen stays as it was.
			e.printStackTrace();
		}
		
	}
	
	
	private void displayFavoritesView() {
		
		try {
			
			System.gc();
			
			Intent i = new Intent(this, Favorites.class);
			// FAVORITES (8) is the request code; as with search, a launch failure is only printed.
			startActivityForResult(i, MoreViews.FAVORITES);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Each destination has an image button and a text button that do the same thing: the web site,
	 * Twitter, Facebook, Flickr and YouTube pairs open a link in the browser, and the email pair
	 * opens a composer.
	 */
	private void setupJoinUsButtons() {
		
		final ImageButton imageButtonWww = (ImageButton) findViewById(R.id.imageButtonWww);
		imageButtonWww.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_tokyo_fashion));
			}
			
		});
		
		final Button buttonWww = (Button) findViewById(R.id.buttonWww);
		buttonWww.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_tokyo_fashion));
			}
			
		});
		
		
		final ImageButton imageButtonTwitter = (ImageButton) findViewById(R.id.imageButtonTwitter);
		imageButtonTwitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_tokyo_fashion_on_twitter));
			}
			
		});
		
		final Button buttonTwitter = (Button) findViewById(R.id.buttonTwitter);
		buttonTwitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_tokyo_fashion_on_twitter));
			}
			
		});
		
		
		final ImageButton imageButtonFacebook = (ImageButton) findViewById(R.id.imageButtonFacebook);
		imageButtonFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_tokyo_fashion_on_facebook));
			}
			
		});
		
		final Button buttonFacebook = (Button) findViewById(R.id.buttonFacebook);
		buttonFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_tokyo_fashion_on_facebook));
			}
			
		});
		
		
		final ImageButton imageButtonFlickr = (ImageButton) findViewById(R.id.imageButtonFlickr);
		imageButtonFlickr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_tokyo_fashion_on_flickr));
			}
			
		});
		
		final Button buttonFlickr = (Button) findViewById(R.id.buttonFlickr);
		buttonFlickr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_tokyo_fashion_on_flickr));
			}
			
		});
		
		
		final ImageButton imageButtonYouTube = (ImageButton) findViewById(R.id.imageButtonYouTube);
		imageButtonYouTube.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_tokyo_fashion_on_youtube));
			}
			
		});
		
		final Button buttonYouTube = (Button) findViewById(R.id.buttonYouTube);
		buttonYouTube.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.link_url_tokyo_fashion_on_youtube));
			}
			
		});
		
		
		final ImageButton imageButtonEmail = (ImageButton) findViewById(R.id.imageButtonEmail);
		imageButtonEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				final String lorbeTroEmail = mResources.getString(R.string.link_url_tokyo_fashion_on_email);
				final String subject = null;
				final String body = null;
				final String imageToShare = null;
				
				// Same recipient as the help email button; subject, body and attachment stay null.
				CommonActions.sendEmail(More.this, lorbeTroEmail, subject, body, imageToShare);
				
			}
			
		});
		
		final Button buttonEmail = (Button) findViewById(R.id.buttonEmail);
		buttonEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				final String lorbeTroEmail = mResources.getString(R.string.link_url_tokyo_fashion_on_email);
				final String subject = null;
				final String body = null;
				final String imageToShare = null;
				
				CommonActions.sendEmail(More.this, lorbeTroEmail, subject, body, imageToShare);
				
			}
			
		});
		
	}
	
	
	/**
	 * Five numbered entries, each with a title button and a description button that open the same
	 * friends_url_text link of that number.
	 */
	private void setupFriendsButtons() {
		
		final Button friendsTitleButton1 = (Button) findViewById(R.id.friendsTitleButton1);
		friendsTitleButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.friends_url_text1));
			}
			
		});
		
		final Button friendsDescripButton1 = (Button) findViewById(R.id.friendsDescripButton1);
		friendsDescripButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.friends_url_text1));
			}
			
		});
		
		
		final Button friendsTitleButton2 = (Button) findViewById(R.id.friendsTitleButton2);
		friendsTitleButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.friends_url_text2));
			}
			
		});
		
		final Button friendsDescripButton2 = (Button) findViewById(R.id.friendsDescripButton2);
		friendsDescripButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.friends_url_text2));
			}
			
		});
		
		
		final Button friendsTitleButton3 = (Button) findViewById(R.id.friendsTitleButton3);
		friendsTitleButton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.friends_url_text3));
			}
			
		});
		
		final Button friendsDescripButton3 = (Button) findViewById(R.id.friendsDescripButton3);
		friendsDescripButton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.friends_url_text3));
			}
			
		});
		
		
		final Button friendsTitleButton4 = (Button) findViewById(R.id.friendsTitleButton4);
		friendsTitleButton4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.friends_url_text4));
			}
			
		});
		
		final Button friendsDescripButton4 = (Button) findViewById(R.id.friendsDescripButton4);
		friendsDescripButton4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.friends_url_text4));
			}
			
		});
		
		
		final Button friendsTitleButton5 = (Button) findViewById(R.id.friendsTitleButton5);
		friendsTitleButton5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.friends_url_text5));
			}
			
		});
		
		final Button friendsDescripButton5 = (Button) findViewById(R.id.friendsDescripButton5);
		friendsDescripButton5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(More.this, mResources.getString(R.string.friends_url_text5));
			}
			
		});
		
	}
	
	
	/**
	 * The slide animations register this activity as their listener, but none of the three
	 * callbacks act on it.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {}

	
	@Override
	public void onAnimationStart(Animation animation) {}
	
	
	@Override
	public void onAnimationEnd(Animation animation) {}
	
	
	/**
	 * Builds fresh in-from-right and out-to-left animations on each call and sets both on the
	 * flipper, so the next page switch slides forward.
	 */
	private void assignAnimationRightToLeft() {
		
		Animation animationIn = CommonActions.inFromRightAnimation();
		mViewFlipperMore.setInAnimation(animationIn);
		// Setting the listener after setInAnimation still takes effect, because the flipper holds
		// the same Animation object.
		animationIn.setAnimationListener(this);
		
		Animation animationOut = CommonActions.outToLeftAnimation();
		animationOut.setAnimationListener(this);
		mViewFlipperMore.setOutAnimation(animationOut);
		
	}
	
	
	/**
	 * Mirror of assignAnimationRightToLeft, used before every return to the MORE page so the
	 * switch slides backward.
	 */
	private void assignAnimationLeftToRight() {
		
		Animation animationIn = CommonActions.inFromLeftAnimation();
		mViewFlipperMore.setInAnimation(animationIn);
		animationIn.setAnimationListener(this);
		
		Animation animationOut = CommonActions.outToRightAnimation();
		animationOut.setAnimationListener(this);
		mViewFlipperMore.setOutAnimation(animationOut);

	}

}
