/*
 * Lists the other-stuff article feed inside a tab. onCreate wires a NewsListLoader to the
 * news_summary container with the feed address, the page size from resources and a title, then
 * calls retryDownload(false). Every load goes through the connectivity check, which is reported
 * against the hosting tab activity from getParent. onResume rebinds the loader's web view actions,
 * and onDestroy releases the inherited content view.
 */
package com.lorbetro.screens;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.lorbetro.R;
import com.lorbetro.feeds.news.NewsListLoader;
import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.WebHelper;

public class NewsOtherStuffArticles extends BetterActivity
{
	private NewsListLoader mNewsListLoaderFeatured;

	//resources
	private Resources mResources;	    

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		//onCreate
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_summary);

		//resources
		mResources = getResources();
		// number of articles per page
		int mPerPage = mResources.getInteger(R.integer.int_news_per_page);	

		//inner layout
		LinearLayout mLinearLayoutNewsSummary = (LinearLayout) findViewById(R.id.linearLayoutNewsSummary);			

		String mNewsFeedUrl = "https://newsfeed.example/iphone_feed/?articleType=OtherStuff&model=iphone3&perPage=6&page=";		

		//create list manager
		mNewsListLoaderFeatured = new NewsListLoader(NewsOtherStuffArticles.this, mResources, mLinearLayoutNewsSummary, mNewsFeedUrl, mPerPage, mResources.getString(R.string.other_stuff));

		//lets go!
		retryDownload(false);

	}
	@Override
	public void onResume()
	{
		super.onResume();		

		// Runs on every resume, including the first one right after onCreate, so it depends on
		// onCreate having already created the loader.
		mNewsListLoaderFeatured.rebindWebViewActions();
	}	

	@Override
	public void onDestroy()
	{
		super.onDestroy(); 

		//try explicitly clearing drawable memory
		nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;		     
	}

	public void retryDownload(Boolean refresh)
	{			
		//verify phone connectivity
		if(CommonActions.checkPhoneConnectivity(NewsOtherStuffArticles.this, mResources, getParent())) mNewsListLoaderFeatured.loadNewsArticles(refresh);	
	}

	public void handleConnectionException()
	{	
		//handle
		CommonActions.handleConnectionException(NewsOtherStuffArticles.this, mResources, getParent());
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		//check item
		switch (item.getItemId())
		{
		//reload
		case 0:
			// Item 0 is the reload entry: the web cache is deleted first, then the list reloads
			// with refresh set and true is returned; any other id goes to the superclass, and its
			// result is returned.
			WebHelper.deleteCache(getApplicationContext());
			retryDownload(true);
			break;
			//catch all
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}


}
