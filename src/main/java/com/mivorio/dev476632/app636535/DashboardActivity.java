/*
 * Base for dashboard screens, which subclasses configure through isRootDashboard and
 * showsContentAd. On create, a root dashboard hides the action bar's up arrow, while any other
 * dashboard finds its own index in getActivityClasses() by full class name. A content ad is set up
 * when requested, before ActivityHooks is told creation finished. The options menu adds a share
 * action handled here and passes other items to ActivityHelper and then the superclass.
 */
package com.mivorio.dev476632.app636535;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends MivorioRecyclerActivity
{
	private ImageView headerImage;
	protected abstract boolean isRootDashboard();
	protected abstract boolean showsContentAd();

	/**
	 * This activity's position in getActivityClasses(), or -1 if it is absent. It is only searched
	 * for on non-root dashboards.
	 */
	int matchedIndex = -1;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (isRootDashboard())
		{
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}
		else if (matchedIndex == -1)
		{
			// Find this activity among the activity names, relative to the package.
			String[] activityNames = getActivityClasses();
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			for (int i = 0; i < activityNames.length; i++)
			{
				//noinspection ConstantConditions
				if (className.equals(prefix + activityNames[i]))
				{
					// Stops at the first match, so a duplicated name yields its lowest index; no
					// match leaves -1.
					matchedIndex = i;
					break;
				}
			}
		}

		if (showsContentAd())
		{
			LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
			ActivityHooks.setupContentAd(this, contentAdLayout);
		}

		// Called last, after any content ad is set up.
		ActivityHooks.onCreateFinished();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null)
		{
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}

		// Added in code after the inflated items, always shown as an action with the share icon.
		MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
		if (shareItem != null)
		{
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases the header image's drawables after the activity is destroyed.
		if (headerImage != null)
		{
			headerImage.setImageDrawable(null);
			headerImage.setBackgroundDrawable(null);
			headerImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == R.id.share)
		{
			startActivity(ShareHelper.createShareIntent(this));
			return true;
		}

		// ActivityHelper gets first chance at other items; the superclass sees only those it does
		// not handle.
		return ActivityHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
