/*
 * Robolectric tests of the launcher dashboard and the widgets it uses. launch() resolves the
 * manifest's launcher, builds RootDashboardActivity through setup and lays out its grid at
 * 480x800. The tests then click grid children, fire the share menu item, check Glide's decode
 * format and the manifest's noisy-audio receiver, measure AspectRatioImageView in several modes,
 * resize the grid on an xlarge screen, and detach it. Every test but the Glide one calls launch()
 * first.
 */
package com.mivorio.dev476632.app636535;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
	private static RootDashboardActivity launch()
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
		List<ResolveInfo> launchers = Host.app().getPackageManager().queryIntentActivities(main, 0);
		// launch() also checks the manifest: the first activity that answers MAIN/LAUNCHER in this
		// package must be the dashboard.
		assertEquals(RootDashboardActivity.class.getName(), launchers.get(0).activityInfo.name);
		RootDashboardActivity activity = Robolectric.setupActivity(RootDashboardActivity.class);
		RecyclerView grid = (RecyclerView)activity.findViewById(R.id.recycler);
		// Without an explicit measure and layout the RecyclerView creates no child views, and
		// getChildAt would return null in the tests.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		return activity;
	}

	@Test
	public void launcherListsBothScreensAndOpensEach()
	{
		RootDashboardActivity activity = launch();
		RecyclerView grid = (RecyclerView)activity.findViewById(R.id.recycler);
		// Two children means both dashboard items were laid out within the 480x800 pass done by
		// launch().
		assertEquals(2, grid.getChildCount());
		assertEquals("Audio", ((TextView)grid.getChildAt(0).findViewById(R.id.label)).getText().toString());
		assertEquals("Website", ((TextView)grid.getChildAt(1).findViewById(R.id.label)).getText().toString());

		grid.getChildAt(0).performClick();
		// getNextStartedActivity removes the intent it returns, so the check after the second
		// click sees only that click's start.
		assertEquals(Audio164692.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		grid.getChildAt(1).performClick();
		assertEquals(Website_1586919200_7f2ab0c2ee.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareSendsTheAppNameAndStorePage()
	{
		RootDashboardActivity activity = launch();
		// A RoboMenuItem carrying only the share id is enough because onOptionsItemSelected
		// switches on the id; true means the activity handled it.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Mivorio https://play.google.com/store/apps/details?id=com.mivorio.dev476632.app636535", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void glideAppliesTheConfiguredDecodeFormat()
	{
		Glide glide = Glide.get(Host.app());
		// The private field is read by its name "decodeFormat", so the test breaks if Glide
		// renames that field.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
	}

	@Test
	public void audioIntentReceiverIsRegisteredForBecomingNoisy()
	{
		// Only receivers in this package that match the AUDIO_BECOMING_NOISY action are returned,
		// and get(0) throws if none is declared.
		List<ResolveInfo> receivers = Host.app().getPackageManager().queryBroadcastReceivers(
				new Intent("android.media.AUDIO_BECOMING_NOISY").setPackage(Host.app().getPackageName()), 0);
		assertEquals(AudioIntentReceiver.class.getName(), receivers.get(0).activityInfo.name);
	}

	@Test
	public void aspectRatioImageViewSizesFromItsDrawable()
	{
		RootDashboardActivity activity = launch();
		AspectRatioImageView icon = (AspectRatioImageView)((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.icon);
		// Padding is cleared so the measured height is just the scaled drawable: 300 * 100 / 200 =
		// 150.
		icon.setPadding(0, 0, 0, 0);
		icon.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		// Width drives height: 300 wide gives 150 high
		icon.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(150, icon.getMeasuredHeight());

		// Both: the drawable fits inside the box, 300x300 giving 300x150
		AspectRatioImageView fitting = new AspectRatioImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, "3").build());
		fitting.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		// Fit mode scales by the smaller factor, min(300/200, 300/100) = 1.5, giving 300x150.
		fitting.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
		assertEquals(300, fitting.getMeasuredWidth());
		assertEquals(150, fitting.getMeasuredHeight());
		// A height left open, as in a scrolling list, does not shrink it
		fitting.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(150, fitting.getMeasuredHeight());

		// An ancestor id that no ancestor has leaves the space as it is
		AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectRatioMode, "1").addAttribute(R.attr.parentId, "@id/label").addAttribute(R.attr.widthRatio, "0.5").build());
		capped.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		((ViewGroup)activity.findViewById(android.R.id.content)).addView(capped);
		capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// 150 is the plain width-driven height, 300 * 100 / 200, so the 0.5 widthRatio changed
		// nothing without the named ancestor.
		assertEquals(150, capped.getMeasuredHeight());
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void gridWidensItsColumnsOnALargeScreen()
	{
		RootDashboardActivity activity = launch();
		RecyclerView grid = (RecyclerView)activity.findViewById(R.id.recycler);
		ColumnGridLayoutManager layoutManager = (ColumnGridLayoutManager)grid.getLayoutManager();
		// Twice the reference width that ScreenUtils reports for this screen.
		int wide = ScreenUtils.getReferenceWidth(activity) * 2;
		grid.layout(0, 0, wide, 800);
		// At double the reference width, a request for two columns gives four.
		assertEquals(4, layoutManager.computeSpanCount(2));

		// Attached again, it still widens the requested count, not the last computed one
		ViewGroup parent = (ViewGroup)grid.getParent();
		// Two passes: widening the last computed count would turn 4 into 8 on the second pass.
		for (int attach = 0; attach < 2; attach++)
		{
			parent.removeView(grid);
			parent.addView(grid);
			assertEquals(4, layoutManager.getSpanCount());
		}
	}

	@Test
	public void detachedGridDropsItsAdapter()
	{
		RootDashboardActivity activity = launch();
		DetachingRecyclerView grid = (DetachingRecyclerView)activity.findViewById(R.id.recycler);
		((ViewGroup)grid.getParent()).removeView(grid);
		// Removing the grid from its parent detaches it, and DetachingRecyclerView clears its
		// adapter at that point.
		assertNull(grid.getAdapter());
	}
}
