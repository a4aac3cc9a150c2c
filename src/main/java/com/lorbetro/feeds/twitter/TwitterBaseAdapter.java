/*
 * Feeds a ListView with TwitterFeed entries. It binds each entry's text and formatted date into a
 * row layout chosen once by the tablet check, and attaches a click listener that opens the tweet's
 * url in whatever app handles ACTION_VIEW.
 */
package com.lorbetro.feeds.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorbetro.R;
import com.lorbetro.utils.CommonActions;

import java.util.ArrayList;

/**
 * Adapter to populate the ListView of the Twitter tab: each tweet's text and date; tapping a
 * tweet that carries a link opens it.
 */
public class TwitterBaseAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<TwitterFeed> mTwitterFeeds;
	private int mRowLayout;

	public TwitterBaseAdapter(Context context, ArrayList<TwitterFeed> twitterFeeds) {
		mContext = context;
		mTwitterFeeds = twitterFeeds;
		mRowLayout = CommonActions.getIsTablet() ? R.layout.twitter_row_tablet : R.layout.twitter_row;
	}

	@Override
	public int getCount() {
		return mTwitterFeeds.size();
	}

	@Override
	public Object getItem(int position) {
		return mTwitterFeeds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(mRowLayout, parent, false);
		}
		// Declared final so the click listener below can capture this row's tweet.
		final TwitterFeed twitterFeed = mTwitterFeeds.get(position);
		((TextView) convertView.findViewById(R.id.twitterTitle)).setText(twitterFeed.text);
		((TextView) convertView.findViewById(R.id.twitterPubDate)).setText(twitterFeed.getPubDate());
		// The listener is replaced on every bind, because a recycled row would otherwise still
		// open the url of the tweet it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty url means the tweet carries no link, so tapping it does nothing.
				if (twitterFeed.url.length() > 0) {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(twitterFeed.url)));
				}
			}
		});
		return convertView;
	}
}
