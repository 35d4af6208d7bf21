/*
 * Hosts a WebView screen that starts from one of three places: a page in this activity's own asset
 * folder named by an intent extra, a back-forward list saved before the activity was recreated, or
 * a default URL from resources. PageWebViewClient sends navigations through overrideUri. That
 * method hands app links and tel, sms, mailto, geo, market and vnd.youtube links to other apps and
 * lets other pages load in the view, recording each target in lastUrl so that an about:blank
 * navigation can replay it. Page start and finish callbacks set loading and currentUrl, which
 * drive the refresh item's spinner and the refresh action. GeolocationChromeClient parks a page's
 * location request in pendingCallback and pendingOrigin until onRequestPermissionsResult answers
 * it under request code 1. Lifecycle methods pause and resume the WebView and cookie syncing, and
 * save its state for recreation.
 */
package com.mivorio.dev476632.app636535;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class Website_1586919200_7f2ab0c2ee extends MivorioActivity
{
    /**
     * Set in onCreate and set to null once the render process is gone, so the null checks
     * elsewhere keep later calls off a destroyed view.
     */
    WebView webView;
    /**
     * Found in onCreateOptionsMenu and null until the menu is built, so startRefreshing and
     * onPageFinished check it before swapping its action view.
     */
    MenuItem refreshItem;
    /**
     * Both location permissions are requested together with request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so one helper is shared by every instance of this activity; only isAdEnabled
     * consults it.
     */
    private static MivorioActivity.ActivityHelper settingsHelper = new MivorioActivity.ActivityHelper();

    // True while a page load is in progress; the refresh menu item reflects this state.
    private boolean loading = false;

    // Whether the HTML5 geolocation API is offered to web pages.
    private boolean geolocationEnabled = false;
    // Whether web pages may be zoomed.
    private boolean zoomEnabled = false;
    /**
     * Last non-blank URL whose load started. Refresh reloads it, and handleLoadError reacts only
     * to errors for this URL.
     */
    private String currentUrl = null;
    /**
     * WebView geolocation callback that waits for the permission result or the rationale dialog;
     * onRequestPermissionsResult clears it after invoking it.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;
    /**
     * True between onResume and onPause; the load-error dialog is shown only while it is true.
     */
    private boolean resumed = false;
    /**
     * Rereads the string array from resources on every call rather than caching it.
     */
    @Override public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected final String getActivityName() { return "Website"; }
    @Override protected final String getActivityTitle() { return getString(R.string.Website_1586919200_7f2ab0c2ee_activity_title); }

    /**
     * The answer comes from the static helper, queried with the key "none".
     */
    @Override protected final boolean isAdEnabled(){ return Website_1586919200_7f2ab0c2ee.settingsHelper.isEnabled(this, "none"); }

    /**
     * The layout must contain the view with id webView1, which onCreate looks up and casts to
     * WebView.
     */
    @Override protected final void setupContentView() { setContentView(R.layout.webview_main); }

    @Override public final void refreshContent() { super.refreshContent(); }

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void callWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try { WebView.class.getMethod(methodName).invoke(webView); }
            catch (NoSuchMethodException ignored) { }
            catch (IllegalAccessException ignored) { }
            catch (InvocationTargetException ignored) { }
        }
    }

    // Checks that a navigation page URL stays within this activity's folder in the assets
    private static boolean isNavigationPage(String url)
    {
        List<String> segments = Uri.parse(url).getPathSegments();
        // Fewer than two segments, or a first two that are not android_asset followed by this
        // folder name, mean the URL points outside the folder.
        if (segments == null || segments.size() < 2
                || !"android_asset".equals(segments.get(0))
                || !"Website_1586919200_7f2ab0c2ee".equals(segments.get(1)))
        {
            return false;
        }
        // Every segment is scanned, the first two included, so a ".." step or a backslash anywhere
        // rejects the URL even when the prefix matches.
        for (String segment : segments)
        {
            if (segment.equals("..") || segment.indexOf('\\') >= 0)
            {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------
    //  START ACTIVITY LIFECYCLE METHODS 
    // ------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setupActionBar(R.string.Website_1586919200_7f2ab0c2ee_activity_title);

        // Initialise cookie syncing
        CookieSyncManager.createInstance(this);

        // The cast assumes webView1 is a WebView. The CookieSyncManager instance created just
        // above is the one that onPause, onResume and onPageFinished later fetch with getInstance.
        webView = (WebView)findViewById(R.id.webView1);

        // Installed before any load, so geolocation prompts and database quota requests from the
        // first page reach GeolocationChromeClient.
        webView.setWebChromeClient(new GeolocationChromeClient());

        // Enable access to the HTML5 geolocation API if geolocation is enabled.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Set the WebViewClient used to handle URL loading so that we are notified when pages start and finish loading.
        webView.setWebViewClient(new PageWebViewClient());

        // Ensure JavaScript is enabled
        webView.getSettings().setJavaScriptEnabled(true);
        // Allow JavaScript to open windows
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Enable light touch
        webView.getSettings().setLightTouchEnabled(true);

        // Enable the HTML5 database API
        webView.getSettings().setDatabaseEnabled(true);
        // For a package name P the path is /data/data/P/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        // Enable the HTML5 DOM storage API
        webView.getSettings().setDomStorageEnabled(true);
        // Ensure mixed https/http content is (partially) supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // On SDK >= 21, allow mixed content and 3rd party cookies
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Third-party cookie acceptance is a per-WebView setting, so it applies to this view
            // only.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above API level 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            // Enable plugins
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled also drives the overview and wide-viewport settings below, so turning it off
        // turns those off as well.
        if (zoomEnabled)
        {
            // Support zooming on web pages using pinch gestures
            webView.getSettings().setBuiltInZoomControls(true);
            // Pinch zoom works, but the on-screen zoom buttons stay hidden.
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(true);
        }
        else
        {
            // Prevent zooming on web pages
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(false);
        }
        // Fit page onto screen
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        // Improve rendering of wide images
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app through a VIEW intent.
        webView.setDownloadListener(new DownloadListener() {

            // The MIME type goes with the URL so that a viewer for that type can be chosen;
            // userAgent, contentDisposition and contentLength are not used.
            @Override
            public void onDownloadStart(String inputUrl, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(Uri.parse(inputUrl), mimetype);
                // If no installed app handles the URL and type pair, the URL is opened through
                // ShareHelper.openUrl instead.
                try {
                    startActivity(downloadIntent);
                } catch (ActivityNotFoundException e) {
                    // No activity to view the download was found, so open the URL instead
                    ShareHelper.openUrl(webView.getContext(), inputUrl);
                }
            }
        });

        String uriFile = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            // getStringExtra returns null when the extra is absent, and the condition below allows
            // for that.
            uriFile = intent.getStringExtra("com.mivorio.dev476632.app636535.NAVIGATION_PAGE");
        }
        // The extra is appended straight to the folder path, so it must begin with "/". An extra
        // of "a.html" forms the single segment "Website_1586919200_7f2ab0c2eea.html", which fails
        // the check and falls through to the saved state or the default URL. A recreated activity
        // restores its saved pages rather than loading the extra again.
        if (savedInstanceState == null && uriFile != null && !uriFile.equals("")
                && isNavigationPage("file:///android_asset/Website_1586919200_7f2ab0c2ee" + uriFile))
        {
            // Navigation pages are loaded from this activity's folder in the assets.
            uriFile = "file:///android_asset/Website_1586919200_7f2ab0c2ee" + uriFile;
            webView.loadUrl(uriFile);
        }
        else if (savedInstanceState != null)
        {
            // Restores the back-forward list that onSaveInstanceState stored; no URL is loaded
            // here.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            // The default start page, used for a fresh launch with no usable extra.
            webView.loadUrl(getString(R.string.Website_1586919200_7f2ab0c2ee_webview_content));
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A page may already be loading when the menu is created, because startRefreshing in
        // onPageStarted found no item then; this brings the spinner up to date.
        if (loading)
        {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    int savedIndex = -1;
    private int pendingIndex = -1;

    /**
     * When true, overrideUri skips the sms branch and sends non-local links to another app through
     * LinkHelper.toExternalUri instead of loading them in the view.
     */
    private boolean externalHandling = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back walks the WebView history first; only when there is none, or the view is gone, does
        // the base class get the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack())
        {
            this.webView.goBack();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.refresh)
        {
            if (webView != null)
            {
                // Reloads currentUrl rather than calling reload because after a failed load the
                // view shows about:blank, and reloading that would not retry the page.
                if (currentUrl != null)
                {
                    webView.loadUrl(currentUrl);
                }
                else
                {
                    webView.reload();
                }
            }
            // The item is consumed even when the view is gone.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // resumed turning false stops handleLoadError from building dialogs while the activity is
        // in the background.
        callWebViewMethod("onPause");
        // The onPause function pauses the WebView. This pauses layout, parsing, and JavaScript timers.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only results for request code 1 with a waiting geolocation callback are handled here;
        // anything else goes to the base class.
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null)
        {
            boolean allow = false;
            // An empty result array counts as a denial. Example: [GRANTED, DENIED] gives false,
            // [GRANTED, GRANTED] gives true.
            if (grantResults.length > 0)
            {
                allow = true;
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        allow = false;
                        break;
                    }
                }
            }
            // The third argument, false, means the decision is not retained, so the page is asked
            // about again next time.
            pendingCallback.invoke(pendingOrigin, allow, false);

            // Clearing both fields stops a later result with code 1 from invoking a callback that
            // has already been answered.
            pendingCallback = null;
            pendingOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // resumed turns true only after the WebView and cookie sync have resumed, which allows
        // error dialogs again.
        callWebViewMethod("onResume");
        // The onResume function resumes the WebView. This includes resuming the layout, parsing, and JavaScript timers.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null)
        {
            // Stores the back-forward list in the same bundle; onCreate restores it when
            // savedInstanceState is non-null.
            webView.saveState(outState);
        }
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

    // ------------------------------------------------
    // END ACTIVITY LIFECYCLE METHODS 
    // ------------------------------------------------

    protected final void startRefreshing()
    {
        // Replaces the refresh item with the progress layout, which onPageFinished removes by
        // clearing the action view. Does nothing before the menu exists.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Grants location to a page right away when both permissions are held, otherwise parks the
     * callback on the activity and asks the user, and refuses outright when geolocation is off. It
     * also answers database quota requests.
     */
    final class GeolocationChromeClient extends WebChromeClient
    {
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                boolean hasFine = (ContextCompat.checkSelfPermission(Website_1586919200_7f2ab0c2ee.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
                boolean hasCoarse = (ContextCompat.checkSelfPermission(Website_1586919200_7f2ab0c2ee.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED);
                // Both permissions must already be granted; if either one is missing, both are
                // requested.
                if (hasFine && hasCoarse)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Kept on the activity because the answer arrives later, in
                    // onRequestPermissionsResult or a dialog listener. A second prompt before then
                    // replaces the first.
                    Website_1586919200_7f2ab0c2ee.this.pendingCallback = callback;
                    Website_1586919200_7f2ab0c2ee.this.pendingOrigin = origin;

                    // If the system reports that either permission should get a rationale, a
                    // dialog comes first: OK starts the request, while Cancel or dismissing it
                    // denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1586919200_7f2ab0c2ee.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website_1586919200_7f2ab0c2ee.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String message = Website_1586919200_7f2ab0c2ee.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denies the stored origin without asking the system.
                                        Website_1586919200_7f2ab0c2ee.this.pendingCallback.invoke(Website_1586919200_7f2ab0c2ee.this.pendingOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The outcome arrives in onRequestPermissionsResult, which
                                        // answers the stored callback.
                                        ActivityCompat.requestPermissions(Website_1586919200_7f2ab0c2ee.this,
                                                Website_1586919200_7f2ab0c2ee.locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener =
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override public void onCancel(DialogInterface dialogInterface)
                                    {
                                        Website_1586919200_7f2ab0c2ee.this.pendingCallback.invoke(Website_1586919200_7f2ab0c2ee.this.pendingOrigin, false, false);
                                    }
                                };

                        new AlertDialog.Builder(Website_1586919200_7f2ab0c2ee.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                    else
                    {
                        // No rationale is needed, so the system request is made directly with the
                        // same code 1.
                        ActivityCompat.requestPermissions(Website_1586919200_7f2ab0c2ee.this, Website_1586919200_7f2ab0c2ee.locationPermissions, 1);
                    }
                }
            }
            else
            {
                // Geolocation is off, so every origin is refused, with retain false.
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5,000,000 bytes sets
            // the quota to 10,000,000. The current and total figures are not considered.
            long quota = estimatedSize * 2;
            quotaUpdater.updateQuota(quota);
        }
    }

    /**
     * Tracks page loads for the refresh spinner and currentUrl, turns a load error on the current
     * page into a blank page with a retry dialog, and decides through overrideUri which
     * navigations leave the WebView.
     */
    final class PageWebViewClient extends WebViewClient
    {
        /**
         * Most recent navigation target seen by overrideUri, including ones handed to other apps;
         * an about:blank navigation replays it. Starts empty.
         */
        String lastUrl = "";
        private void handleLoadError(WebView view, String failingUrl)
        {
            // Errors for subresources or other URLs are ignored; only a failure of the page last
            // started is handled.
            if (currentUrl != null && currentUrl.equals(failingUrl))
            {
                // Replace the failed page with a blank one
                view.loadUrl("about:blank");
                // The dialog is built only while the activity is in the foreground and not
                // finishing, since a dialog on a finishing activity can fail to show.
                if (resumed && !Website_1586919200_7f2ab0c2ee.this.isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website_1586919200_7f2ab0c2ee.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (currentUrl != null) {
                                // Retry reloads currentUrl, which still holds the failed page
                                // because onPageStarted never records about:blank.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
        /**
         * Records the URI as lastUrl before launching, so it is kept even when the launch fails.
         * Any exception from building or starting the intent shows a generic toast and returns
         * false.
         */
        private boolean launchSchemeIntent(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = ShareHelper.createSchemeIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ignored)
            {
            }
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }
        /**
         * Same pattern with a plain action intent; a messageResource of 0 suppresses the toast.
         */
        private boolean launchIntentWithMessage(String action, Uri uri, int messageResource)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ignored)
            {
            }
            if (messageResource != 0)
            {
                Toast.makeText(getApplicationContext(), messageResource, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URI itself. The checks run in a fixed
         * order: app links; tel; sms and smsto unless externalHandling is on; mailto, geo, market
         * and vnd.youtube; the externalHandling branch; then two special URLs. Anything else is
         * recorded in lastUrl and loaded normally.
         */
        private boolean overrideUri(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            if (UriHelper.isAppLink(uri))
            {
                // A failure only shows a toast; the link is still consumed and recorded.
                if (!ShareHelper.openAppLink(Website_1586919200_7f2ab0c2ee.this, uri))
                {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriHelper.getDisplayText(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                // else activity launched
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // tel links become a dial URI opened with ACTION_DIAL, which shows the dialer
                // without placing a call. The result is ignored and true is returned either way.
                launchIntentWithMessage(Intent.ACTION_DIAL, LinkHelper.applyFlags(UriHelper.toDialUri(uri),
                        5432), R.string.dialer_not_available);
                return true;
            }
            else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // With externalHandling on, sms links skip this branch and reach the external
                // handling below.
                launchSchemeIntent(LinkHelper.applyFlags(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                // mailto, geo, market and vnd.youtube each open with ACTION_VIEW and their own
                // not-found message, and each returns true, so the WebView never tries to load
                // these schemes.
                launchIntentWithMessage(Intent.ACTION_VIEW, LinkHelper.applyFlags(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchIntentWithMessage(Intent.ACTION_VIEW, LinkHelper.applyFlags(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                launchIntentWithMessage(Intent.ACTION_VIEW, LinkHelper.applyFlags(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchIntentWithMessage(Intent.ACTION_VIEW, LinkHelper.applyFlags(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalHandling)
            {
                // Declared outside the try so the code after the catch can tell whether the
                // conversion succeeded before the failure.
                Uri newUri = null;
                String newUrl = null;
                try
                {
                    // Local URIs still load in the WebView in this mode.
                    if (UriHelper.isLocal(uri))
                    {
                        lastUrl = uriString;
                        return false;
                    }
                    newUri = LinkHelper.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try
                    {
                        // A missing app only shows a toast; the link still counts as handled.
                        ShareHelper.openUrl(view.getContext(), newUrl);
                    }
                    catch (ActivityNotFoundException ignored)
                    {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                }
                catch (Exception ignored)
                {
                }
                // Reached when anything in the try threw. Example: if toExternalUri succeeded but
                // opening the URL threw some other exception, newUri is set, so the toast names
                // the converted address and lastUrl takes it.
                String toastMessage;
                if (UriHelper.isLocal(uri))
                {
                    toastMessage = getString(R.string.failed_to_open_url,
                            UriHelper.formatDisplayText(UriHelper.getDisplayText(uri)));
                }
                else
                {
                    if (newUri != null)
                    {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper.getDisplayText(newUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                        return true;
                    }
                    toastMessage = getString(R.string.failed_to_open_url, UriHelper.getDisplayText(uri));
                }
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                lastUrl = uriString;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(uriString))
            {
                // Let the WebView load this itself.
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(uriString))
            {
                // An about:blank navigation is replaced by the previous target. If that target
                // used one of the listed schemes, it goes through overrideUri again; otherwise
                // lastUrl loads in the view. Example: after a mailto link, a page moving to
                // about:blank reopens the mail app.
                Uri lastUri = Uri.parse(lastUrl);
                boolean doOverride = false;
                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    doOverride = "mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }
                if (doOverride)
                {
                    // doOverride requires one of the listed schemes, so this recursive call never
                    // comes back into the about:blank branch.
                    overrideUri(view, lastUri);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Recording ordinary pages lets a later about:blank navigation return to them.
            lastUrl = uriString;
            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) { }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // The page is finished, so the refreshing is changed back to stopped mode
            loading = false;
            // Brings back the plain refresh icon by clearing the action view that startRefreshing
            // set.
            if (refreshItem != null)
            {
                MenuItemCompat.setActionView(refreshItem, (View) null);
            }

            // Flushes cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            // When the blank page that follows a failed load finishes, the back-forward list is
            // dropped, so Back then goes to the activity rather than to the failed page or earlier
            // ones.
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps the failed page for refresh and
            // Retry.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            // The spinner starts on every page start, about:blank included.
            loading = true;
            startRefreshing();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Both onReceivedError overloads pass the failing URL as a string to handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // This overload also reports subresource failures, which handleLoadError ignores
            // unless the URL equals currentUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // The crashed view is destroyed and dropped. Returning true tells the system the crash
            // was handled, so the app process is not killed. The null checks in callWebViewMethod,
            // onKeyDown, the refresh action and onSaveInstanceState then keep those paths off the
            // destroyed view.
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // No interception: the WebView fetches every resource itself.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // On API 24 and later the request URL arrives already parsed as a Uri.
            return overrideUri(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Null or empty URLs are consumed, so nothing loads.
            if (url != null && !url.equals(""))
            {
                return overrideUri(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }
    }
}
