/*
 * Keeps the activity's Resources in mResources once super.onCreate has run, so subclasses can read
 * the field from then on.
 */
package com.lorbetro.screens;

import android.content.res.Resources;
import android.os.Bundle;

public class LorbeTroActivityBase extends BaseActivity
{
	protected Resources mResources;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mResources = getResources();
	}
}
