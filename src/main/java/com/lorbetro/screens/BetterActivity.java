package com.lorbetro.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorbetro.R;

public class BetterActivity extends Activity
{
	/** The view that setContentView(int) inflated; subclasses drop its drawables in onDestroy. */
	protected View m_contentView;

	@Override
	public void setContentView(int layoutResID)
	{
		m_contentView = getLayoutInflater().inflate(layoutResID, null);
		super.setContentView(m_contentView);
	}

	/** Item 0 is the reload entry that the screens handle in onOptionsItemSelected. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.refresh_title);
		return super.onCreateOptionsMenu(menu);
	}

	/** Drops the drawables of a view tree so its bitmaps can be freed. */
	protected void nullViewDrawablesRecursive(View view)
	{
		if (view == null)
			return;
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				nullViewDrawablesRecursive(group.getChildAt(i));
		}
		if (view instanceof ImageView)
			((ImageView) view).setImageDrawable(null);
		view.setBackgroundDrawable((Drawable) null);
	}

	/** Opens the brand page of the brand with this id in its own screen. */
	protected void startBrandsActivity(String id)
	{
		Intent intent = new Intent(this, BrandsPopup.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}
}
