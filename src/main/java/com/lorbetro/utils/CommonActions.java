/*
 * Static helpers shared by the app's screens: dialogs for lost connectivity and failed downloads,
 * dip-to-pixel conversion, browser and email intents, slide and fade animations, and saving
 * bitmaps to external storage or the cache directory. setIsTablet must run first, because it fills
 * the static tablet flag and size multiplier that CreateCommentsControlBox reads to scale every
 * dimension of the comment and share box it builds. That box's buttons start the comment screens
 * or the share screens, or they email a link. The email path shows a progress dialog held in a
 * static field, does the file and intent work on a background thread, and dismisses the dialog
 * through a Handler once that work ends.
 */
package com.lorbetro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorbetro.R;
import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.screens.AddComment;
import com.lorbetro.screens.FacebookShare;
import com.lorbetro.screens.ListComment;
import com.lorbetro.screens.TwitterShare;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CommonActions
{	
	/**
	 * Shared between the email button's click listener, which shows it, and the dismissDialog
	 * runnable, which closes whatever dialog is stored here at the time it runs.
	 */
	static CustomProgressDialog mDialog;
	
	/**
	 * handleExceptionToLogCat does not use this tag; it logs under its own fixed literal.
	 */
	public static final String LOG_TAG = CommonActions.class.getName();
	
    /**
     * Stays false until setIsTablet has been called.
     */
    private static boolean _isTablet = false;
    /**
     * Scale factor for tablet dimensions: 1.3 by default, and raised to 2.0 by setIsTablet only
     * for a tablet wider than 600 pixels. No call sets it back to 1.3.
     */
    private static float _tabletMultiplier = 1.3f;
    
    public static boolean getIsTablet()
    {
    	return _isTablet;
    }
    
    public static void setIsTablet(Context c)
    { 	
		// A tablet is any screen whose diagonal is over 6 inches; a failed measurement gives 0,
		// which counts as a phone.
		_isTablet = tabletSize(c) > 6;
		// Display.getWidth is in raw pixels, not dip, so the 600 threshold depends on the screen's
		// density.
		Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(_isTablet && display.getWidth() > 600)
			_tabletMultiplier = 2.0f;
    }
    
    /**
     * Returns the physical screen diagonal in inches, or 0 if reading the metrics throws.
     */
    public static double tabletSize(Context c) {
        double size = 0;
        try {
            DisplayMetrics dm = c.getResources().getDisplayMetrics();
            // Pixels divided by dots per inch give inches on each axis. For example, 1080x1920 at
            // 320 dpi gives 3.375 by 6.0 inches.
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            // Pythagoras on the two sides: sqrt(11.39 + 36) is about 6.88 inches in the example,
            // which setIsTablet treats as a tablet.
            size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
        } catch(Throwable t) {
        }
        return size;
    }
	
	public static float getTabletMultiplier()
    {
    	return _tabletMultiplier;
    }
	
	public static String GetFileNameFromUrl(String url)
	{
		String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
		if(fileName.indexOf('&') >= 0)
			fileName = fileName.substring(0, fileName.indexOf('&'));
		
		return fileName;
	}
	
	/**
	 * Returns false and shows a blocking choice dialog when there is no network, and true
	 * otherwise. It returns at once and does not wait for the user's choice.
	 */
	public static Boolean checkPhoneConnectivity(final Activity activity, final Resources resources, Activity displayActivity)
    {
    	Boolean returnValue = true;
    	if(isOffline(activity))
    	{
			returnValue = false;
			
	        // The menu labels come from resources, and the click handler tells the two choices
	        // apart by comparing against those same strings.
	        String items[] = new String[]{resources.getString(R.string.menu_settings_menu),
	            		resources.getString(R.string.menu_quit_tokyo_fashion)
	            };
	    	
			// The dialog is attached to displayActivity, while the Settings launch and the finish
			// act on activity, so the two may be different screens.
			AlertDialog.Builder builder = new AlertDialog.Builder(displayActivity);
			// Not cancelable, so back cannot dismiss it; the user must pick settings or quit.
			builder.setCancelable(false);
			builder.setTitle(resources.getString(R.string.alert_no_connectivity));
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        // which is the index of the tapped row in items.
			        String selected = items[which];
			        if(selected.equals(resources.getString(R.string.menu_settings_menu)))
			        {
			        	Intent intentSettings = new Intent();
					    intentSettings.setAction(android.provider.Settings.ACTION_SETTINGS);
					    // Opens the system Settings screen without finishing the activity. When
					    // the user returns, the caller has to check connectivity again itself.
					    activity.startActivity(intentSettings);
			        }
			        else if(selected.equals(resources.getString(R.string.menu_quit_tokyo_fashion)))
			        {
			        	activity.finish();
			        }
			    }
			});
			builder.show();
    	}
    	
    	return returnValue;
    }
	
	// Returns true when there is no active or connecting network.
	private static boolean isOffline(Activity activity) {
	    ConnectivityManager cm =
	        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo == null || !netInfo.isConnectedOrConnecting();
	}
	
	public static void handleConnectionException(final Activity activity, final Resources resources, Activity displayActivity)
    {
    	// Same dialog pattern as checkPhoneConnectivity: a non-cancelable list whose rows are
    	// matched by their resource strings. Here the first choice retries instead of opening
    	// settings.
    	String items[] = new String[]{resources.getString(R.string.menu_retry),
        		resources.getString(R.string.menu_quit_tokyo_fashion)
        };
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(displayActivity);
		builder.setCancelable(false);
		builder.setTitle(resources.getString(R.string.alert_error_downloading));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        String selected = items[which];
		        if(selected.equals(resources.getString(R.string.menu_retry)))
		        {
		        	// The calling activity is expected to expose a public retryDownload() method,
		        	// or retryDownload(Boolean) for the paged lists, which retry without a refresh.
		        	try
		        	{
		        		// If it is missing or throws, the error is only printed and the dialog still
		        		// closes.
		        		try
		        		{
		        			// getMethod finds only public methods, inherited ones included.
		        			activity.getClass().getMethod("retryDownload").invoke(activity);
		        		} catch (NoSuchMethodException e) {
		        			// The parameter must be declared as the boxed Boolean; a method taking
		        			// a primitive boolean is not found by this lookup. The inner catch
		        			// covers only the first lookup, so a failure here goes to the outer
		        			// handlers.
		        			activity.getClass().getMethod("retryDownload", Boolean.class).invoke(activity, false);
		        		}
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
		        else if(selected.equals(resources.getString(R.string.menu_quit_tokyo_fashion)))
		        {
		        	activity.finish();
		        }
		    }
		});
		builder.show();
    }
	
	/**
	 * Writes an error line to logcat made of the class name, the method name if it is not null,
	 * and the exception's localized message. A null exception throws.
	 */
	public static void handleExceptionToLogCat(String callerClassName, String callerMethodName, Exception exception)
    {
    	String extraLogInfo = "";
    	if(callerMethodName != null)
    	{
    		// Appended with no separator, so "Foo" and "load" log as "Fooload - Error occured:
    		// ...".
    		extraLogInfo = callerMethodName;
    	}

    	Log.e("Tokyo Fashion", callerClassName + extraLogInfo + " - Error occured: " + exception.getLocalizedMessage());
    }

	/**
	 * Converts dip to whole pixels by rounding dip times density. For example, 10 dip at density
	 * 1.5 gives 15 pixels, and 235 dip at 1.5 gives 352.5, which rounds to 353.
	 */
	public static int getPixelsSizeForDip(Context context, int dipSize)
	{
		final float SCALE = context.getResources().getDisplayMetrics().density;
		return Math.round(dipSize * SCALE);
	}

	/**
	 * Hands the url to whatever app handles ACTION_VIEW. Unlike sendEmail, this method catches no
	 * ActivityNotFoundException.
	 */
	public static void openBrowserUrl(Activity activity, String url)
	{
		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		activity.startActivity(browserIntent);
	}

	/**
	 * Builds an ACTION_SEND intent and lets the user choose the mail app. Subject, body and image
	 * are each added only when not null.
	 */
	public static void sendEmail(Activity activity, String recipient, String subject, String body, String imageToShare)
	{
	 final Intent i = new Intent(android.content.Intent.ACTION_SEND); 

	  i.setType("text/html");
	  // The recipient is always wrapped in a one-element array, even when it is an empty string.
	  i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipient});
	  if(subject != null)
		  i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    
	  if(body != null)
		  i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
	  
	  if(imageToShare != null)
	  {
		  File emailImagePath; 
		  // Picks the folder the same way getSdCardDirectory does: a fixed subfolder of external
		  // storage when it is mounted, and the app cache directory otherwise. imageToShare must
		  // be a bare file name inside that folder.
		  if (android.os.Environment.getExternalStorageState().equals(
	              android.os.Environment.MEDIA_MOUNTED)) {
			  emailImagePath = new File(android.os.Environment.getExternalStorageDirectory(), "LorbeTro/EmailImages");
	      } else {
	    	  emailImagePath = activity.getCacheDir();
	      }

		  i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + emailImagePath.getAbsolutePath() + '/' + imageToShare));
	  }
	  
	  try {
		  activity.startActivity(Intent.createChooser(i, "Send mail..."));
	  } catch (ActivityNotFoundException ex)
	  {
		  // Shown when no app can take the intent.
		  Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}
	
	public static Animation inFromRightAnimation()
	{

		// The x offset runs from one full parent width to the right (+1.0) back to 0, and y stays
		// put. The four slide animations differ only in these start and end fractions and share
		// the same 300 ms accelerating timing.
		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(300);
		// Accelerating means the view starts slowly and speeds up toward the end of the 300 ms.
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
		}

	public static Animation outToLeftAnimation()
	{
		// Moves the current view from its place to one parent width to the left.
		Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoLeft.setDuration(300);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
		}

	public static Animation inFromLeftAnimation()
	{
		// Enters from one parent width to the left.
		Animation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(300);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
		}

	public static Animation outToRightAnimation()
	{
		// Leaves toward one parent width to the right.
		Animation outtoRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoRight.setDuration(300);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	public static Animation imageFadeInAnimation()
	{
		// Alpha goes from fully transparent to opaque over one second.
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(1000);
		// Keeps the final alpha once the animation ends; without it the view would snap back to
		// its starting opacity.
		anim.setFillAfter(true);
		return anim;
	}

	public static Animation imageFadeOutAnimation()
	{
		// Fades from opaque to transparent over one second and keeps the view invisible afterward
		// because of fillAfter.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(1000);
		anim.setFillAfter(true);
		return anim;
	}
	
	/**
	 * Moves the flipper back one child, with the new view entering from the left and the old one
	 * leaving to the right.
	 */
	public static void showPreviousViewFlipper(Activity activity, ViewFlipper viewFlipper)
	{
		Animation animation = inFromLeftAnimation();
		viewFlipper.setInAnimation(animation);
		animation=outToRightAnimation();
		viewFlipper.setOutAnimation(animation);
		// The in and out animations must be set before this call, since the flipper applies them
		// when it switches views.
		viewFlipper.showPrevious();
	}

	/**
	 * Builds a vertical LinearLayout with a background resource. Width, top and bottom margins and
	 * all four paddings are given in dip and converted to pixels.
	 */
	public static LinearLayout CreateRoundedContentBoxSnapsStyle(Context context, int width, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int backgroundResourceImageId, int leftPadding, int topPadding, int rightPadding, int bottomPadding)
	{
		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams lp;
		// A width of 0 or less means fill the parent; any positive width is treated as dip.
		if(width > 0)
			lp = new LinearLayout.LayoutParams(getPixelsSizeForDip(context, width), LayoutParams.WRAP_CONTENT);
		else
			lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Left and right margins are passed through as raw pixels, while top and bottom are
		// converted from dip.
		lp.setMargins(leftMargin, getPixelsSizeForDip(context, topMargin), rightMargin, getPixelsSizeForDip(context, bottomMargin));
		linearLayout.setPadding(getPixelsSizeForDip(context, leftPadding), getPixelsSizeForDip(context, topPadding), getPixelsSizeForDip(context, rightPadding), getPixelsSizeForDip(context, bottomPadding));
		linearLayout.setBackgroundResource(backgroundResourceImageId);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(lp);
		
		return linearLayout;
	}
	
	/**
	 * Builds the box with a title, Add and View comment buttons, and a row of Twitter, Facebook
	 * and email share buttons. Each click uses the captured id, description, link and
	 * imageToShare.
	 */
	public static LinearLayout CreateCommentsControlBox(final Activity activity, final Resources resources, final String id, int backgroundResourceImageId, int leftMargin, int topMargin, int rightMargin, int bottomMargin, final String description, final String link, final String imageToShare)
	{
		LinearLayout linearLayoutCommentsContainer;

		boolean isTablet = CommonActions.getIsTablet();
		float tabletMultiplier = CommonActions.getTabletMultiplier();
		
		// On tablets each dip value is first multiplied by the tablet multiplier and rounded, then
		// converted to pixels. For example, a width of 235 with multiplier 2.0 gives 470 dip, and
		// with 1.3 it gives 305.5, which rounds to 306.
		if(isTablet)
			linearLayoutCommentsContainer = CommonActions.CreateRoundedContentBoxSnapsStyle(activity, Math.round(235 * tabletMultiplier), leftMargin, topMargin, rightMargin, bottomMargin, backgroundResourceImageId, Math.round(10 * tabletMultiplier), Math.round(2 * tabletMultiplier), Math.round(10 * tabletMultiplier), Math.round(10 * tabletMultiplier));
		else
			linearLayoutCommentsContainer = CommonActions.CreateRoundedContentBoxSnapsStyle(activity, 235, leftMargin, topMargin, rightMargin, bottomMargin, backgroundResourceImageId, 10, 2, 10, 10);
		
		TextView textViewCommentsTitle = new TextView(activity);
		int textViewCommentsTitleStyle;
		if(isTablet)
			textViewCommentsTitleStyle = R.style.text_brown_small_1_bold_tablet;
		else
			textViewCommentsTitleStyle = R.style.text_brown_small_1_bold;
		int textViewCommentsTitlePadding;
		if(isTablet)
			textViewCommentsTitlePadding = Math.round(5 * tabletMultiplier);
		else
			textViewCommentsTitlePadding = 5;
		// setTextAppearance is applied before the padding and text, taking the style chosen above
		// for tablet or phone.
		textViewCommentsTitle.setTextAppearance(activity, textViewCommentsTitleStyle);
		textViewCommentsTitle.setPadding(0, CommonActions.getPixelsSizeForDip(activity, textViewCommentsTitlePadding), 0, CommonActions.getPixelsSizeForDip(activity, textViewCommentsTitlePadding));
		textViewCommentsTitle.setText(resources.getString(R.string.snaps_gallery_preview_comment_title) + ":");
		
		// The comment buttons sit in a horizontal row that wraps its content and is centered
		// horizontally inside the vertical box.
		LinearLayout linearLayoutInnerContainerCommentButtons = new LinearLayout(activity);
		LinearLayout.LayoutParams lpCommentButtons = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearLayoutInnerContainerCommentButtons.setOrientation(LinearLayout.HORIZONTAL);
		lpCommentButtons.gravity = Gravity.CENTER_HORIZONTAL;
		linearLayoutInnerContainerCommentButtons.setLayoutParams(lpCommentButtons);
		
		int btnCommentStyle;
		if(isTablet)
			btnCommentStyle = R.style.text_white_small_2_bold_tablet;
		else
			btnCommentStyle = R.style.text_white_small_2_bold;
		int btnCommentPaddingHorizontal;
		if(isTablet)
			btnCommentPaddingHorizontal = Math.round(4 * tabletMultiplier);
		else
			btnCommentPaddingHorizontal = 4;
		int btnCommentPaddingVertical;
		if(isTablet)
			btnCommentPaddingVertical = Math.round(6 * tabletMultiplier);
		else
			btnCommentPaddingVertical = 6;
		int btnCommentMargin;
		if(isTablet)
			btnCommentMargin = Math.round(10 * tabletMultiplier);
		else
			btnCommentMargin = 10;
		
		Button btnAddComment = new Button(activity);
		btnAddComment.setPadding(CommonActions.getPixelsSizeForDip(activity, btnCommentPaddingHorizontal), CommonActions.getPixelsSizeForDip(activity, btnCommentPaddingVertical), CommonActions.getPixelsSizeForDip(activity, btnCommentPaddingHorizontal), CommonActions.getPixelsSizeForDip(activity, btnCommentPaddingVertical));
		btnAddComment.setIncludeFontPadding(false);
		btnAddComment.setText(R.string.snaps_gallery_preview_comment_make_button);
		btnAddComment.setLines(1);
		btnAddComment.setBackgroundResource(R.drawable.content_button_selector);
		btnAddComment.setTextAppearance(activity, btnCommentStyle);
		// TableRow.LayoutParams extends LinearLayout.LayoutParams, so the row still honors it,
		// including the left margin set on the second button.
		TableRow.LayoutParams lpAddComment = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnAddComment.setLayoutParams(lpAddComment);
		btnAddComment.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
			    // true opens the add-comment screen; the View button passes false to open the
			    // comment list.
			    startCommentActivity(activity, id, true);
			  }
		});
		
		Button btnViewComment = new Button(activity);
		btnViewComment.setPadding(CommonActions.getPixelsSizeForDip(activity, btnCommentPaddingHorizontal), CommonActions.getPixelsSizeForDip(activity, btnCommentPaddingVertical), CommonActions.getPixelsSizeForDip(activity, btnCommentPaddingHorizontal), CommonActions.getPixelsSizeForDip(activity, btnCommentPaddingVertical));
		btnViewComment.setIncludeFontPadding(false);
		btnViewComment.setText(R.string.snaps_gallery_preview_comment_view_button);
		btnViewComment.setLines(1);
		btnViewComment.setBackgroundResource(R.drawable.content_button_selector);
		btnViewComment.setTextAppearance(activity, btnCommentStyle);
		TableRow.LayoutParams lpViewComment = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Only the second button gets a left margin, which creates the gap between the pair.
		lpViewComment.leftMargin = CommonActions.getPixelsSizeForDip(activity, btnCommentMargin);
		btnViewComment.setLayoutParams(lpViewComment);
		btnViewComment.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
			    startCommentActivity(activity, id, false);
			  }
		});
		
		linearLayoutCommentsContainer.addView(textViewCommentsTitle);
		linearLayoutInnerContainerCommentButtons.addView(btnAddComment);
		linearLayoutInnerContainerCommentButtons.addView(btnViewComment);
		linearLayoutCommentsContainer.addView(linearLayoutInnerContainerCommentButtons);
		
		// The share row fills the width and centers its three icons, with a top margin separating
		// it from the comment buttons.
		LinearLayout linearLayoutInnerContainerSocialButtons = new LinearLayout(activity);
		LinearLayout.LayoutParams lpSocialButtons = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		int lpSocialButtonsTopMargin;
		if(isTablet)
			lpSocialButtonsTopMargin = Math.round(12 * tabletMultiplier);
		else
			lpSocialButtonsTopMargin = 12;
		lpSocialButtons.topMargin = CommonActions.getPixelsSizeForDip(activity, lpSocialButtonsTopMargin);
		linearLayoutInnerContainerSocialButtons.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutInnerContainerSocialButtons.setLayoutParams(lpSocialButtons);
		linearLayoutInnerContainerSocialButtons.setGravity(Gravity.CENTER);
		
		ImageButton imageButtonTwitter;
		imageButtonTwitter = new ImageButton(activity);
		imageButtonTwitter.setImageDrawable(resources.getDrawable(R.drawable.twitter_icon_square));
		// With zero padding and a transparent background, only the scaled icon is drawn, sized to
		// the square layout params below.
		imageButtonTwitter.setScaleType(ImageView.ScaleType.FIT_CENTER);  
		imageButtonTwitter.setPadding(0, 0, 0, 0);
		imageButtonTwitter.setBackgroundColor(Color.TRANSPARENT);
		int imageButtonTwitterDimension;
		if(isTablet)
			imageButtonTwitterDimension = Math.round(28 * tabletMultiplier);
		else
			imageButtonTwitterDimension = 28;
		// Square button: 28 dip on phones. For example, with multiplier 2.0 it is 56 dip, which is
		// 112 pixels at density 2.
		LinearLayout.LayoutParams lpTwitterButton = new LinearLayout.LayoutParams(CommonActions.getPixelsSizeForDip(activity, imageButtonTwitterDimension), CommonActions.getPixelsSizeForDip(activity, imageButtonTwitterDimension));
		imageButtonTwitter.setLayoutParams(lpTwitterButton);
		imageButtonTwitter.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
				  // The share type picks the target screen and also serves as the request code.
				  startSocialShareActivity(activity, id, description, link, SocialShareTypes.TWITTER);
			  }
		});
		
		ImageButton imageButtonFacebook;
		imageButtonFacebook = new ImageButton(activity);
		imageButtonFacebook.setImageDrawable(resources.getDrawable(R.drawable.f_logo_square));
		imageButtonFacebook.setScaleType(ImageView.ScaleType.FIT_CENTER);  
		imageButtonFacebook.setPadding(0, 0, 0, 0);
		imageButtonFacebook.setBackgroundColor(Color.TRANSPARENT);
		int imageButtonFacebookDimension;
		if(isTablet)
			imageButtonFacebookDimension = Math.round(27 * tabletMultiplier);
		else
			imageButtonFacebookDimension = 27;
		int imageButtonLeftMargin;
		if(isTablet)
			imageButtonLeftMargin = Math.round(26 * tabletMultiplier);
		else
			imageButtonLeftMargin = 26;
		LinearLayout.LayoutParams lpFacebookButton = new LinearLayout.LayoutParams(CommonActions.getPixelsSizeForDip(activity, imageButtonFacebookDimension), CommonActions.getPixelsSizeForDip(activity, imageButtonFacebookDimension));
		// The same left margin spaces both the Facebook and the email icons from the icon before
		// them.
		lpFacebookButton.leftMargin = CommonActions.getPixelsSizeForDip(activity, imageButtonLeftMargin);
		imageButtonFacebook.setLayoutParams(lpFacebookButton);
		imageButtonFacebook.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
				  startSocialShareActivity(activity, id, description, link, SocialShareTypes.FACEBOOK);
			  }
		});
		
		// Created on the thread that builds the box, so dismissDialog runs on that thread's looper
		// and not on the worker thread below. Handler's no-argument constructor throws on a thread
		// with no Looper.
		final Handler emailShareHandler = new Handler();
 		final Runnable dismissDialog = new Runnable() {
 		    public void run() {
 		    	// The null and isShowing checks matter because no dialog is shown when the
 		    	// activity was finishing at click time, and mDialog may still hold an older dialog
 		    	// or be null.
 		    	if(mDialog != null && mDialog.isShowing())
 		    		mDialog.dismiss();
 		   }
 		};
		
		ImageButton imageButtonEmail;
		imageButtonEmail = new ImageButton(activity);
		imageButtonEmail.setImageDrawable(resources.getDrawable(R.drawable.email_letter_icon));
		imageButtonEmail.setScaleType(ImageView.ScaleType.FIT_CENTER);  
		imageButtonEmail.setPadding(0, 0, 0, 0);
		imageButtonEmail.setBackgroundColor(Color.TRANSPARENT);
		int imageButtonEmailDimension;
		if(isTablet)
			imageButtonEmailDimension = Math.round(32 * tabletMultiplier);
		else
			imageButtonEmailDimension = 32;
		LinearLayout.LayoutParams lpEmailButton = new LinearLayout.LayoutParams(CommonActions.getPixelsSizeForDip(activity, imageButtonEmailDimension), CommonActions.getPixelsSizeForDip(activity, imageButtonEmailDimension));
		lpEmailButton.leftMargin = CommonActions.getPixelsSizeForDip(activity, imageButtonLeftMargin);
		imageButtonEmail.setLayoutParams(lpEmailButton);
		imageButtonEmail.setOnClickListener(new OnClickListener(){
			  public void onClick(View v) {
				  // The progress dialog is skipped for a finishing activity, but the email work
				  // below still runs.
				  if(!activity.isFinishing())
					{
						try
						{
							mDialog = CustomProgressDialog.show(activity, null, null, true);
						}catch(Exception e){
							// If showing on the activity itself throws, it tries again on the
							// parent activity.
							mDialog = CustomProgressDialog.show(activity.getParent(), null, null, true);
						}
					}

					// Saving the image and building the intent happen off the UI thread so the
					// progress dialog can stay on screen meanwhile.
					Thread t = new Thread() {

				        public void run() {
				        	try
				        	{	
					        		// The body is an HTML anchor whose text is the description and
					        		// whose target is the link; sendEmail turns it into styled
					        		// text.
					        		String linktoArticle = "<a href=\"" + link + "\">" + description + "</a>";
					        		String imageToShareFileName = null;
				        	
					        		// The image is attached only when saving it succeeds, and only
					        		// its file name is passed on, because sendEmail rebuilds the
					        		// folder path itself.
					        		if(imageToShare != null && ImageHelper.saveBitmapToSdCard(activity, imageToShare))
					        			imageToShareFileName = CommonActions.GetFileNameFromUrl(imageToShare);
					        		
									// An empty recipient leaves the To field for the user to fill
									// in; the description becomes the subject.
									CommonActions.sendEmail(activity, "", description, linktoArticle, imageToShareFileName);
				        	}catch(Exception e)
				        	{
				        		e.printStackTrace();
				        	}
				        	finally
				 		    {
				 		    	// Runs in finally so the dialog is closed even when saving or
				 		    	// sending throws.
				 		    	emailShareHandler.post(dismissDialog);
				 		    }
				      }
				    };

				    t.start();
			  }
		});
		
		linearLayoutInnerContainerSocialButtons.addView(imageButtonTwitter);
		linearLayoutInnerContainerSocialButtons.addView(imageButtonFacebook);
		linearLayoutInnerContainerSocialButtons.addView(imageButtonEmail);
		linearLayoutCommentsContainer.addView(linearLayoutInnerContainerSocialButtons);
		
		return linearLayoutCommentsContainer;
	}
	
	/**
	 * Starts the add-comment screen or the comment list, passing the item id under the extra "id".
	 * Both use request code 1. Any exception is printed and the caller sees nothing.
	 */
	public static void startCommentActivity(Activity activity, String id, boolean addNewComment)
	{
		final int ADD_COMMENT_ACTIVITY_CALL_RESULT = 1;
		
		try
		{
			Intent i;
			if(addNewComment)
				i = new Intent(activity, AddComment.class);
			else
				i = new Intent(activity, ListComment.class);
			i.putExtra("id", id);
			activity.startActivityForResult(i, ADD_COMMENT_ACTIVITY_CALL_RESULT);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the Twitter or Facebook share screen with id, description and link extras. An unknown
	 * type leaves the intent null, so nothing starts.
	 */
	private static void startSocialShareActivity(Activity activity, String id, String description, String link, int socialShareType)
	{
		try
		{	
			Intent intent = null;
			switch(socialShareType)
			{
				case SocialShareTypes.TWITTER:
					intent = new Intent(activity, TwitterShare.class);
				break;
				
				case SocialShareTypes.FACEBOOK:
					intent = new Intent(activity, FacebookShare.class);
				break;
			}
			
			if(intent != null)
			{
				intent.putExtra("id", id);
				intent.putExtra("description", description);
				intent.putExtra("link", link);
				// The share type doubles as the request code, so the caller's result handler
				// receives 0 or 1.
				activity.startActivityForResult(intent, socialShareType);
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes bmp as a JPEG at full quality to imageName inside the folder chosen by
	 * getSdCardDirectory. It returns true once compress has run, and false if the file cannot be
	 * opened.
	 */
	public static Boolean saveBitmapToSdCard(Activity activity, Bitmap bmp, String directoryUrl, String imageName)
	{
	    Boolean returnValue;
	    
		File sdcardDir = getSdCardDirectory(activity, directoryUrl);
	    
	    FileOutputStream out = null;
	    try {
	        out = new FileOutputStream(new File(sdcardDir.getAbsolutePath(), imageName));
	        // Quality 100 is the highest JPEG setting.
	        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        returnValue = true;
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	        returnValue = false;
	    } finally {
	       // Closing happens in finally so the stream is released whichever way the try ends; an
	       // IOException on close is printed and leaves the result unchanged.
	       try{
	           if (out != null ) {
	               out.close();
	           }
	        } catch(IOException e) {
	            e.printStackTrace();
	        }
	    }
	    
	    return returnValue;
	}

	/**
	 * Returns directoryUrl under external storage when it is mounted, otherwise the app cache
	 * directory, where directoryUrl is ignored. It creates the folder and any parents when
	 * missing.
	 */
	public static File getSdCardDirectory(Activity activity, String directoryUrl)
	{
		File sdcardDir; 
		  if (android.os.Environment.getExternalStorageState().equals(
	              android.os.Environment.MEDIA_MOUNTED)) {
			    sdcardDir = new File(android.os.Environment.getExternalStorageDirectory(), directoryUrl);
	      } else {
	    	  sdcardDir = activity.getCacheDir();
	      }
		  
	      if(!sdcardDir.exists())
	    	  sdcardDir.mkdirs();
	      
	      return sdcardDir;
	}
	
	/**
	 * Share screen identifiers; each value is also the request code passed to
	 * startActivityForResult.
	 */
	private static class SocialShareTypes
	{
		public static final int TWITTER = 0;
		public static final int FACEBOOK = 1;
	}
}
