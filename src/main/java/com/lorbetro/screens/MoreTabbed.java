/*
 * Hosts three tabs, each running its own activity from an Intent: JoinUs, Contributors and
 * Friends. onCreate inflates the layout, prepares the TabHost, adds the tabs in order and
 * registers a listener that recolours the tab labels on every change. Tab positions 0 to 2 follow
 * the order of the setupTab calls. TabItems, setTabTextColor and resetTabs all assume exactly that
 * order and that count.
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

public class MoreTabbed extends BaseTabActivity
{ 
	//get resources
	private Resources mResources;
	//for tab layout
	private TabHost mTabHost;

	/**
	 * Tab positions matching the order of the setupTab calls in onCreate; reordering those calls
	 * means changing these too.
	 */
	private static class TabItems {
		public static final int JOINUS			= 0;  
		public static final int CONTRIBUTORS	    	= 1;  
		public static final int FRIENDS		    	= 2;  
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		//onCreate
		super.onCreate(savedInstanceState);
		setContentView(R.layout.section_tabbed);
		//setup
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		setupTabHost();   
		//tab divider
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider_vertical);
		//resources
		mResources = getResources();	    
		setupTab(mResources.getString(R.string.join_us),new Intent(this, JoinUs.class));
		setupTab(mResources.getString(R.string.contributors),new Intent(this, Contributors.class));
		setupTab(mResources.getString(R.string.friends),new Intent(this, Friends.class));
		//change tabs; each tab's view is the tab widget's child at the tab's index
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {

				// Every label is first set to the normal text colour, then only the current one is
				// made white; for example, choosing position 1 leaves tabs 0 and 2 in the normal
				// colour and makes tab 1 white.
				resetTabs();

				switch(mTabHost.getCurrentTab()) {

				case TabItems.JOINUS:				
					setTabTextColor(0, mResources.getColor(R.color.white));				
					break;
				case TabItems.CONTRIBUTORS:				
					setTabTextColor(1, mResources.getColor(R.color.white));				 
					break;
				case TabItems.FRIENDS:				
					setTabTextColor(2, mResources.getColor(R.color.white));	   				
					break;
				default:

					break;
				}

			}
		});                       		

		// Only tab 0 is whitened at start, matching the tab shown first; the other labels keep the
		// colour their layout gives them.
		setTabTextColor(0, mResources.getColor(R.color.white));
	}
	private void setupTabHost()
	{
		//setup
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup();
	}
	private void setupTab(final String tag, Intent intent)
	{	    
		View tabview = createTabView(mTabHost.getContext(), tag);		
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag)
		.setIndicator(tabview)
		.setContent(intent);
		mTabHost.addTab(tabSpec);
	}
	private static View createTabView(final Context context, final String text)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_top_layout, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);				
		tv.setText(text);
		return view;
	} 

	private void setTabTextColor(int tabNumber, int tabColor) {

		TabWidget tabWidget = mTabHost.getTabWidget();		
		LinearLayout layout = (LinearLayout)tabWidget.getChildAt(tabNumber);	
		// Assumes the label is the first child of the indicator root inflated from
		// tabs_top_layout; a position past the third tab makes getChildAt return null.
		TextView textView = (TextView)layout.getChildAt(0);

		textView.setTextColor(tabColor);		
	}

	private void resetTabs () {

		setTabTextColor(0, mResources.getColor(R.color.tokyofashiontextone));

		setTabTextColor(1, mResources.getColor(R.color.tokyofashiontextone));

		setTabTextColor(2, mResources.getColor(R.color.tokyofashiontextone));

	}
}
