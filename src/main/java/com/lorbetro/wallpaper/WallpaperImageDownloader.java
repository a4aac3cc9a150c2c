/*
 * Downloads a wallpaper image to a fixed folder in device storage on a background task, then acts
 * on it. Creating a WallpaperImageDownloader starts the download at once. DownloadImage shows a
 * progress dialog, saves the image, and for one action sets it as the device wallpaper. It then
 * reports back either by invoking public no-argument methods on the activity by name or by opening
 * the live wallpaper chooser. The integer constants in WallpaperActions pick both the work done
 * and which dialog is used.
 */
package com.lorbetro.wallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lorbetro.R;
import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.feeds.RestClient;
import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.ImageHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WallpaperImageDownloader
{
	private Activity mActivity;
	private Resources mResources;
	/**
	 * Used for the save-only and custom-wallpaper actions; each task stores its dialog here on the
	 * outer instance rather than in itself.
	 */
	private CustomProgressDialog mDialog;
	/**
	 * Used only for SAVE_IMAGE_AND_SET_AS_WALLPAPER, so onPostExecute has to dismiss whichever of
	 * the two dialogs matches the action.
	 */
	private ProgressDialog mDialogStandard;
	
	public static final String LOG_TAG = "Tokyo Fashion: WallpaperImageDownloader";
	
	
  public WallpaperImageDownloader(Activity activityContext, Resources resources, String wallpaperImageUrl, boolean isLandscape, int wallpaperDownloadAction)
  {
  	mActivity = activityContext;
		mResources = resources;
		downloadWallpaperImage(wallpaperImageUrl, isLandscape, wallpaperDownloadAction);
  }
  
	/**
	 * Errors raised while creating or starting the task are logged and shown as an error toast;
	 * errors during the download itself are handled in onPostExecute.
	 */
	public void downloadWallpaperImage(String wallpaperImageUrl, boolean isLandscape, int wallpaperDownloadAction) 
	{
		try
	    {
	    	new DownloadImage(mActivity, wallpaperImageUrl, isLandscape, wallpaperDownloadAction).execute();
	    } catch (Throwable t)
	    {
	    	Log.e(LOG_TAG, "downloadWallpaperImage error: " + t.toString());
	    	Toast.makeText(mActivity, mResources.getString(R.string.toast_action_error), Toast.LENGTH_LONG).show();
	    }
	}
	
	private class DownloadImage extends AsyncTask<String, Void, Boolean>
  {
		private String mWallpaperImageUrl;
		private boolean mIsLandscape;
		/**
		 * Built once in the constructor from the storage folder plus the file name taken from the
		 * original URL, so the URL rewrite in doInBackground does not change where the file is
		 * saved.
		 */
		private String mFullImagePath;
		private int mWallpaperAction;
		
		public DownloadImage(Activity activityContext, String wallpaperImageUrl, boolean isLandscape, int wallpaperDownloadAction)
		{
			// Overwrites the outer mActivity, which all later steps, including the reflective
			// callbacks, use.
			mActivity = activityContext;
			mWallpaperImageUrl = wallpaperImageUrl;
			mIsLandscape = isLandscape;
			mWallpaperAction = wallpaperDownloadAction;
			// get the wallpapers folder
			File fileDir = CommonActions.getSdCardDirectory(mActivity, "LorbeTro/Wallpapers");
			
			// get the wallpaper image file name
    	String wallpaperImageFileName = CommonActions.GetFileNameFromUrl(mWallpaperImageUrl);
    	
    	// generate the full image path and store it in one place for the class to use
    	mFullImagePath = fileDir.getAbsolutePath() + "/" +  wallpaperImageFileName;
    	}
  	 
		@Override
		protected void onPreExecute()
		{
			// No dialog is shown for a finishing activity, which leaves both dialog fields as they
			// were; the null and isShowing checks before dismissing cover this.
			if (!mActivity.isFinishing())
			{
				// show a progress dialog depending on the action type
				if (mWallpaperAction == WallpaperActions.SAVE_IMAGE_AND_SET_AS_WALLPAPER)
				{
					mDialogStandard = ProgressDialog.show(mActivity, mResources.getString(R.string.wallpaper_progress_dialog_title), mResources.getString(R.string.wallpaper_progress_dialog_description), true);	
				} else
				{
					mDialog = CustomProgressDialog.show(mActivity, null, null, true);
				}
			}
		}
		
		@Override
    protected Boolean doInBackground(String... params)
    {
      Boolean isDownloaded = false;
      try
      {
      	switch(mWallpaperAction)
      	{
      	case WallpaperActions.SAVE_IMAGE_AND_SET_AS_WALLPAPER:
      		WallpaperManager wallpaperManager = WallpaperManager.getInstance(mActivity);
      		
      		// Keeps everything before the first '&' and replaces the rest with size and quality
      		// values. For example, with the portrait option and a desired minimum width of 1080,
      		// "img?id=5&w=100" becomes "img?id=5&w=1080&h=0&q=60".
      		String newUrl = mWallpaperImageUrl.split("&")[0];
      		
      		if (mIsLandscape == false)
      		{
		      	newUrl += "&w="+String.valueOf(wallpaperManager.getDesiredMinimumWidth()) + "&h=0";
      		} else // landscape
      		{
      			newUrl += "&w=0&h="+String.valueOf(wallpaperManager.getDesiredMinimumHeight());
      		}
      		
    			newUrl += "&q=60"; // reduce the quality of the image to speed up download times
    			
    			// set the new url with the size and quality overrides
    			mWallpaperImageUrl = newUrl;
      	// The set-as-wallpaper case has no break, so it falls through to here and uses the
      	// rewritten URL for the same download as the other two actions.
      	case WallpaperActions.SAVE_IMAGE_AND_BUILD_CUSTOM_WALLPAPER:
      	case WallpaperActions.SAVE_IMAGE_ONLY:
      		isDownloaded = RestClient.saveImageFromUrlToSdCard(mWallpaperImageUrl, true, mResources.getString(R.string.api_credentials_username), mResources.getString(R.string.api_credentials_password), null, mFullImagePath); // as we know the proper filename, use that instead
      	// An unknown action downloads nothing and returns false, which leads to the failure path
      	// in onPostExecute.
      	default:
      		break;
      	}
      	
  			// The file is read back from mFullImagePath, the path the download was saved to.
  			if (isDownloaded == true && mWallpaperAction == WallpaperActions.SAVE_IMAGE_AND_SET_AS_WALLPAPER)
  			{
      		File fileWallpaperImage = new File(mFullImagePath);
  				ImageHelper.setBitmapImageAsAndroidWallpaper(mActivity, fileWallpaperImage);
  			}
      } catch (RuntimeException e)
      {
        Log.e("doInBackground error: ", e.toString());
        isDownloaded = false;
      }
      
      return isDownloaded;
    }
		
		@Override
    protected void onPostExecute(Boolean isImageDownloaded)
    {
      // Each action reports success differently; the two reflective callbacks need public
      // no-argument methods with these exact names on the activity's class.
      if (isImageDownloaded == true)
      {
        try
        {
    			if (mWallpaperAction == WallpaperActions.SAVE_IMAGE_AND_SET_AS_WALLPAPER)
    			{
      			Method callbackMethod = mActivity.getClass().getMethod("handleWallpaperDownloadAndSetActionComplete");
        		callbackMethod.invoke(mActivity);
        	} else if (mWallpaperAction == WallpaperActions.SAVE_IMAGE_AND_BUILD_CUSTOM_WALLPAPER)
      	  {
      		  Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            mActivity.startActivity(intent);
      	  } else
        	{
      			Method callbackMethod = mActivity.getClass().getMethod("handleWallpaperDownloadOnlyComplete");
        		callbackMethod.invoke(mActivity);
        	}
        } catch (Exception e)
        {
        	// A failing callback, such as a missing method, is turned into the failure path below,
        	// so the user sees the error toast.
        	isImageDownloaded = false;
        }
      }
        
      // dismiss dialog
      if (mWallpaperAction == WallpaperActions.SAVE_IMAGE_AND_SET_AS_WALLPAPER)
			{
      	if (mDialogStandard != null && mDialogStandard.isShowing())
      	{
      		mDialogStandard.dismiss();
      	}
			} else
			{
	      if (mDialog != null && mDialog.isShowing())
	      {
	      	mDialog.dismiss();
	      }
      }
      
      // display a toast stating that Wallpaper action could not run
      if (isImageDownloaded == false)
			{
      	// raise a disconnect alert if there was a connection exception
      	try 
        {
	      	// Called on every failure, not only for connection errors.
	      	Method callbackMethod = mActivity.getClass().getMethod("handleConnectionException");
				  callbackMethod.invoke(mActivity);
				} catch (SecurityException e1) 
				{
					e1.printStackTrace();
				} catch (NoSuchMethodException e1) 
				{
					e1.printStackTrace();
				} catch (IllegalArgumentException e) 
				{
					e.printStackTrace();
				} catch (IllegalAccessException e) 
				{
					e.printStackTrace();
				} catch (InvocationTargetException e) 
				{
					e.printStackTrace();
				}	
				
      	Toast.makeText(mActivity, mResources.getString(R.string.toast_action_error), Toast.LENGTH_LONG).show();
			}
    }
  }
	
	// define the wallpaper action types
	public static class WallpaperActions
	{
		/**
		 * Values are used in the switch in doInBackground, where their case order decides the
		 * fall-through.
		 */
		public static final int SAVE_IMAGE_AND_SET_AS_WALLPAPER = 0;
  	public static final int SAVE_IMAGE_AND_BUILD_CUSTOM_WALLPAPER = 1;
  	public static final int SAVE_IMAGE_ONLY = 2;
	}
}
