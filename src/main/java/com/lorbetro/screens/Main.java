/*
 * Builds five tabs, and each tab's content is a child activity started from an Intent through the
 * local activity manager. Each tab's indicator is an inflated layout chosen by device type and by
 * whether it is the last tab. A tab-change listener and one initial call keep the icons in step:
 * after every switch, showSelectedIcons swaps each tab's icon between its up and over drawable.
 */
package com.lorbetro.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorbetro.R;
import com.lorbetro.utils.CommonActions;

/**
 * The main screen: the bottom tab bar. R.layout.main holds the ViewFlipper viewFlipperContent whose
 * only child is the TabHost; the news list and Brands append the post page to that flipper.
 */
public class Main extends BaseTabActivity
{
	private TabHost mTabHost;
	private boolean mIsTablet;

	/** Per tab, in tab order: the icon when not selected and when selected. */
	private static final int[][] TAB_ICONS = {
		{ R.drawable.tf_snaps_icon_up, R.drawable.tf_snaps_icon_over },
		{ R.drawable.tf_news_icon_up, R.drawable.tf_news_icon_over },
		{ R.drawable.tf_brands_icon_up, R.drawable.tf_brands_icon_over },
		{ R.drawable.tf_social_icon_up, R.drawable.tf_social_icon_over },
		{ R.drawable.tf_more_icon_up, R.drawable.tf_more_icon_over } };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must be read before the setupTab calls, because setupTab picks its indicator layout
		// from it.
		mIsTablet = CommonActions.getIsTablet();
		setContentView(R.layout.main);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// TabHost needs the local activity manager here before addTab can take Intent content.
		mTabHost.setup(getLocalActivityManager());

		// The indexes must follow the row order of TAB_ICONS: showSelectedIcons pairs tab i with
		// row i, and index 4, the last, gets the end layout.
		setupTab(R.string.snaps_title, SnapsNew.class, 0);
		setupTab(R.string.news_title, NewsTabbed.class, 1);
		setupTab(R.string.brands_title, Brands.class, 2);
		setupTab(R.string.social_title, SocialTabbed.class, 3);
		setupTab(R.string.more_title, More.class, 4);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showSelectedIcons();
			}
		});
		// The listener is set after the first tab is already current, so the icons for the
		// starting tab are set here.
		showSelectedIcons();
	}

	private void setupTab(int titleId, Class<?> screen, int index)
	{
		// With five icon rows, only index 4 is the end tab.
		boolean isEndTab = index == TAB_ICONS.length - 1;
		int layoutId = isEndTab ? (mIsTablet ? R.layout.tabs_layout_end_tablet : R.layout.tabs_layout_end)
				: (mIsTablet ? R.layout.tabs_layout_tablet : R.layout.tabs_layout);
		View view = LayoutInflater.from((Context) this).inflate(layoutId, null);
		((TextView) view.findViewById(R.id.tabsTitle)).setText(titleId);
		// The tag is the translated title, so tab ids differ between locales.
		String tag = getString(titleId);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(view).setContent(new Intent(this, screen)));
	}

	private void showSelectedIcons()
	{
		TabWidget tabWidget = mTabHost.getTabWidget();
		for (int i = 0; i < TAB_ICONS.length; i++)
		{
			ImageView icon = (ImageView) tabWidget.getChildTabViewAt(i).findViewById(R.id.tabsIcon);
			// For example, with tab 2 current, row 2 shows its over icon (column 1) and every
			// other row shows its up icon (column 0).
			icon.setImageResource(TAB_ICONS[i][i == mTabHost.getCurrentTab() ? 1 : 0]);
		}
	}
}
