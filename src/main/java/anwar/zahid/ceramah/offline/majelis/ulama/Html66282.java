/*
 * Hosts one full-screen WebView that shows either a bundled HTML page or a configured start URL,
 * inside the base activity's toolbar and ad frame. onCreate configures the WebView. It attaches a
 * WebViewClient that sorts each navigation, by URI scheme, into an in-view load or a handoff to
 * another app, and a WebChromeClient that answers storage-quota and geolocation prompts. Both
 * clients share activity state: pageLoading and refreshItem drive the refresh spinner, while
 * pendingGeoCallback and pendingGeoOrigin carry a geolocation prompt across the runtime permission
 * request to onRequestPermissionsResult. Lifecycle callbacks forward pause and resume to the
 * WebView, stop and start cookie syncing, and save the WebView history so it can be restored.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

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

/**
 * Supplies its analytics title and type, layout, toolbar and parent settings through base-activity
 * overrides, and holds the WebView plus the flags its two clients read.
 */
public class Html66282 extends AndromoActivity {
    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Intent extra key whose value onCreate appends directly to the asset folder URL, so the value
     * must carry its own leading separator.
     */
    private static final String EXTRA_NAVIGATION_PAGE = "anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE";

    ///////////////////////////////////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////////////////////////////////

    WebView webView;
    /**
     * Refresh menu entry; it stays null until onCreateOptionsMenu runs, so every use checks for
     * null before swapping its action view.
     */
    MenuItem refreshItem;
    int spareCounter = -1;
    private int spareIndex = -1;
    /**
     * When true, handleUri sends URIs that UriChecks does not class as internal to another app
     * instead of loading them here; it starts false.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to start
     * the spinner when the menu is built mid-load.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer to geolocation
     * prompts; while it is false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate at once.
     */
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are requested together, so onRequestPermissionsResult receives one
     * grant result per entry.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Shared by every instance; isParentReachable defers to it rather than to this activity's own
     * state.
     */
    private static ParentChecker themeHelper = new ParentChecker();
    /**
     * Holds the WebView geolocation callback while a rationale dialog or runtime permission
     * request is open; it is set together with pendingGeoOrigin and cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    ///////////////////////////////////////////////////////////////////////////
    // Overridden Methods
    ///////////////////////////////////////////////////////////////////////////

    private void invokeWebViewMethod(String name) {
        // Looks up a public no-argument WebView method by name and calls it; lookup and call
        // failures are swallowed, so the pause and resume forwarding becomes a no-op instead of a
        // crash.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException nsme) { // Ignore
            } catch (IllegalAccessException iae) { // Ignore
            } catch (InvocationTargetException ite) {
                // Ignore
            }
        }
    }

    /**
     * Replaces the refresh icon with the progress layout; onPageFinished restores the icon by
     * clearing the action view.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Html66282_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; };
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html66282_activity_title);

        // Prepare
        CookieSyncManager.createInstance(this);

        // CookieSyncManager.createInstance above must run before the getInstance calls in onPause,
        // onResume and onPageFinished, which throw IllegalStateException otherwise.
        webView = (WebView)findViewById(R.id.webView1);

        // Set up the WebChrome client to handle geolocation access permissions
        webView.setWebChromeClient(new PermissionChromeClient());
        // This only turns on the WebView's own geolocation support; the chrome client checks the
        // same flag again before granting a prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Set up the webview to check for custom schemes, etc.
        webView.setWebViewClient(new UrlWebViewClient());

        // Scripts run and may open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        // webview cache/offline settings
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name; for example, a package p.q gives
        // /data/data/p.q/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Allow mixed content (although this might pose a security risk -- if your website is built so that
        // content could be hijacked within a secure page, then providing non-secure accessibility is a concern).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources, and
            // third-party cookies are accepted for this WebView only; both calls need Lollipop or
            // later, hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Plugin support is switched on only where the SDK is FROYO or newer.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled); // Allow non-simple touch handling to use the zoom controls
        webView.getSettings().setDisplayZoomControls(false); // But don't display the controls at the bottom of the screen
        // Zoom support, overview fitting and the wide viewport all follow zoomEnabled, so turning
        // it off also stops pages from being scaled to fit the screen width.
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView does not save downloads itself; each one is offered to another app as a view
        // intent carrying the URL and its MIME type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no app accepts that type, the bare URL is passed to
                    // IntentLauncher.openUrl as a second attempt.
                    IntentLauncher.openUrl(Html66282.this.webView.getContext(), url);
                }
            }
        });

        // The empty default keeps the check below false when no intent is present; getStringExtra
        // may still turn this into null, which the check also covers.
        String pageName = "";

        // Check if an intent has arrived.  If so, it may include a "NAVIGATION_PAGE" extra specifying the page
        // that we should be navigating to.  If so, we'll open that instead of the usual web page.
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra(EXTRA_NAVIGATION_PAGE);
        }

        if (pageName != null && !pageName.equals("")) {
            webView.loadUrl("file:///android_asset/Html66282" + pageName);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html66282_webview_content));
        }

        // Load an ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is captured for the spinner. If a page began loading before the menu
        // existed, onPageStarted found refreshItem null, so the spinner is started here instead.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            startRefreshAnimation();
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

        // Back moves through the WebView history first; only when there is no earlier page does
        // the base activity handle the key.
        if (!handled && ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())) {
            webView.goBack();
            handled = true;
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;
                // Reloading triggers onPageStarted, which starts the spinner, so no animation is
                // started here.
                if (webView != null) { webView.reload(); }

                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops background cookie syncing while the
        // activity is hidden.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean geoPermissionGranted = false;
                    // A cancelled request delivers empty arrays, which counts as denied. Otherwise
                    // every entry must be granted: for results GRANTED, DENIED the loop clears the
                    // flag at the second entry.
                    if (grantResults.length > 0) {
                        geoPermissionGranted = true;
                        // Verify all the permissions have been granted.
                        for (int i : grantResults) {
                            if (i != PackageManager.PERMISSION_GRANTED) {
                                geoPermissionGranted = false;
                                break;
                            }
                        }
                    }

                    // The answer is given with retain set to false, so the WebView asks again on a
                    // later prompt; clearing both fields marks that no prompt is waiting.
                    pendingGeoCallback.invoke(pendingGeoOrigin, geoPermissionGranted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // No pending geolocation prompt; fall through to the default handling
            default:
                // Reached for other request codes and, by falling through, for a location result
                // when no prompt is waiting.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView resumes through reflection and cookie syncing restarts.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView history goes into the same bundle, which onCreate hands to restoreState when no
        // navigation extra is present.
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
        // The layout must contain the webView1 view and the contentAdLayout container that
        // onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Classes
    ///////////////////////////////////////////////////////////////////////////

    private final class UrlWebViewClient extends WebViewClient {
        /**
         * Holds the last URL this client loaded or handed off; the about:blank branch replays it,
         * and launchIntent and most branches of handleUri update it.
         */
        String lastUrl = "";

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes every request through unchanged.
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the navigation was handed to another app or replaced, and false to let
         * the WebView load it. Branches are tested in order, so app links and the tel, mailto,
         * geo, market and vnd.youtube schemes leave the WebView even when openExternally is false.
         */
        private boolean handleUri(WebView view, Uri uri) {
            boolean handled = true;

            String scheme = uri.getScheme();

            final String urlStr = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                // Attempt to open the URL using the default handler, if possible
                if (!IntentLauncher.launch(Html66282.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                // Recorded even when the launch fails, so a later about:blank load retries it.
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // The dial action opens the dialer without placing a call; IntentUriBuilder first
                // rebuilds the URI with extra flag bits.
                Uri numberUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38);

                int messageId = R.string.dialer_not_available;
                launchIntent(Intent.ACTION_DIAL, numberUri, messageId);
            } else if ("mailto".equals(scheme)) {
                Uri emailContent = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);

                int messageId = R.string.no_email_clients_configured;
                launchIntent(Intent.ACTION_VIEW, emailContent, messageId);
            } else if ("geo".equals(scheme)) {
                Uri locationInfo = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);

                int messageId = R.string.no_app_found_to_open_map_location;
                launchIntent(Intent.ACTION_VIEW, locationInfo, messageId);
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38);

                int messageId = R.string.no_app_found_to_open_market_link;
                launchIntent(Intent.ACTION_VIEW, marketUri, messageId);
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentUriBuilder.build(uri);

                int messageId = R.string.no_app_found_to_open_url;
                launchIntent(Intent.ACTION_VIEW, youtubeUri, messageId);
            } else if (openExternally) {
                Uri externalUri = null;
                String externalUrl = null;

                try {
                    if (!UriChecks.isInternal(uri)) {
                        // Open the URL using an external app
                        externalUri = IntentUriBuilder.build(uri);
                        externalUrl = externalUri.toString();

                        try {
                            IntentLauncher.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = externalUrl;
                    } else {
                        lastUrl = urlStr;
                        // Internal URIs stay in the WebView.
                        handled = false;
                    }
                } catch (Exception e) {
                    // Any exception from the block above lands here; the toast names the rebuilt
                    // external URI when one was built, and the original URI otherwise.
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.toDisplayString(externalUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                    }
                }
            } else if (urlStr.equals("file:///android_asset/webkit/")) {
                // This exact asset URL is left to the WebView and, unlike the final branch, does
                // not update lastUrl.
                return false;
            } else if (urlStr.equalsIgnoreCase("about:blank")) {
                // Instead of showing about:blank, handle the last URL again if it used a custom scheme,
                // otherwise load the last URL in the webview.
                Uri lastUri = Uri.parse(lastUrl);

                // For example, after a mailto link lastUrl holds the rebuilt mailto URI, so an
                // about:blank load reopens the mail app instead of showing a blank page, while an
                // http lastUrl is simply loaded again.
                boolean isCustom = false;
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    isCustom = "andromo".equals(scheme)
                            || "tel".equals(scheme)
                            || "mailto".equals(scheme)
                            || "geo".equals(scheme)
                            || "market".equals(scheme)
                            || "vnd.youtube".equals(scheme);
                }

                if (isCustom) {
                    handleUri(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                lastUrl = urlStr;
                handled = false;
            }

            return handled;
        }

        /**
         * Records the URI first so about:blank can replay it even if no app takes the intent; on
         * failure it shows the given message unless the ID is 0, and returns false.
         */
        private boolean launchIntent(String action, Uri uri, int notAvailableMessageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                if (notAvailableMessageId != 0) {
                    Toast.makeText(getApplicationContext(), notAvailableMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;

            // A null or empty URL is swallowed so the WebView does not navigate.
            if (url == null || url.equals("")) {
                handled = true;
                lastUrl = url;
            } else {
                Uri uri = Uri.parse(url);
                handled = handleUri(view, uri);
            }

            return handled;
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and newer route here; the request URL goes straight to handleUri without the
            // empty-URL check of the string overload.
            return handleUri(view, request.getUrl());
        }

        @Override
        public final void onLoadResource(WebView view, String url) { }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the loading flag and restores the refresh icon, then flushes cookies to
            // storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            // Sync Cookies
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            pageLoading = true;
            // Marks the load before the spinner starts so a menu created later can pick the state
            // up.
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }
    }

    /**
     * Answers storage-quota and geolocation requests coming from page scripts.
     */
    private final class PermissionChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each request grants twice the page's estimate; for example, an estimate of 5 MB
            // raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {

            // There are three outcomes: with the flag off the prompt is denied at once, with both
            // permissions already held it is granted at once, and otherwise the callback is parked
            // while the user is asked, with the answer arriving later through
            // onRequestPermissionsResult or the dialog listeners.
            if (geolocationEnabled) {
                // Grant access only if the app holds the location permissions at run time; otherwise ask the user.
                if (ContextCompat.checkSelfPermission(Html66282.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(Html66282.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    pendingGeoCallback = callback;
                    // Stored before any request so the asynchronous result can be delivered to the
                    // right page origin.
                    pendingGeoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html66282.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html66282.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String msg = getString(R.string.location_permission_request);
                        // Shared by both buttons: yes starts the system permission request, and no
                        // denies the parked prompt straight away.
                        DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html66282.this,
                                                locationPermissions,
                                                MY_PERMISSIONS_REQUEST_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fail the callback
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog counts as a refusal.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Fail the callback
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };


                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html66282.this);
                        dialogBuilder.setMessage(msg)
                                .setPositiveButton(android.R.string.yes, retryListener)
                                .setNegativeButton(android.R.string.no, retryListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html66282.this,
                                locationPermissions,
                                MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                } else {
                    // Both permissions are already held, so access is granted for this request
                    // only.
                    callback.invoke(origin, true, false);
                }
            } else {
                // Geolocation is switched off for this screen, so the prompt is denied without
                // asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }
}
