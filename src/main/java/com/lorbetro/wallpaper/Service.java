package com.lorbetro.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.service.wallpaper.WallpaperService;
import android.text.Html;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.lorbetro.R;
import com.lorbetro.screens.WallpaperSettings;
import com.lorbetro.utils.CommonActions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Live wallpaper that draws the saved static image with the app logo in the bottom-right corner.
 */
public class Service extends WallpaperService
{
	private static final String LOG_TAG = "Tokyo Fashion - StaticLiveWallpaperEngine";
	private Boolean mIsTablet;
	
	 // Store instance variables
	static final String SHARED_PREFS_NAME="settings";
	
	public void onCreate() 
	{
    super.onCreate();
    // Set before any engine draws; draw() reads it to size the logo and text.
    mIsTablet = CommonActions.getIsTablet();
	}
	
	public void onDestroy() 
	{
    super.onDestroy();
	}
	
	@Override
	public Engine onCreateEngine()
	{
		return new WallEngine();
	}
	
	// live wallpaper engine using non-opengl canvas drawing
	class WallEngine extends Engine
	{
		// store variables
		private BroadcastReceiver receiver;
		private Context mContext;
		private Resources mResources;
		
		WallEngine()
		{  
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) 
		{
      super.onCreate(surfaceHolder);
      
      mResources = getResources();
      mContext = getApplicationContext();
      
      // initially draw the wallpaper
      draw();
      
      surfaceHolder.addCallback(callback);
      
      // Other parts of the app can send this action to force a redraw. The receiver must be
      // unregistered in onDestroy, paired with this registration.
      IntentFilter filter = new IntentFilter("com.lorbetro.wallpaper.REFRESH");
      receiver = new BroadcastReceiver()
      {
         public void onReceive (Context context, Intent intent)
         {
        	draw();
         }
      };
      
      registerReceiver(receiver, filter);
		}
		
		@Override
		public void onDestroy()
		{
      unregisterReceiver(receiver);
      getSurfaceHolder().removeCallback(callback);
      super.onDestroy();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) 
		{
      if (visible) 
      {
      	draw();
      }
		}
		
		// callback for when surface changes
		private final SurfaceHolder.Callback callback = new SurfaceHolder.Callback() 
		{
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
      {
     	draw();
      }
      
      public void surfaceCreated(SurfaceHolder holder) 
      {
    	draw();
      }
      
      public void surfaceDestroyed(SurfaceHolder holder) 
      {
      }
	  };
		
		private void draw() 
	  {
      // Drawing is skipped while hidden. onVisibilityChanged redraws when the wallpaper shows
      // again.
      if (isVisible()) 
      {
      	Canvas c = null;
        Bitmap bm;
        int orientation;
        
        try 
        {
        	c = getSurfaceHolder().lockCanvas();
        	if (c != null) 
        	{
        		// draw uploaded static wallpaper image
        		if (c.getHeight() > c.getWidth()) // portrait
        			orientation = 0;
        		else // landscape
        			orientation = 1;
        		
        		// get the base logo size in pixels
        		int logoPadding = 0;
        		// This is also the target size for the logo decode, tripled on tablets. Example:
        		// landscape on a tablet gives 20 dp × 3 = 60 dp.
        		if (orientation == 0)
        			logoPadding = CommonActions.getPixelsSizeForDip(Service.this, 10);
        		else
        			logoPadding = CommonActions.getPixelsSizeForDip(Service.this, 20);
        		
        		// draw the static wallpaper image
        		FileInputStream wallpaperFile = openFileInput(WallpaperSettings.FILE_USE[orientation]);
        		bm = BitmapFactory.decodeStream(wallpaperFile);
        		wallpaperFile.close();
            if (bm != null) 
            {            	
            	Matrix matrix = new Matrix();
    				// CENTER keeps the image's aspect ratio and centres it inside the canvas.
    				matrix.setRectToRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()),  new RectF(0, 0, c.getWidth(), c.getHeight()), Matrix.ScaleToFit.CENTER);
            	
              // A surface keeps no pixels between frames, so the bars beside the image are filled too.
              c.drawColor(Color.BLACK);
              c.drawBitmap(bm, matrix, null);
            }
            
            // generate a scaled bitmap to draw the app logo in the bottom right corner of the screen
            int calculatedLogoResize = logoPadding * (mIsTablet ? 3 : 1);
        		Bitmap bmLogo = getScaledBitmapFromDrawable(R.drawable.tf_logo_overlay_1, calculatedLogoResize);
        			
        		if (bmLogo != null)
    				{
    					// The logo sits flush against the right and bottom edges.
    					int left = c.getWidth() - bmLogo.getWidth();
    					int top = c.getHeight() - bmLogo.getHeight();
    					
    					c.drawBitmap(bmLogo, left, top, null);
    				}	
          } 
          
        } catch (FileNotFoundException fnf)
        {
        	// c is non-null here, because the file is opened only after the canvas is locked.
        	drawTextOnCanvas(c, mResources.getString(R.string.live_wallpaper_instructions));
        } catch (IOException e)
        {
        	Log.e(LOG_TAG, "WallEngine > draw > Error closing the wallpaper file!");
        } finally 
        {
          if (c != null) 
          {
          	// always release the canvas, even when drawing failed
          	try
          	{
              getSurfaceHolder().unlockCanvasAndPost(c);	
          	} catch (IllegalArgumentException e)
          	{
          		Log.e(LOG_TAG, "WallEngine > draw > Error in unlockCanvasAndPost!");
          	}
          }
        }
      }
	  }
	  
	  // decode a drawable downsampled towards the required size
	  private Bitmap getScaledBitmapFromDrawable(int drawableId, int requiredSize)
	  {
    	try
    	{
    		BitmapFactory.Options o = new BitmapFactory.Options();
    		o.inJustDecodeBounds = true;
    		BitmapFactory.decodeResource(getResources(), drawableId, o);

    		// The new size we want to scale to
    		int REQUIRED_SIZE = requiredSize;

    		// Find the sample size value
    		int width_tmp = o.outWidth, height_tmp = o.outHeight;
    		int scale = 1;
    		// Halving continues while both dimensions stay at least the required size, and scale
    		// doubles with each halving. Example: 400×400 with 60 required gives 200, then 100, so
    		// scale is 4. Failed bounds decoding gives -1 and scale stays 1.
    		while (true) {
    		    if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) 
    		    {
    		        break;
    		    }
    		    width_tmp /= 2;
    		    height_tmp /= 2;
    		    scale *= 2;
    		}

    		// Decode with inSampleSize
    		BitmapFactory.Options o2 = new BitmapFactory.Options();
    		o2.inSampleSize = scale;
    		return BitmapFactory.decodeResource(getResources(), drawableId, o2);
        } catch (Exception e) 
        {
        	Log.e(LOG_TAG, "getScaledBitmap error " + e.getMessage());
        }
    	
    	return null;
	  }
	  
	  private void drawTextOnCanvas(Canvas canvas, String text)
	  {
    	Paint paint = new Paint();
    	
    	// A default Paint is opaque black, so this fills the whole canvas before the white text is
    	// drawn.
    	canvas.drawPaint(paint);
    	
    	// Initialize the color of the paint brush to black
    	paint.setColor(Color.BLACK);
    	
    	TextView textViewInstr = new TextView(mContext);
    	textViewInstr.setText(Html.fromHtml(text));
    	textViewInstr.setTextSize(mIsTablet ? 25 : 15);
    	textViewInstr.setPadding(CommonActions.getPixelsSizeForDip(mContext, 20), CommonActions.getPixelsSizeForDip(mContext, 50), CommonActions.getPixelsSizeForDip(mContext, 20), CommonActions.getPixelsSizeForDip(mContext, 30));
    	textViewInstr.setTextColor(Color.WHITE);
    	textViewInstr.setDrawingCacheEnabled(true);
    	// The TextView is laid out offscreen at exactly the canvas size so its drawing cache
    	// covers the whole surface.
    	textViewInstr.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
    	            View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
    	textViewInstr.layout(0, 0, textViewInstr.getMeasuredWidth(), textViewInstr.getMeasuredHeight());
    	canvas.drawBitmap(textViewInstr.getDrawingCache(), 0, 0, paint);
    	textViewInstr.setDrawingCacheEnabled(false);
	  }
	}
}
