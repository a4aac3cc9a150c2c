package com.lorbetro.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.lorbetro.R;
import com.lorbetro.controls.CustomProgressDialog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Wraps the post-details WebView held in the ViewFlipper. Each instance drives the WebView of its
 * own flipper; the browser buttons are static and follow the last setupWebView call.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebHelper
{
	private Context mContext;
	private Resources mResources;
	private ViewFlipper mViewFlipper;
	private boolean mIsTablet;
	private CustomProgressDialog mDialog;
	
	public static final String LOG_TAG = "Tokyo Fashion: WebHelper";
	
	// web browser controls
	private WebView mWebView;
	
	// static so the controls are global accross all instances of the WebHelper class
	private static Button mButtonWebBrowserBack;
	private static Button mButtonWebBrowserForward;
	private Boolean mFirstPageLoad = true;
	private static boolean mWebViewPaused = false;
	
	// constructors
	public WebHelper(Activity activityContext, ViewFlipper viewFlipper, Resources resources, CustomProgressDialog dialog)
	{
		mViewFlipper = viewFlipper;
		mContext = activityContext;
		mResources = resources;
		mDialog = dialog;
		mIsTablet = CommonActions.getIsTablet();
	}
	
  // methods
	public Boolean getFirstPageLoad()
  {
  	return mFirstPageLoad;
  }
	
	public void setFirstPageLoad(Boolean firstPage)
  {
		mFirstPageLoad = firstPage;
  }
	
	// create the web-view for displaying post details only once - hence 2 methods
	public void createWebViewPostDetails()
	{
		// The page view is inflated only while the flipper holds just its first child. Later calls
		// reuse the existing WebView found by id, so its settings and client are applied once.
		if (mViewFlipper.getChildCount() == 1)
		{
			int layoutId = mIsTablet ? R.layout.post_details_tablet : R.layout.post_details;
			LayoutInflater inflater = LayoutInflater.from(mContext);
	    View viewPostDetails = inflater.inflate(layoutId, null);
			
			mWebView = (WebView) viewPostDetails.findViewById(R.id.webviewPostDetails);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			
      mWebView.setWebChromeClient(new WebChromeClient()
      {
      });
  		  		
			mWebView.setBackgroundColor(mResources.getColor(R.color.tokyofashionbg));
			mViewFlipper.addView(viewPostDetails, mViewFlipper.getChildCount());
		} else
		{
			mWebView = (WebView) mViewFlipper.findViewById(R.id.webviewPostDetails);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void setupWebView() 
	{
		// web viewer controls
		mButtonWebBrowserBack = (Button) mViewFlipper.findViewById(R.id.buttonPostDetailsBrowserBarBack);
		mButtonWebBrowserBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				// clicks on the back button navigate in the WebView's browser history
				if (mWebView.canGoBackOrForward(-2))
				{
					mWebView.goBack(); 
					mButtonWebBrowserBack.setEnabled(false); // disable the button until the current page has finished loading
				}
			}
		});
		
		mButtonWebBrowserForward = (Button) mViewFlipper.findViewById(R.id.buttonPostDetailsBrowserBarForward);
		mButtonWebBrowserForward.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				// clicks on the forward button navigate in the WebView's browser history
				if (mWebView.canGoBackOrForward(1))
				{
					// Pages reached by forward or by a link open with a wide viewport at 25%
					// scale. onPageFinished switches back to 150% with no wide viewport once there
					// is nothing left to go back to.
					mWebView.getSettings().setUseWideViewPort(true);
	        mWebView.setInitialScale(25);
					mWebView.goForward();
					mButtonWebBrowserForward.setEnabled(false); // disable the button until the current page has finished loading
				}
			}
		});
		
		mWebView.setWebViewClient(new WebViewClient()
		{
		  @Override
		  public boolean shouldOverrideUrlLoading(WebView view, final String url)
	    {	
				mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setInitialScale(25);
		    // Every link loads inside this WebView. Returning true stops the WebView from handling
		    // the URL a second time.
		    view.loadUrl(url);
		    return true;
		  }
		  
		  @Override
		  public void onPageFinished(WebView view, String url)
  		{
		    // After the first load its history is cleared, so the browser buttons can never return
		    // to that page.
		    if (mFirstPageLoad)
		    {
		    	// clear the history from the first page before the user can navigate to it using the browser buttons
		    	mWebView.clearHistory();
		    	mFirstPageLoad = false;
		    } else
		    {
		    	// The button states are recomputed after every page. They were disabled on click
		    	// and in webViewLoadData until this point.
		    	if (mWebView.canGoBackOrForward(-2)) // you can go back
		    	{
		    		mButtonWebBrowserBack.setEnabled(true);
		    		
		    		mWebView.getSettings().setSupportZoom(true);
		    		mWebView.getSettings().setBuiltInZoomControls(true);
		    		
		    	} else // you can't go back anymore 
		    	{
		    		
		    		mWebView.getSettings().setUseWideViewPort(false);
		    		mButtonWebBrowserBack.setEnabled(false);
		    		mWebView.setInitialScale(150);
		    		
		    		mWebView.getSettings().setSupportZoom(false);
		    		mWebView.getSettings().setBuiltInZoomControls(false);
		    	}
		    	
		    	if (mWebView.canGoBackOrForward(1)) // you can go forward
		    		mButtonWebBrowserForward.setEnabled(true);
		    	else
		    		mButtonWebBrowserForward.setEnabled(false);
		    }
		    
				// dismiss the dialog if it is open
		    if (mDialog != null && mDialog.isShowing())
		    	mDialog.dismiss();
		  }
		});  		
	}
	
	// pause the web view via reflection
	public boolean pauseWebView()
	{
		boolean success = true;
		// With no WebView yet this does nothing and still returns true.
		if (mWebView != null)
		{
			try 
	    {
			  // The view is hidden and marked paused only if the reflective onPause call succeeds.
			  // Any failure returns false, leaving the view visible and resumeWebView a no-op.
			  Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
			  mWebView.setVisibility(View.INVISIBLE); // hide the web view while paused
			  mWebViewPaused = true;
			} catch (ClassNotFoundException e) 
			{
				success = false;
			} catch (NoSuchMethodException e) 
			{
				success = false;
			} catch (InvocationTargetException e) 
			{
				success = false;
			} catch (IllegalAccessException e) 
			{
				success = false;
			} catch(Exception e)
			{
				success = false;
			};
		}
		
  	return success;
  }
	
	// resume the web view via reflection
	public boolean resumeWebView()
	{
		boolean success = true;
		// Only a pause made by pauseWebView is undone. Otherwise this returns true without
		// touching the view.
		if (mWebView != null && mWebViewPaused == true)
		{
			try 
	    {
			  Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(mWebView, (Object[]) null);
			  mWebViewPaused = false;
			} catch (ClassNotFoundException e) 
			{
				success = false;
			} catch (NoSuchMethodException e) 
			{
				success = false;
			} catch (InvocationTargetException e) 
			{
				success = false;
			} catch (IllegalAccessException e) 
			{
				success = false;
			} catch(Exception e)
			{
				success = false;
			};
		}
		
  	return success;
  }
	
	public void loadPostDetailsUrl(String htmlCodeToDisplay)
	{
  	// The view is resumed before new content loads. Empty content leaves a paused, hidden view
  	// invisible.
  	resumeWebView();
  	WebHelper.webViewLoadData(mWebView, htmlCodeToDisplay);
  	
  	if (!StringUtilsHelper.isNullOrEmpty(htmlCodeToDisplay)) // if the post has content, make the web view visible
  		mWebView.setVisibility(View.VISIBLE);
	}
	
	// escape the characters that would break a data url, then load the html into the web view
  @SuppressWarnings("deprecation")
	private static void webViewLoadData(WebView web, String html) 
  {
    // loadData treats the text as a URL, so these characters would be read as fragment, escape or
    // query markers. The text is scanned once per character, so no escape is escaped twice.
    // Example: "50% off?" becomes "50%25 off%3f".
    StringBuilder buf = new StringBuilder(html.length());
    for(char c : html.toCharArray()) 
    {
      switch (c) 
      {
        case '#' : {buf.append("%23"); break;}
        case '%' : {buf.append("%25"); break;}
        case '\'': {buf.append("%27"); break;}
        case '?' : {buf.append("%3f"); break;}
        default  : {buf.append(c); break;}
      }
    }
    
  	// setupWebView must have run first so these buttons exist. They stay off until onPageFinished
  	// checks the new history.
  	mButtonWebBrowserBack.setEnabled(false);
  	mButtonWebBrowserForward.setEnabled(false);
  	
  	web.getSettings().setDefaultTextEncodingName("utf-8");
    web.loadData(buf.toString(), "text/html", "utf-8");
  }
	
	public static void deleteCache(Context context) 
  {
		try 
		{
      // With 0 days, every entry modified before now is eligible for deletion.
      clearCacheFolder(context.getCacheDir(), 0);
		} catch (Exception e) 
		{
			Log.e(LOG_TAG, "WebHelper > deleteCache error: " + e.getLocalizedMessage());
		}
  }
	
  /**
   * Returns how many files and folders were deleted. Favorites and wallpapers (matched
   * case-insensitively) are never descended into. delete() fails on a non-empty folder, so those
   * folders go only if empty and old enough.
   */
  public static int clearCacheFolder(final File dir, final int numDays) 
  {
  	int deletedFiles = 0;
    if (dir!= null && dir.isDirectory()) 
    { 
      try 
      {
        for (File child:dir.listFiles()) 
        {
          //first delete subdirectories recursively, skipping the favorites and wallpapers folders
          if (child.isDirectory() && !child.getName().toLowerCase(Locale.US).equals("favorites")
              && !child.getName().toLowerCase(Locale.US).equals("wallpapers")) 
          {
            deletedFiles += clearCacheFolder(child, numDays);
          }

          //then delete the files and subdirectories in this dir
          //only empty directories can be deleted, so subdirs have been done first
          if (child.lastModified() < new Date().getTime() - numDays * 86400000L) 
          {
            if (child.delete()) 
            {
              deletedFiles++;
            }
          }
        }
      }
      catch(Exception e) 
      {
        Log.e(LOG_TAG, String.format("WebHelper > clearCacheFolder: failed to clean the cache, error %s", e.getMessage()));
      }
    }
    return deletedFiles;
  }
	
	// get the first image in a html string
  public static String getFirstImageFromHtmlString(String htmlstring)
  {
  	// Returns null when there is no img tag. Jsoup returns an empty string when the first image
  	// has no src.
  	String src = null;
  	
  	// fetch first image from string
  	Document doc = Jsoup.parse(htmlstring);
  	Elements media = doc.getElementsByTag("img");
  	if (media.size() > 0)
    {
  		src = media.get(0).attr("src");
    }

  	return src;
  }
}
