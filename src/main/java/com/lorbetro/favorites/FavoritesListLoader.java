/*
 * Fills a vertical LinearLayout with favorite thumbnails laid out two to a row, or shows the "no
 * favorites" layout when the list is empty. Each row is a horizontal LinearLayout. Each thumbnail
 * frame gets a view id made by joining a resource prefix to the message id. The click handler
 * strips that prefix off again, finds the message in mSnapsMessagesSaved and opens SnapsGallery
 * with it. Images are bound to the views through ImageLoader as each frame is built.
 */
package com.lorbetro.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.imageloader.ImageLoader;
import com.lorbetro.R;
import com.lorbetro.feeds.snaps.SnapsMessage;
import com.lorbetro.screens.SnapsGallery;
import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.ImageHelper;

import java.util.ArrayList;

public class FavoritesListLoader {
  //Private Fields
  private Activity mActivity = null;
  /**
   * The same object as mActivity, kept under the Context type for view and resource calls.
   */
  private Context mContext = null;
  private Resources mResources = null;
  
  private LinearLayout mLinearLayoutFavoritesList;
  private LinearLayout mLinearLayoutNoFavoritesMessage;
  
  /**
   * Filled by every displayFavoritesList call and never cleared, so repeated calls leave
   * duplicates; the click lookup uses it to turn a view id back into a message.
   */
  private ArrayList<SnapsMessage> mSnapsMessagesSaved = new ArrayList<SnapsMessage>();

  public FavoritesListLoader( Activity activity, Resources resources, 
      LinearLayout linearLayoutFavoritesList, LinearLayout linearLayoutNoFavoritesMessage ) {
    mActivity = activity;
    mContext = mActivity;
    mResources = resources;
    
    mLinearLayoutFavoritesList = linearLayoutFavoritesList;
    mLinearLayoutNoFavoritesMessage = linearLayoutNoFavoritesMessage;
  }
  
  public void displayFavoritesList() {
    // INVISIBLE hides the message but still keeps its space in the layout.
    mLinearLayoutNoFavoritesMessage.setVisibility( LinearLayout.INVISIBLE );
    mLinearLayoutFavoritesList.removeAllViews();
    
    FavoriteMessageList favoriteMessageList = FavoritesHelper.getFavoriteMessageList( mContext );
    ArrayList<SnapsMessage> snapsMessages = favoriteMessageList.getFavoriteMessages();
    
    LinearLayout linearLayoutInnerContainer = new LinearLayout( mContext );
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
    
    linearLayoutInnerContainer.setOrientation( LinearLayout.HORIZONTAL );
    linearLayoutInnerContainer.setLayoutParams( lp );
    
    boolean isTablet = CommonActions.getIsTablet();
    DisplayMetrics metrics = new DisplayMetrics();
    mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    float tabletMultiplier = CommonActions.getTabletMultiplier();
    
    int shadowPatchSpace = CommonActions.getPixelsSizeForDip( mActivity, 5 );
    
    int thumbMargin = CommonActions.getPixelsSizeForDip( mContext, mResources.getInteger( R.integer.int_image_frame_margin ) );
    // Margin and frame width come from integer resources in dip, are converted to pixels, and are
    // scaled by the tablet multiplier only on tablets.
    int thumbMarginCalc = isTablet ? Math.round( thumbMargin * tabletMultiplier ) : thumbMargin;
    
    int frameWidth = CommonActions.getPixelsSizeForDip( mContext, mResources.getInteger( R.integer.int_image_frame_width_spacer ) ); 
    int frameWidthCalc = isTablet ? Math.round( frameWidth * tabletMultiplier ) : frameWidth;
    
    // Sizes a thumbnail to fit two per screen width. For example, with widthPixels 1080,
    // frameWidthCalc 6, thumbMarginCalc 10, a shadow of 10 px and 30 px for 15 dip, the width is
    // 540 - 12 - 5 - 10 - 30 = 483. Note that thumbMarginCalc / 2 is integer division, so
    // Math.round does not change it.
    int thumbWidth = ( ( metrics.widthPixels / 2 ) - ( ( frameWidthCalc * 2 ) ) - Math.round( thumbMarginCalc / 2 ) - shadowPatchSpace ) - CommonActions.getPixelsSizeForDip( mActivity, 15 );
    int thumbHeight = ( ( metrics.heightPixels / 2 ) - ( ( frameWidthCalc * 2 ) ) - thumbMarginCalc - shadowPatchSpace ) - CommonActions.getPixelsSizeForDip( mActivity, 40 );
    
    if( snapsMessages.size() > 0 ) {
      for ( int i = 0; i < snapsMessages.size(); i++ ) {
        SnapsMessage message = snapsMessages.get( i );
        // Appends at the end, which is the same as add(message).
        mSnapsMessagesSaved.add( mSnapsMessagesSaved.size(), message );
  
        ImageView imageView = ImageHelper.getBorderedImageViewOptimized( mContext, thumbWidth, thumbHeight, frameWidthCalc );
        
        boolean includeRightMargin;
        // Even indexes form the left column, so only they get a right margin.
        includeRightMargin = i % 2 != 0 ? false : true;
            
        //TODO check lower packages for Views, might be possible to optimize
        LinearLayout imageFrame = ImageHelper.getBorderedImageFrameOptimized( 
            mContext, mResources.getDrawable( R.drawable.shadow_right_bottom ), 
            thumbWidth + shadowPatchSpace + ( frameWidthCalc * 2 ), 
            thumbHeight + shadowPatchSpace + ( frameWidthCalc * 2 ), 
            thumbMarginCalc, includeRightMargin);
        // The int prefix is joined to the id string before parsing. For example, prefix 9 and id
        // "123" give 9123. An id that is not digits, or a joined number past the int range, throws
        // NumberFormatException.
        imageFrame.setId( Integer.parseInt( mResources.getInteger( R.integer.int_snaps_list_id_prefix ) + message.getId() ) );
        imageFrame.addView( imageView );
        
        imageFrame.setOnClickListener( new View.OnClickListener() {
          @Override
          public void onClick( View view ) {
            SnapsMessage clickedSnapsImageMessage = null;
            String currentImageId = String.valueOf( view.getId() );
            
            // Removes as many leading characters as the prefix has digits, so "9123" with prefix 9
            // becomes "123" again.
            currentImageId = currentImageId.substring( String.valueOf( mResources.getInteger( R.integer.int_snaps_list_id_prefix) ).length(), currentImageId.length() );
            
            // The last match wins; if nothing matches, null is passed on to the gallery.
            for ( SnapsMessage savedMessage : mSnapsMessagesSaved ) {
              if( savedMessage.getId().equals( currentImageId ) ) {
                clickedSnapsImageMessage = savedMessage;
              }
            }
          
            displaySnapsGalleryPreview( clickedSnapsImageMessage );
          }
        });
  
        // An odd index fills the second slot of the current row. The row is attached here only
        // when this is the last item, because otherwise the next even index attaches it.
        if( i % 2 != 0 ) {
          linearLayoutInnerContainer.addView( imageFrame );
          
          if ( i == snapsMessages.size() - 1 ) {
            mLinearLayoutFavoritesList.addView( linearLayoutInnerContainer, mLinearLayoutFavoritesList.getChildCount() );
          }
        } else {
          // An even index attaches the row built so far and starts a new one. At index 0 the row
          // attached is the first container, which is still empty.
          mLinearLayoutFavoritesList.addView( linearLayoutInnerContainer, mLinearLayoutFavoritesList.getChildCount() );
          
          linearLayoutInnerContainer = new LinearLayout( mContext );
          
          linearLayoutInnerContainer.setOrientation( LinearLayout.HORIZONTAL );
          linearLayoutInnerContainer.setLayoutParams( lp );
          
          linearLayoutInnerContainer.addView( imageFrame );

          if ( i == snapsMessages.size() - 1 ) {
            mLinearLayoutFavoritesList.addView( linearLayoutInnerContainer, mLinearLayoutFavoritesList.getChildCount() );
          }
        }
        
        ImageLoader imageLoader = new ImageLoader();
        // Binds the message's second image to the thumbnail. Each frame creates its own
        // ImageLoader.
        imageLoader.bind( imageView, message.getImageTwo(), null );
      }
    }  else {
      mLinearLayoutNoFavoritesMessage.setVisibility( LinearLayout.VISIBLE );
    }
  }
  
  /**
   * Sends the message as the "snapsMessage" extra with request code 0. Any exception from the cast
   * or the launch is printed, and the gallery is then not opened.
   */
  private void displaySnapsGalleryPreview ( SnapsMessage snapsMessage ) {
    try {
      System.gc();
      
      Intent i = new Intent( mContext, SnapsGallery.class );
      
      i.putExtra( "snapsMessage", (Parcelable) snapsMessage );
      mActivity.startActivityForResult( i, 0 );
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static class FavoritesViews {
    public static final int FAVORITES_LIST = 0;
  }
}
