/*
 * Tests the website activity, which shows asset pages in a WebView. The tests call its
 * WebViewClient, WebChromeClient and download listener directly, the way the WebView would, and
 * then inspect the ShadowWebView and the activities the screen started. follow returns whether the
 * app handled a link itself instead of letting the page load it. The tests cover app links,
 * replaying a link when a blank page loads, showing an error and retrying, back navigation,
 * downloads, refusing location requests, and which navigation pages the activity will load.
 */
package com.mivorio.dev476632.app636535;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest
{
	/**
	 * Loaded when the intent names no navigation page. Also the fallback when the named page lies
	 * outside the asset folder.
	 */
	private static final String HOME = "file:///android_asset/Website_1586919200_7f2ab0c2ee/index.html";

	private static Website_1586919200_7f2ab0c2ee open(Intent intent)
	{
		// A null intent is allowed here, and most tests pass one.
		Website_1586919200_7f2ab0c2ee activity = Robolectric.buildActivity(Website_1586919200_7f2ab0c2ee.class, intent).setup().get();
		Host.idle();
		return activity;
	}

	private static ShadowWebView web(Website_1586919200_7f2ab0c2ee activity)
	{
		return shadowOf(activity.webView);
	}

	/** Follows a link as the WebView asks its client; true when the app handled it */
	private static boolean follow(Website_1586919200_7f2ab0c2ee activity, String url)
	{
		// A true result means the app took the link and the WebView will not load it.
		return web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
	}

	@Test
	public void theConfiguredPageLoadsAndItsProgressShows()
	{
		Website_1586919200_7f2ab0c2ee activity = open(null);
		assertEquals(HOME, web(activity).getLastLoadedUrl());
		WebViewClient client = web(activity).getWebViewClient();
		// While a page loads, the refresh item shows an action view as progress. Finishing the
		// load clears it.
		client.onPageStarted(activity.webView, HOME, null);
		assertNotNull(MenuItemCompat.getActionView(activity.refreshItem));
		client.onPageFinished(activity.webView, HOME);
		assertNull(MenuItemCompat.getActionView(activity.refreshItem));
	}

	@Test
	public void appLinksGoToTheAppsForThem()
	{
		Website_1586919200_7f2ab0c2ee activity = open(null);
		// A tel: link opens the dialer with ACTION_DIAL rather than placing a call, and the number
		// is kept as the scheme-specific part.
		assertTrue(follow(activity, "tel:+15551234567"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("+15551234567", dial.getData().getSchemeSpecificPart());

		// Each of these links is passed unchanged as the data of an ACTION_VIEW intent.
		String[] viewed = { "mailto:info@example.com", "geo:0,0?q=London", "market://details?id=x", "vnd.youtube:abc" };
		for (String url : viewed)
		{
			assertTrue(follow(activity, url));
			Intent view = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		assertTrue(follow(activity, "sms:+15551234567"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

		// A plain web link returns false so the WebView loads it itself, and no activity is
		// started.
		assertFalse(follow(activity, "https://example.com/page"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A mivorio: link names an activity to start. An unknown name shows a toast instead.
		assertTrue(follow(activity, "mivorio:Audio164692"));
		assertEquals(Audio164692.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(follow(activity, "mivorio:Nowhere"));
		assertEquals("Failed to open mivorio:Nowhere", ShadowToast.getTextOfLatestToast());

		// With activity checking on, Robolectric fails a start that no activity can handle, so the
		// mailto link falls back to a toast.
		shadowOf(Host.app()).checkActivities(true);
		assertTrue(follow(activity, "mailto:info@example.com"));
		assertEquals("No email clients are configured", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBlankPageAfterAnAppLinkReplaysTheLink()
	{
		Website_1586919200_7f2ab0c2ee activity = open(null);
		follow(activity, "tel:123");
		shadowOf(activity).getNextStartedActivity();
		// Loading about:blank after an app link starts that same intent again, with data tel:123.
		assertTrue(follow(activity, "about:blank"));
		assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());

		follow(activity, "https://example.com/a");
		// After a web link, the WebView loads that page again instead.
		assertTrue(follow(activity, "about:blank"));
		assertEquals("https://example.com/a", web(activity).getLastLoadedUrl());
	}

	@Test
	public void aFailedPageIsBlankedAndRetryLoadsItAgain()
	{
		Website_1586919200_7f2ab0c2ee activity = open(null);
		WebViewClient client = web(activity).getWebViewClient();
		client.onPageStarted(activity.webView, "https://example.com/", null);
		// A load error replaces the page with about:blank and shows a dialog. The dialog's
		// positive button reloads the page that failed.
		client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/");
		assertEquals("about:blank", web(activity).getLastLoadedUrl());

		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("https://example.com/", web(activity).getLastLoadedUrl());

		// Even while about:blank is loading, refresh reloads the failed address rather than the
		// blank page.
		client.onPageStarted(activity.webView, "about:blank", null);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals("https://example.com/", web(activity).getLastLoadedUrl());
	}

	@Test
	public void backWalksTheHistoryThenLeaves()
	{
		Website_1586919200_7f2ab0c2ee activity = open(null);
		web(activity).setCanGoBack(true);
		// When there is history, back goes one page back and the key event is consumed.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web(activity).getGoBackInvocations());
		web(activity).setCanGoBack(false);
		// A renderer that died takes the WebView with it; back still leaves
		web(activity).getWebViewClient().onRenderProcessGone(activity.webView, null);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aDownloadOpensAViewerAndLocationIsRefused()
	{
		Website_1586919200_7f2ab0c2ee activity = open(null);
		// The viewer intent's type is the download's MIME type.
		web(activity).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "agent", "", "application/pdf", 10);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());

		// The array lets the anonymous callback store its answer. A null left there would mean the
		// callback never ran.
		final Boolean[] allowed = { null };
		web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
				new GeolocationPermissions.Callback()
				{
					@Override
					public void invoke(String origin, boolean allow, boolean retain)
					{
						allowed[0] = allow;
					}
				});
		assertEquals(Boolean.FALSE, allowed[0]);
	}

	@Test
	public void aNavigationPageLoadsOnlyFromTheScreensFolder()
	{
		Intent about = new Intent(Host.app(), Website_1586919200_7f2ab0c2ee.class)
				.putExtra("com.mivorio.dev476632.app636535.NAVIGATION_PAGE", "/about.html");
		ActivityController<Website_1586919200_7f2ab0c2ee> controller = Robolectric.buildActivity(Website_1586919200_7f2ab0c2ee.class, about).setup();
		assertEquals("file:///android_asset/Website_1586919200_7f2ab0c2ee/about.html", web(controller.get()).getLastLoadedUrl());
		// A rotation keeps the pages the user went on to
		web(controller.get()).pushEntryToHistory("file:///android_asset/Website_1586919200_7f2ab0c2ee/about.html");
		web(controller.get()).pushEntryToHistory(HOME);
		// After recreation the saved history is restored, so the current page is the last one
		// visited, HOME, not the page the intent asked for.
		controller.recreate();
		assertEquals(HOME, controller.get().webView.getUrl());

		Intent outside = new Intent(Host.app(), Website_1586919200_7f2ab0c2ee.class)
				.putExtra("com.mivorio.dev476632.app636535.NAVIGATION_PAGE", "/../Audio164692/silence.wav");
		assertEquals(HOME, web(open(outside)).getLastLoadedUrl());
	}
}
