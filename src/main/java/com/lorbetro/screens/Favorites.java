/*
 * Shows the user's favorites in a phone or tablet layout, handing loading and display to
 * FavoritesListLoader along with the list container and the no-favorites message view. The list is
 * loaded in onCreate and again whenever a started activity returns result code 6969, each time
 * only after CommonActions.checkPhoneConnectivity passes.
 */
package com.lorbetro.screens;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorbetro.R;
import com.lorbetro.favorites.FavoritesListLoader;
import com.lorbetro.utils.CommonActions;

public class Favorites extends BetterActivity {
	
	private Resources mResources;
	private FavoritesListLoader mFavoritesListLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both layouts must hold the same view ids, since the lookups below use whichever was set.
		boolean mIsTablet = CommonActions.getIsTablet();
		int contentView;
		if (mIsTablet)
			contentView = R.layout.favorites_tablet;
		else
			contentView = R.layout.favorites;
		setContentView(contentView);
		
		mResources = getResources();	
		RelativeLayout mRelativeLayoutFavorites = (RelativeLayout) findViewById(R.id.relativeLayoutFavorites);
		
		LinearLayout mLinearLayoutFavoritesList = (LinearLayout) mRelativeLayoutFavorites.findViewById(R.id.linearLayoutFavoritesList);
		LinearLayout mLinearLayoutNoFavoritesMessage = (LinearLayout) mRelativeLayoutFavorites.findViewById(R.id.linearLayoutNoFavoritesMessage);
		
		Button mButtonFavoritesTitleBarBack = (Button) mRelativeLayoutFavorites.findViewById(R.id.buttonFavoritesTitleBarBack);
		mButtonFavoritesTitleBarBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				try {
					finish();
				} catch (Exception e) { e.printStackTrace(); }
			}
		});
		
		// The loader has to exist before retryDownload, which calls it straight away.
		mFavoritesListLoader = new FavoritesListLoader(this, mResources, mLinearLayoutFavoritesList, mLinearLayoutNoFavoritesMessage);
		
		retryDownload();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only the result code is checked, so 6969 from any started activity reloads the list.
        if(resultCode == 6969)
        	retryDownload();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        //Clean up all views recursively from the content view to be able to easily GC them when the content view is nulled
        nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
    }
    
    /**
     * When the connectivity check fails, nothing is loaded here and the list keeps its current
     * state.
     */
    public void retryDownload() {
    	if (CommonActions.checkPhoneConnectivity(this, mResources, this))
    		mFavoritesListLoader.displayFavoritesList();
    }

    public void handleConnectionException() {
    	// This activity is passed for both activity arguments of the shared connection-error
    	// handling.
    	CommonActions.handleConnectionException(this, mResources, this);
    }

}
