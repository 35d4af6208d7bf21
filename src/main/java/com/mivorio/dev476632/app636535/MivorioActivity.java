package com.mivorio.dev476632.app636535;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen of the app. onCreate lays out the screen through setupContentView; the
 * subclasses override the hooks they use.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/** The screens this one lists, as class names relative to the package */
	public String[] getActivityClasses() { return new String[0]; }
	protected String getActivityName() { return getClass().getSimpleName(); }
	protected String getActivityType() { return ""; }
	protected String getActivityTitle() { return String.valueOf(getTitle()); }
	protected boolean isAdEnabled() { return false; }
	protected boolean isAdSupported() { return false; }
	protected abstract void setupContentView();
	public void refreshContent() { }
	protected void applyColors(int controlsColor, int activeColor) { }
	public void updateAds() { }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupContentView();
	}

	/** Shows the given title in the action bar, with Up to leave the screen */
	protected void setupActionBar(int titleId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(titleId);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/** Settings and options menu handling shared by the screens */
	public static class ActivityHelper
	{
		/** Ads are off unless an ad network is named; this app names "none" */
		public boolean isEnabled(Context context, String adNetwork)
		{
			return AdManager.hasAdNetwork(adNetwork);
		}

		public static int getThemeId(Context context)
		{
			return context.getApplicationInfo().theme;
		}

		public static String getAppName(Context context, int themeId)
		{
			ApplicationInfo info = context.getApplicationInfo();
			return String.valueOf(info.loadLabel(context.getPackageManager()));
		}

		/** Up leaves the screen */
		public static boolean handleOptionsItem(MivorioActivity activity, MenuItem item)
		{
			if (item.getItemId() == android.R.id.home)
			{
				activity.finish();
				return true;
			}
			return false;
		}
	}

	/** Decides whether ads are shown; no ad network is built into the app */
	public static class AdManager
	{
		static boolean hasAdNetwork(String adNetwork)
		{
			return adNetwork != null && adNetwork.length() > 0 && !"none".equals(adNetwork);
		}

		public boolean shouldShowAds(Context context, String adNetwork)
		{
			return hasAdNetwork(adNetwork);
		}
	}
}
