/*
 * Shows web content in an embedded WebView with a toolbar refresh item, and hands special links,
 * downloads and location requests to other apps or the system. onCreate configures the WebView and
 * picks its first page: a navigation extra first, then saved state, then a default string
 * resource. UrlLoadingClient routes every navigation through handleUrl, records the last attempted
 * URL for retries, and toggles the loading flag and refresh spinner. PermissionChromeClient keeps
 * a pending geolocation callback in activity fields, which onRequestPermissionsResult completes
 * and clears once the runtime permission answer arrives.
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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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
import java.lang.reflect.Method;

public class Website434435 extends AndromoActivity {
    private static final int GEO_PERMISSION_REQUEST_CODE = 1;
    /**
     * Both location permissions are requested together, and the geolocation prompt grants access
     * only when both are held.
     */
    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    int pendingRequestCode = -1;
    /**
     * Set only after the options menu is inflated, so it can still be null when a page starts
     * loading; every use checks for null.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * Origin and callback of a geolocation prompt waiting for a runtime permission answer; they
     * are set together and cleared together in onRequestPermissionsResult.
     */
    private String pendingGeoOrigin = null;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private int lastErrorCode = -1;
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the spinner.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom-related WebView settings in onCreate; changing it after onCreate has no
     * effect on an existing WebView.
     */
    private boolean zoomEnabled = true;

    /**
     * A single checker is shared by all instances of this activity; isParentReachable passes it
     * this activity and a fixed key.
     */
    private static final ParentChecker reachabilityChecker = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Calls a public no-argument WebView method by name through reflection, so the same code runs
     * whether or not the method exists. Lookup, access and invocation failures are all swallowed,
     * and nothing happens when the WebView is null.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException ignored) {
                // Ignored
            }
        }
    }

    /**
     * Replaces the refresh item's view with a progress layout; onPageFinished restores the item by
     * setting its action view to null.
     */
    protected final void startRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434435_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Website434435_activity_title);

        // The cookie sync manager has to be created here, before onResume, onPause and
        // onPageFinished call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());
        final WebSettings webSettings = webView.getSettings();
        if (this.geolocationEnabled) {
            webSettings.setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlLoadingClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. package p gives
        // /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie control only exist from API 21, so they are
        // set only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Built-in zoom stays active, but the on-screen buttons are hidden, so pinch gestures work
        // without visible controls.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                                              String contentDisposition, String mimetype, long contentLength) {

                // The download URL and its MIME type are offered to any app that can view them; if
                // none can, the URL goes to IntentLauncher.openUrl instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No handler for this type, fall back to opening the URL externally
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String webviewNavigatePage = "";

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields null, which the check below treats the same as an empty
            // string.
            webviewNavigatePage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }

        if (webviewNavigatePage != null && !webviewNavigatePage.equals("")) {
            webviewNavigatePage = "file:///android_asset/Website434435" + webviewNavigatePage;
            webView.loadUrl(webviewNavigatePage);
        } else if (savedInstanceState != null) {
            // restore
            webView.restoreState(savedInstanceState);
        } else {
            // Set up the content from the string
            webView.loadUrl(getString(R.string.Website434435_webview_content));
        }

        // Show ads
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu existed, the spinner is started now so it
        // matches the current state.
        if (this.loading) {
            startRefreshIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // Back first steps through the WebView's history, and only closes the activity once there
        // is nothing left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The refresh item is consumed even if the WebView is missing, so the superclass
                // never receives it.
                if (webView != null) {
                    webView.reload();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause here and onResume below form a pair that pauses and resumes both the WebView and
        // cookie syncing.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GEO_PERMISSION_REQUEST_CODE:
                if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
                    // Granted only when at least one result came back and every result is
                    // PERMISSION_GRANTED. For example, [GRANTED, DENIED] gives false, and an empty
                    // array from a cancelled request also gives false.
                    boolean granted = grantResults.length > 0;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                    // The callback is invoked once and then dropped, so a later permission result
                    // with no pending prompt falls through to the superclass.
                    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
                    this.pendingGeoCallback = null;
                    this.pendingGeoOrigin = null;
                    break;
                }
                // No pending geolocation request: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history into the same bundle that onCreate later passes to
        // restoreState.
        webView.saveState(outState);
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
        setContentView(R.layout.webview_main);
    }

    private final class UrlLoadingClient extends WebViewClient {

        /**
         * Holds the last URL handleUrl tried, so that an about:blank navigation can retry it;
         * launchIntent and most branches of handleUrl update it.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and removes the spinner, undoing what onPageStarted did,
            // then pushes cookies to storage.
            Website434435.this.loading = false;

            if (Website434435.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Website434435.this.refreshItem, (android.view.View) null);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Website434435.this.loading = true;
            startRefreshIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;
            // A null or empty URL is consumed without loading anything, and it is still recorded
            // as the last URL.
            if (url == null || url.equals("")) {
                lastUrl = url;
                result = true;
            } else {
                result = handleUrl(view, Uri.parse(url));
            }
            return result;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean result;
            // On API 24 and above the WebView calls this variant, which shares the same routing as
            // the String variant.
            result = handleUrl(view, request.getUrl());
            return result;
        }

        private boolean handleUrl(WebView view, Uri uri) {
            // The result follows WebView's convention: true means the navigation was handled here
            // and the WebView must not load it, while false lets the WebView load it itself.
            boolean result = true;
            Uri newUri = null;
            String newUrlStr = null;
            String scheme = uri.getScheme();
            String urlStr = uri.toString();

            // App links are checked before any scheme tests, so they never reach the tel, mailto
            // or other branches below.
            if (UriChecks.isAppLink(uri)) {
                // Navigation URL, open the target activity
                if (!IntentLauncher.launch(Website434435.this, uri)) {
                    // The toast shows the URI through UriChecks.toDisplayString rather than as the
                    // raw string.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Dial
                launchIntent(Intent.ACTION_DIAL,
                        IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38),
                        R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                // Launch email client
                launchIntent(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
                        R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                // Launch map
                launchIntent(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
                        R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                // Launch market
                launchIntent(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38),
                        R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                // Launch YouTube app
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                // Any exception from the lookup, the rewrite or the launch lands in the catch
                // below, which picks the URL to report based on how far the code got.
                try {
                    // Open non-local URLs in an external app
                    if (!UriChecks.isInternal(uri)) {
                        // Only non-internal URIs are rewritten and sent to another app; internal
                        // ones return false so the WebView loads them.
                        newUri = IntentUriBuilder.build(uri);
                        newUrlStr = newUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), newUrlStr);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = newUrlStr;
                    } else {
                        result = false;
                        lastUrl = urlStr;
                    }
                } catch (Exception e) {
                    // The catch reports the original URI when it is internal. Otherwise it reports
                    // the rewritten URI if the rewrite completed, or the original when the rewrite
                    // itself failed.
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = urlStr;
                    } else if (newUri != null) {
                        // Rewritten URL
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.toDisplayString(newUri)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = newUrlStr;
                    } else {
                        // Original URL
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = urlStr;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                // Let the WebView handle it
                result = false;
            } else if ("about:blank".equalsIgnoreCase(urlStr)) {
                // Retry the last attempted URL
                Uri lastUri = Uri.parse(lastUrl);
                boolean isSpecialScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // A last URL with one of these schemes is routed through handleUrl again, so
                    // it reopens its external app; any other last URL is reloaded in the WebView.
                    isSpecialScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                            || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme);
                }
                if (isSpecialScheme) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Otherwise, leave it
                result = false;
                // Only URLs the WebView will load itself are recorded here, so a later about:blank
                // retry can replay them.
                lastUrl = urlStr;
            }
            return result;
        }

        /**
         * Records the URI before trying to launch, so a retry through about:blank can dispatch it
         * again even when the launch failed.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            boolean result = false;
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                result = true;
            } catch (Exception e) {
                // A message id of 0 turns off the failure toast; launch failures are otherwise
                // reported only through the returned false.
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(),
                            errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

    }

    private final class PermissionChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                  long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The database quota is set to twice the estimated need, e.g. an estimate of 5,000,000
            // bytes asks for 10,000,000.
            long newSize = estimatedSize * 2L;
            quotaUpdater.updateQuota(newSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled, every origin is denied at once and no permission is
            // requested.
            if (Website434435.this.geolocationEnabled) {
                int fineCheck = ContextCompat.checkSelfPermission(Website434435.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseCheck = ContextCompat.checkSelfPermission(Website434435.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (fineCheck == PackageManager.PERMISSION_GRANTED
                        && coarseCheck == PackageManager.PERMISSION_GRANTED) {
                    // No permission needed
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is stored before any request or dialog, because the answer
                    // arrives later in onRequestPermissionsResult or in the dialog listeners
                    // below.
                    Website434435.this.pendingGeoCallback = callback;
                    Website434435.this.pendingGeoOrigin = origin;

                    // A rationale dialog is shown first when the system says either permission
                    // needs an explanation; otherwise the permissions are requested directly.
                    boolean isRationaleRequired = ActivityCompat.shouldShowRequestPermissionRationale(Website434435.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website434435.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (!isRationaleRequired) {
                        ActivityCompat.requestPermissions(Website434435.this, Website434435.locationPermissions, GEO_PERMISSION_REQUEST_CODE);
                    } else {
                        String locationPermissionRationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Yes continues to the runtime permission request, while No denies
                                // the stored origin without retaining the choice.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website434435.this, Website434435.locationPermissions, GEO_PERMISSION_REQUEST_CODE);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Website434435.this.pendingGeoCallback.invoke(Website434435.this.pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without choosing a button denies the
                                // origin, the same as pressing No.
                                Website434435.this.pendingGeoCallback.invoke(Website434435.this.pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website434435.this)
                                .setMessage(locationPermissionRationale)
                                .setPositiveButton(android.R.string.yes, clickListener)
                                .setNegativeButton(android.R.string.no, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
