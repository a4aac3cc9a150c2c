/*
 * Feeds a ListView from a list of FacebookFeed posts, one row each showing the post's message and
 * its formatted date. The caller's list is held by reference, so posts added to it need
 * notifyDataSetChanged before they show.
 */
package com.lorbetro.feeds.facebook;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorbetro.R;
import com.lorbetro.utils.CommonActions;

import java.util.ArrayList;

/**
 * Adapter to populate the ListView of the Facebook tab: each post's message and date.
 */
public class FacebookFeedAdapter extends BaseAdapter {

	private Activity mActivity;
	private ArrayList<FacebookFeed> mFacebookFeeds;
	private int mRowLayout;

	public FacebookFeedAdapter(Activity activity, ArrayList<FacebookFeed> facebookFeeds) {
		mActivity = activity;
		mFacebookFeeds = facebookFeeds;
		// The tablet check runs once, here; every row this adapter inflates uses the layout chosen
		// at construction.
		mRowLayout = CommonActions.getIsTablet() ? R.layout.facebook_row_tablet : R.layout.facebook_row;
	}

	@Override
	public int getCount() {
		return mFacebookFeeds.size();
	}

	@Override
	public Object getItem(int position) {
		return mFacebookFeeds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when the ListView has no recycled row to offer; both texts
			// are overwritten below, so a reused row shows no stale post text.
			convertView = mActivity.getLayoutInflater().inflate(mRowLayout, parent, false);
		}
		FacebookFeed facebookFeed = mFacebookFeeds.get(position);
		((TextView) convertView.findViewById(R.id.facebookTitle)).setText(facebookFeed.message);
		((TextView) convertView.findViewById(R.id.facebookPubDate)).setText(facebookFeed.getPubDate());
		return convertView;
	}
}
