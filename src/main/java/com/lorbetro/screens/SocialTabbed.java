/*
 * Hosts three tabs, each running its own activity from an Intent, and highlights the label of the
 * selected tab. onCreate picks a phone or tablet layout from the shared tablet flag, adds the tabs
 * in a fixed order, then installs a change listener. The TabItems indices used for coloring must
 * match that order. Coloring first returns all three labels to the default color, then paints the
 * current one white. onActivityResult passes one request's result code on to a static field of the
 * Facebook class.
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

public class SocialTabbed extends BaseTabActivity {

    private static class TabItems {
        public static final int TWITTER = 0;
        public static final int FACEBOOK = 1;
        public static final int FLICKR = 2;
    }

    /**
     * Static because the static createTabView reads it, so onCreate must set it before any tab is
     * added.
     */
    private static boolean mIsTablet;
    private TabHost mTabHost;
    private Resources mResources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsTablet = CommonActions.getIsTablet();

        if (!mIsTablet) {
            setContentView(R.layout.section_tabbed);
        } else {
            setContentView(R.layout.section_tabbed_tablet);
        }

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);

        setupTabHost();

        mResources = getResources();

        // The third argument marks the last tab; only that tab gets the end variant of the
        // indicator layout.
        setupTab(mResources.getString(R.string.twitter), new Intent(this, Twitter.class), false);
        setupTab(mResources.getString(R.string.facebook), new Intent(this, Facebook.class), false);
        setupTab(mResources.getString(R.string.flickr), new Intent(this, Flickr.class), true);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                resetTabs();
                // Switches on the tab index rather than tabId. Indices 0 to 2 follow the addTab
                // order above, and any other index leaves every label in the default color.
                switch (mTabHost.getCurrentTab()) {
                    case 0:
                        setTabTextColor(TabItems.TWITTER, mResources.getColor(R.color.white));
                        break;
                    case 1:
                        setTabTextColor(TabItems.FACEBOOK, mResources.getColor(R.color.white));
                        break;
                    case 2:
                        setTabTextColor(TabItems.FLICKR, mResources.getColor(R.color.white));
                        break;
                }
            }
        });

        // The listener is installed only after the tabs exist, so the starting tab 0 is
        // highlighted here. This must come after all three addTab calls because setTabTextColor
        // looks each tab up by child index.
        resetTabs();
        setTabTextColor(TabItems.TWITTER, mResources.getColor(R.color.white));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hand the Facebook authorization result on to the Facebook tab
        if (requestCode == 1111) {
            Facebook.mCurrentActivityStatusCode = resultCode;
        }
    }

    private void setupTabHost() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
    }

    private void setupTab(String tag, Intent intent, Boolean isEndTab) {
        View tabview = createTabView(mTabHost.getContext(), tag, isEndTab);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
        mTabHost.addTab(tabSpec);
    }

    /**
     * Picks the indicator layout from two choices: phone or tablet, and middle or end tab. For
     * example, an end tab on a tablet uses tabs_top_layout_end_tablet. Every such layout must
     * contain a TextView with id tabsText, which receives the title.
     */
    private static View createTabView(final Context context, final String text,
            Boolean isEndTab) {
        int viewId = 0;

        if (!mIsTablet) {
            viewId = R.layout.tabs_top_layout;
        } else {
            viewId = R.layout.tabs_top_layout_tablet;
        }

        if (isEndTab) {
            if (!mIsTablet) {
                viewId = R.layout.tabs_top_layout_end;
            } else {
                viewId = R.layout.tabs_top_layout_end_tablet;
            }
        }

        View view = LayoutInflater.from(context).inflate(viewId, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * Finds the indicator by its position in the TabWidget, so tab must be 0 to 2. The cast
     * requires the root of each indicator layout to be a LinearLayout.
     */
    private void setTabTextColor(int tab, int color) {
        TabWidget tabWidget = mTabHost.getTabWidget();
        LinearLayout l = (LinearLayout) tabWidget.getChildAt(tab);
        TextView c = (TextView) l.findViewById(R.id.tabsText);
        c.setTextColor(color);
    }

    private void resetTabs() {
        setTabTextColor(TabItems.TWITTER, mResources.getColor(R.color.tokyofashiontextone));
        setTabTextColor(TabItems.FACEBOOK, mResources.getColor(R.color.tokyofashiontextone));
        setTabTextColor(TabItems.FLICKR, mResources.getColor(R.color.tokyofashiontextone));
    }
}
