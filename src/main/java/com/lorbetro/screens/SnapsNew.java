package com.lorbetro.screens;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.lorbetro.R;
import com.lorbetro.feeds.snaps.SnapsListLoader;
import com.lorbetro.utils.CommonActions;

/**
 * The Snaps tab: the stream of snaps, two a row, loaded page by page as the list is scrolled.
 */
public class SnapsNew extends BetterActivity
{
	private SnapsListLoader mSnapsListLoader;

	//resources
	private Resources mResources;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snaps);

		mResources = getResources();

		ListView listviewSnaps = (ListView) findViewById(R.id.listviewSnaps);
		mSnapsListLoader = new SnapsListLoader(SnapsNew.this, mResources, listviewSnaps);

		retryDownload();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
	}

	public SnapsListLoader getSnapsListLoader()
	{
		return mSnapsListLoader;
	}

	/**
	 * Loads the first page again. Public and without arguments: the Retry of the connection
	 * error dialog calls it by reflection.
	 */
	public void retryDownload()
	{
		if(CommonActions.checkPhoneConnectivity(SnapsNew.this, mResources, getParent())) mSnapsListLoader.loadSnapsList(true);
	}

	public void handleConnectionException()
	{
		CommonActions.handleConnectionException(SnapsNew.this, mResources, getParent());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Menu item 0 is reload; other ids go to the base class.
		if (item.getItemId() == 0)
		{
			retryDownload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
