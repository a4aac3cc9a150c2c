/*
 * Shows the comments for one item, identified by an id string, and lets the user go back or open
 * AddComment for that id. onCreate picks a tablet or phone layout and resolves the id.
 * setupListComments then wires the title-bar buttons and hands the list container, the id and the
 * title view to a CommentsListLoader, which the first retryDownload starts loading. Loading only
 * starts when the connectivity check passes, and menu item 0 reloads with refresh set. The id
 * survives re-creation through onSaveInstanceState.
 */
package com.lorbetro.screens;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorbetro.R;
import com.lorbetro.comments.CommentsListLoader;
import com.lorbetro.utils.CommonActions;

public class ListComment extends BaseActivity
{
	/**
	 * Key of the item whose comments are listed; null when the launching intent carries no extras,
	 * or when reading it throws before anything is assigned.
	 */
	private String mCurrentId;

	//comment manager
	private CommentsListLoader mCommentsListLoader;

	//resources
	private Resources mResources;	    

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		//onCreate
		super.onCreate(savedInstanceState);
		
		boolean mIsTablet = CommonActions.getIsTablet();		
		int contentView;

		if (mIsTablet) { contentView = R.layout.list_comment_tablet; }
		else { contentView = R.layout.list_comment; }
		
		setContentView(contentView);		
		
		//resources
		mResources = getResources();
		try
		{
			// A saved state wins over the intent: on first creation the id comes from the "id"
			// extra, and after re-creation it comes from the value stored by onSaveInstanceState.
			if (savedInstanceState == null)
			{
				Bundle currentBundle = getIntent().getExtras();
				if(currentBundle == null) mCurrentId = null;
				else mCurrentId = currentBundle.getString("id");
			}
			else mCurrentId = (String) savedInstanceState.getSerializable("id");
		}
		catch(Exception ex)
		{ 
			// The error is only printed; mCurrentId keeps whatever was assigned, null if nothing
			// was, and setup continues.
			ex.printStackTrace();
		}	    		
		//setup
		setupListComments();				
	}
	public void onResume()
	{
		//onResume
		super.onResume();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// read back in onCreate when the activity is re-created
		outState.putSerializable("id", mCurrentId);
	}

	/**
	 * Must run after mCurrentId and mResources are set, because the loader receives both once, at
	 * construction; assigning the field later does not change what the loader already holds.
	 */
	private void setupListComments()
	{
		//inner layout
		LinearLayout mLinearLayoutListComment = (LinearLayout) findViewById(R.id.linearLayoutListComment);
		//views
		TextView mTextViewListCommentTitleText = (TextView) mLinearLayoutListComment.findViewById(R.id.textViewListCommentTitleText);
		//back button
		Button mButtonListCommentTitleBarBack = (Button)mLinearLayoutListComment.findViewById(R.id.buttonListCommentTitleBarBack);
		mButtonListCommentTitleBarBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					finish();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});


		Button mButtonListCommentTitleBarAddComment = (Button)mLinearLayoutListComment.findViewById(R.id.buttonListCommentTitleBarAddComment);
		mButtonListCommentTitleBarAddComment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Reads the field at click time, so the id passed on is the one resolved in
					// onCreate.
					startCommentActivity(mCurrentId);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		//inner
		LinearLayout mLinearLayoutListCommentInner = (LinearLayout) mLinearLayoutListComment.findViewById(R.id.linearLayoutListCommentInner);
		//start comment manager
		mCommentsListLoader = new CommentsListLoader(this, mResources, mLinearLayoutListCommentInner, mCurrentId, mTextViewListCommentTitleText);
		//lets load some comments
		retryDownload(false);
	}


	/**
	 * The first load from setup passes false; the options menu passes true.
	 */
	public void retryDownload(Boolean refresh)
	{
		//verify phone connectivity
		if(CommonActions.checkPhoneConnectivity(this, mResources, ListComment.this)) mCommentsListLoader.loadCommentsList(refresh);
	}
	public void handleConnectionException()
	{
		//handle
		CommonActions.handleConnectionException(this, mResources, ListComment.this);
	}
	protected void startCommentActivity(String newsArticleId)
	{
		//go
		try
		{
			// Uses the same "id" extra key that onCreate reads, so AddComment gets the id in the
			// same form; the activity is started for a result with request code 1.
			Intent intent = new Intent(this, AddComment.class);
			//pass the id on
			intent.putExtra("id", newsArticleId);
			//start
			startActivityForResult(intent, 1);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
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
