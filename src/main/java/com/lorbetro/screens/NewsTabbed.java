/*
 * Hosts the three news tabs, featured, news and other stuff, each an activity launched from an
 * Intent. onCreate chooses a tablet or phone layout, records the tablet flag and adds the tabs. It
 * then registers a listener that recolours the labels so only the current tab is white. The tablet
 * flag is static because createTabView is static, so the flag must be set before any setupTab
 * call. The last tab gets an end-style indicator layout.
 */
package com.lorbetro.screens;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorbetro.R;
import com.lorbetro.utils.CommonActions;

public class NewsTabbed extends BaseTabActivity
{           	
	//get resources
	private Resources mResources;
	//for tab layout
	private TabHost mTabHost;
	/**
	 * Written in onCreate and read by the static createTabView; shared by all instances of this
	 * class.
	 */
	private static boolean mIsTablet;

	private static class TabItems {
		public static final int FEATURED			= 0;  
		public static final int TFNEWS		    	= 1;  
		public static final int OTHERSTUFF			= 2;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		//onCreate
		super.onCreate(savedInstanceState);
		mIsTablet = CommonActions.getIsTablet();
		int contentView;		

		if (mIsTablet) { contentView = R.layout.section_tabbed_tablet; }
		else { contentView = R.layout.section_tabbed; }

		setContentView(contentView);		
		//setup
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);		
		setupTabHost();   

		//resources
		mResources = getResources();				

		setupTab(mResources.getString(R.string.featured_articles),new Intent(this, NewsFeaturedArticles.class), false);	    
		setupTab(mResources.getString(R.string.tokyo_fashion_news),new Intent(this, NewsLorbeTroArticles.class), false);	  
		// Only this last call passes true, so only this tab gets the end variant of the indicator
		// layout.
		setupTab(mResources.getString(R.string.other_stuff),new Intent(this, NewsOtherStuffArticles.class), true);	  


		//change tabs
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {

				resetTabs();
				
				switch(mTabHost.getCurrentTab()) {

				case TabItems.FEATURED:				
					setTabTextColor(0, mResources.getColor(R.color.white));				
					break;
				case TabItems.TFNEWS:				
					setTabTextColor(1, mResources.getColor(R.color.white));				 
					break;
				case TabItems.OTHERSTUFF:				
					setTabTextColor(2, mResources.getColor(R.color.white));	   				
					break;

				default:

					break;
				}

			}
		});                       
						
		// Start-up sets every label explicitly: all three tabs get the normal colour first, then
		// tab 0 is made white.
		resetTabs();
		// now we set it back to white
		setTabTextColor(0, mResources.getColor(R.color.white));

	}
	private void setupTabHost()
	{
		//setup
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
	}
	private void setupTab(final String tag, Intent intent, final Boolean isEndTab)
	{	    
		View tabview = createTabView(mTabHost.getContext(), tag, isEndTab);
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag)
		.setIndicator(tabview)
		.setContent(intent);
		mTabHost.addTab(tabSpec);
	}
	/**
	 * Picks one of four layouts from two flags, phone or tablet and normal or end; for example, a
	 * tablet end tab gets tabs_top_layout_end_tablet and a phone middle tab gets tabs_top_layout.
	 */
	private static View createTabView(final Context context, final String text, final Boolean isEndTab)
	{
		int layoutId			= R.layout.tabs_top_layout;

		if (mIsTablet) { layoutId = R.layout.tabs_top_layout_tablet; }

		if (isEndTab) {

			layoutId = R.layout.tabs_top_layout_end;

			if (mIsTablet) { layoutId = R.layout.tabs_top_layout_end_tablet; }

		}

		View view = LayoutInflater.from(context).inflate(layoutId, null);	

		TextView tv = (TextView) view.findViewById(R.id.tabsText);				
		tv.setText(text);
		return view;
	}


	private void setTabTextColor(int tabNumber, int tabColor) {

		TabWidget tabWidget = mTabHost.getTabWidget();		
		LinearLayout layout = (LinearLayout)tabWidget.getChildAt(tabNumber);	
		// Finds the label by the tabsText id, which createTabView also uses on every layout it
		// inflates, so the position of the label among its siblings does not matter.
		TextView textView = (TextView)layout.findViewById(R.id.tabsText);

		textView.setTextColor(tabColor);		
	}

	private void resetTabs () {

		setTabTextColor(0, mResources.getColor(R.color.tokyofashiontextone));

		setTabTextColor(1, mResources.getColor(R.color.tokyofashiontextone));

		setTabTextColor(2, mResources.getColor(R.color.tokyofashiontextone));
		
	}
}
