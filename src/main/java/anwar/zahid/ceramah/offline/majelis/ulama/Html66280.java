/*
 * Hosts a WebView screen that shows bundled HTML pages or a start URL from a string resource, with
 * a toolbar refresh action, back-key history navigation and a content ad. onCreate configures the
 * WebView and attaches a chrome client for database quota and geolocation prompts and a page
 * client that routes every navigation. It then picks the first page from a launch extra, saved
 * state or the resource, in that order. The page client's start and finish callbacks toggle the
 * shared pageLoading flag and the refresh item's progress view. A geolocation prompt that needs a
 * runtime permission parks its callback and origin in fields until onRequestPermissionsResult
 * answers request code 1.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html66280 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, and the prompt is
     * allowed only when every returned result is granted.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    WebView webView;
    MenuItem refreshItem;
    int initialIndex = -1;

    private int savedIndex = -1;

    /**
     * When true, handleUri opens non-internal links in another app instead of the WebView; it
     * starts false here.
     */
    private boolean openExternal = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
     * menu may be built after a load has already started.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling,
     * which denies every origin while this is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds built-in zoom, zoom support, overview mode and wide viewport together in onCreate, so
     * one flag switches all four.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt waiting for the runtime permission answer; set together with
     * pendingGeoOrigin and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Replaces the refresh icon with a progress layout. It does nothing until onCreateOptionsMenu
     * has stored the item, which is why that method repeats the call when a page is already
     * loading.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    // Calls a no-argument WebView method by name, ignoring it when unavailable
    private void invokeWebView(String mehodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only public no-argument methods; any lookup or invocation
                // failure is swallowed, so the lifecycle forwarding silently does nothing if the
                // call fails.
                WebView.class.getMethod(mehodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html66280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Html66280.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint({ "SetJavaScriptEnabled" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Html66280_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        this.webView = (WebView)this.findViewById(R.id.webView1);

        //WebChromeClient implementation
        this.webView.setWebChromeClient(new ChromeClient());

        //Enable geolocation
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        // Use a custom WebViewClient (PageClient) to capture/control page events
        this.webView.setWebViewClient(new PageClient());

        //Custom WebView settings
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) { //Build.VERSION_CODES.LOLLIPOP
            this.webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Set up zooming and scaling functionality
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom stays available through the built-in controls while the on-screen zoom
        // buttons are hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        //Handle download listener
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not saved by the WebView; the URL and MIME type go to a typed
                // ACTION_VIEW intent, and if no activity accepts it, the bare URL is opened
                // through IntentLauncher instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html66280.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(Html66280.this.webView.getContext(), url);
                }
            }
        });

        Intent launchIntent = this.getIntent();

        // Stays empty without a launch intent; getStringExtra returns null when the extra is
        // absent, so the check below tests both cases.
        String navPage = "";
        if (launchIntent != null) {
            navPage = launchIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }

        // A navigation extra takes precedence over saved state, so a screen opened with an extra
        // reloads that page on recreation instead of restoring its history.
        if (navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/Html66280" + navPage;
            this.webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                // With neither an extra nor saved state, the start URL comes from a string
                // resource.
                this.webView.loadUrl(this.getString(R.string.Html66280_webview_content));
            }
        }
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so startRefreshAnimation and onPageFinished can swap its action view later.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key walks WebView history first; only on the first page does it reach the
        // activity's default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return (handled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Reload triggers onPageStarted again, which restarts the progress view on
                    // this same item.
                    this.webView.reload();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return (handled);
    }

    @TargetApi(23)
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView processing through the reflective call and stops background cookie
        // syncing until onResume starts it again.
        this.invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only a result that has a pending prompt is consumed here; a code-1 result with
                // nothing waiting falls through to the superclass.
                if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
                    boolean allowed = false;
                    // An empty result array counts as denied; otherwise a single non-granted entry
                    // is enough to deny.
                    if (grantResults.length > 0) {
                        allowed = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                        }
                    }
                    // The final false asks the WebView not to remember the decision, so the page
                    // is asked again on its next request.
                    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
                    this.pendingGeoCallback = null;
                    this.pendingGeoOrigin = null;
                    break;
                }
                // no pending request: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @TargetApi(23)
    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView back/forward list so onCreate can restore it when no navigation extra
        // is given.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String databaseName, String requestedOrigin, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater requestedQuota) {
            // Grants twice the estimated size regardless of the current or total quota; an
            // estimate of 5 MB, for example, gets a 10 MB quota.
            requestedQuota.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (!Html66280.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Both permissions must already be granted for the origin to be allowed at once
            // without asking.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html66280.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Html66280.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before any dialog or request so that whichever path answers later can reach
            // the WebView callback.
            Html66280.this.pendingGeoCallback = callback;
            Html66280.this.pendingGeoOrigin = origin;
            // When the system says a rationale is due, a yes/no dialog explains first: yes issues
            // the permission request, while no or cancel deny the origin directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html66280.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Html66280.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String strMessage = Html66280.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html66280.this, Html66280.locationPermissions, 1);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Html66280.this.pendingGeoCallback.invoke(Html66280.this.pendingGeoOrigin, false, false);
                                return;
                            default:
                                return;
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Html66280.this)
                        .setMessage(strMessage)
                        .setPositiveButton(android.R.string.yes, listener)
                        .setNegativeButton(android.R.string.no, listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Html66280.this.pendingGeoCallback.invoke(Html66280.this.pendingGeoOrigin, false, false);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(Html66280.this, Html66280.locationPermissions, 1);
            }
        }
    }

    /**
     * Routes every navigation through handleUri and keeps lastUrl, the most recent target it
     * recorded, which the about:blank case replays.
     */
    private final class PageClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Returns true when the WebView must not load the URI itself, because it was handed to
         * another app or consumed, and false to let the WebView load it. Checks run in a fixed
         * order: app links, then special schemes, then the openExternal mode, then in-app loading.
         */
        private boolean handleUri(WebView view, Uri uri) {
            boolean returnValue = true;
            String urlString = null;

            String scheme = uri.getScheme();
            String origionalURI = uri.toString();

            // A failed app-link launch shows a toast, but lastUrl still records the link so
            // about:blank can replay it.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Html66280.this, uri)) {
                    Toast.makeText(Html66280.this.getApplicationContext(), Html66280.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) { //direct call
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call by itself.
                startExternal(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) { //email client
                startExternal(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) { //map app
                startExternal(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) { //store app
                startExternal(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                startExternal(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
            } else if (Html66280.this.openExternal) {
                Uri externalUri = null;
                try {
                    // In external mode, internal URIs still load in the WebView and return false;
                    // everything else is rebuilt as an intent URI and opened elsewhere.
                    if (!UriChecks.isInternal(uri)) {
                        externalUri = IntentUriBuilder.build(uri);
                        urlString = externalUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), urlString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html66280.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = urlString;
                    } else {
                        this.lastUrl = origionalURI;
                        returnValue = false;
                    }
                } catch (Exception e2) {
                    // The catch chooses the toast URL and lastUrl by how far the try got: internal
                    // URIs show a formatted display form, a built external URI shows itself, and
                    // otherwise the raw URI is shown.
                    String errorURL = null;
                    if (UriChecks.isInternal(uri)) {
                        errorURL = UriChecks.formatForDisplay(UriChecks.toDisplayString(uri));
                        this.lastUrl = origionalURI;
                    } else if (externalUri != null) {
                        errorURL = UriChecks.toDisplayString(externalUri);
                        this.lastUrl = urlString;
                    } else {
                        errorURL = UriChecks.toDisplayString(uri);
                        this.lastUrl = origionalURI;
                    }
                    Toast.makeText(Html66280.this.getApplicationContext(), Html66280.this.getString(R.string.failed_to_open_url, errorURL), Toast.LENGTH_SHORT).show();
                }
            } else {
                // This asset URL is loaded by the WebView without touching lastUrl.
                if ("file:///android_asset/webkit/".equals(origionalURI)) {
                    returnValue = false;
                } else if ("about:blank".equalsIgnoreCase(origionalURI)) {
                    boolean isExternalScheme = false;
                    Uri lastUri = Uri.parse(this.lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        // These are the same schemes that are handed to other apps above, so they
                        // are re-dispatched rather than loaded into the WebView.
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)) {
                            isExternalScheme = true;
                        }
                    }
                    if (isExternalScheme) {
                        this.handleUri(view, lastUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }
                } else {
                    // Ordinary URLs are recorded and left for the WebView to load.
                    this.lastUrl = origionalURI;
                    returnValue = false;
                }
            }
            return returnValue;
        }

        /**
         * Records the target as lastUrl before starting it so an about:blank navigation can replay
         * it; on failure it shows the given message unless that message is 0, and returns false.
         */
        private boolean startExternal(String action, Uri uri, int errorMessage) {
            boolean returnValue = true;
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html66280.this.startActivity(intent);
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(Html66280.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                returnValue = false;
            }
            return returnValue;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and restores the plain refresh icon; sync then flushes
            // session cookies to storage after each page.
            Html66280.this.pageLoading = false;
            if (Html66280.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Html66280.this.refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Starting a page raises the flag first, so a menu created during the load also shows
            // the progress view.
            Html66280.this.pageLoading = true;
            Html66280.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
        }

        @SuppressLint({ "NewApi" })
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This overload receives a WebResourceRequest, whose getUrl exists from API 24 as
            // annotated; it shares handleUri with the String overload so both take the same
            // routing.
            return this.handleUri(view, request.getUrl());
        }

        @SuppressLint({ "NewApi" })
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed: it is recorded as lastUrl and not loaded.
            if (url != null && !url.equals("")) {
                return this.handleUri(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                return true;
            }
        }
    }
}
