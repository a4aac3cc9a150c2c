/*
 * Shows a static join-us screen whose buttons leave the app. onCreate inflates the join_us layout
 * and caches the Resources, then setupButtons wires every button. Buttons come in pairs, an image
 * button and a text button, and both buttons in a pair run the same action, so an icon and its
 * label act as one target. Five pairs open a web address read from string resources through
 * CommonActions.openBrowserUrl. The sixth pair starts an email through CommonActions.sendEmail,
 * and the cached Resources is the only field the listeners share.
 */
package com.lorbetro.screens;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.lorbetro.R;
import com.lorbetro.utils.CommonActions;

public class JoinUs extends BaseActivity
{
	//resources
	private Resources mResources;	    

	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		//onCreate
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_us);
		//resources
		mResources = getResources();
		// Must follow setContentView, because the lookups in setupButtons search the inflated
		// join_us layout; an id missing from it returns null and fails on setOnClickListener.
		setupButtons();

	}

	/**
	 * Wires six pairs of buttons, and the two buttons in a pair share one string resource, so
	 * changing a destination means editing that resource or both listeners of the pair.
	 */
	private void setupButtons() {

		ImageButton wwwButton = (ImageButton) findViewById(R.id.imageButtonWww);												
		wwwButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// JoinUs.this is needed because plain this here is the anonymous listener, not a
				// Context.
				CommonActions.openBrowserUrl(JoinUs.this, mResources.getString(R.string.link_url_tokyo_fashion));
			}
		});

		Button wwwButtonText = (Button) findViewById(R.id.buttonWww);												
		wwwButtonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(JoinUs.this, mResources.getString(R.string.link_url_tokyo_fashion));
			}
		});		 

		ImageButton twitterButton = (ImageButton) findViewById(R.id.imageButtonTwitter);												
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(JoinUs.this, mResources.getString(R.string.link_url_tokyo_fashion_on_twitter));
			}
		});

		Button twitterButtonText = (Button) findViewById(R.id.buttonTwitter);												
		twitterButtonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(JoinUs.this, mResources.getString(R.string.link_url_tokyo_fashion_on_twitter));
			}
		});	


		ImageButton facebookButton = (ImageButton) findViewById(R.id.imageButtonFacebook);												
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(JoinUs.this, mResources.getString(R.string.link_url_tokyo_fashion_on_facebook));
			}
		});

		Button facebookButtonText = (Button) findViewById(R.id.buttonFacebook);												
		facebookButtonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(JoinUs.this, mResources.getString(R.string.link_url_tokyo_fashion_on_facebook));
			}
		});	


		ImageButton flickrButton = (ImageButton) findViewById(R.id.imageButtonFlickr);												
		flickrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(JoinUs.this, mResources.getString(R.string.link_url_tokyo_fashion_on_flickr));
			}
		});

		Button flickrButtonText = (Button) findViewById(R.id.buttonFlickr);												
		flickrButtonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(JoinUs.this, mResources.getString(R.string.link_url_tokyo_fashion_on_flickr));
			}
		});	


		ImageButton youtubeButton = (ImageButton) findViewById(R.id.imageButtonYouTube);												
		youtubeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(JoinUs.this, mResources.getString(R.string.link_url_tokyo_fashion_on_youtube));
			}
		});

		Button youtubeButtonText = (Button) findViewById(R.id.buttonYouTube);												
		youtubeButtonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonActions.openBrowserUrl(JoinUs.this, mResources.getString(R.string.link_url_tokyo_fashion_on_youtube));
			}
		});	


		ImageButton emailButton = (ImageButton) findViewById(R.id.imageButtonEmail);												
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the address argument is given; the remaining three arguments are passed as
				// null.
				CommonActions.sendEmail(JoinUs.this, mResources.getString(R.string.link_url_tokyo_fashion_on_email), null, null, null);
			}
		});	

		Button emailButtonText = (Button) findViewById(R.id.buttonEmail);												
		emailButtonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonActions.sendEmail(JoinUs.this, mResources.getString(R.string.link_url_tokyo_fashion_on_email), null, null, null);
			}
		});
	}



}
