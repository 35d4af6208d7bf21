package com.mivorio.dev476632.app636535;

/**
 * The launcher: the root dashboard, listing the screens of R.array.activity_000_classes.
 */
public class RootDashboardActivity extends DashboardActivity
{
	@Override protected boolean isRootDashboard() { return true; }
	@Override protected boolean showsContentAd() { return false; }
	@Override public String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
}
