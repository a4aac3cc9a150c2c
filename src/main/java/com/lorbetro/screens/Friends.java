/*
 * Wires five numbered pairs of buttons, a title button and a description button in each, to open
 * the browser on a URL held in string resources; both buttons of pair n open friends_url_textn.
 * All the screen's work is in these click listeners, set up once from onCreate.
 */
package com.lorbetro.screens;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorbetro.R;
import com.lorbetro.utils.CommonActions;

public class Friends extends BaseActivity {
	
	private Resources mResources;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView((R.layout.friends));
		
		mResources = getResources();
		
		// mResources must be set first, since every listener reads it when clicked.
		setupButtons();
	}
	
	private void setupButtons() {
		Button friendsTitleButton1 = (Button) findViewById(R.id.friendsTitleButton1);
		friendsTitleButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// The URL string is looked up at click time, not when the listener is set.
				CommonActions.openBrowserUrl(Friends.this, mResources.getString(R.string.friends_url_text1));
			}
		});
		
		// Opens the same URL as its title button, so tapping either part of the pair does the same
		// thing.
		Button friendsDescripButton1 = (Button) findViewById(R.id.friendsDescripButton1);
		friendsDescripButton1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				CommonActions.openBrowserUrl(Friends.this, mResources.getString(R.string.friends_url_text1));
			}
		});
		
		// Pair 2 follows the same pattern with friends_url_text2.
		Button friendsTitleButton2 = (Button) findViewById(R.id.friendsTitleButton2);
		friendsTitleButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				CommonActions.openBrowserUrl(Friends.this, mResources.getString(R.string.friends_url_text2));
			}
		});
		
		Button friendsDescripButton2 = (Button) findViewById(R.id.friendsDescripButton2);
		friendsDescripButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				CommonActions.openBrowserUrl(Friends.this, mResources.getString(R.string.friends_url_text2));
			}
		});
		
		// Pair 3 uses friends_url_text3 for both of its buttons.
		Button friendsTitleButton3 = (Button) findViewById(R.id.friendsTitleButton3);
		friendsTitleButton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				CommonActions.openBrowserUrl(Friends.this, mResources.getString(R.string.friends_url_text3));
			}
		});
		
		Button friendsDescripButton3 = (Button) findViewById(R.id.friendsDescripButton3);
		friendsDescripButton3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				CommonActions.openBrowserUrl(Friends.this, mResources.getString(R.string.friends_url_text3));
			}
		});
		
		// Pair 4 uses friends_url_text4 for both of its buttons.
		Button friendsTitleButton4 = (Button) findViewById(R.id.friendsTitleButton4);
		friendsTitleButton4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				CommonActions.openBrowserUrl(Friends.this, mResources.getString(R.string.friends_url_text4));
			}
		});
		
		Button friendsDescripButton4 = (Button) findViewById(R.id.friendsDescripButton4);
		friendsDescripButton4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				CommonActions.openBrowserUrl(Friends.this, mResources.getString(R.string.friends_url_text4));
			}
		});
		
		// Pair 5 uses friends_url_text5; adding a pair means a new title and description button id
		// and a matching string resource.
		Button friendsTitleButton5 = (Button) findViewById(R.id.friendsTitleButton5);
		friendsTitleButton5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				CommonActions.openBrowserUrl(Friends.this, mResources.getString(R.string.friends_url_text5));
			}
		});
		
		Button friendsDescripButton5 = (Button) findViewById(R.id.friendsDescripButton5);
		friendsDescripButton5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				CommonActions.openBrowserUrl(Friends.this, mResources.getString(R.string.friends_url_text5));
			}
		});
	}

}
