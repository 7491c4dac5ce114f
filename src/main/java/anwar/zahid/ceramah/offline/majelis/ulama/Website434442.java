/*
 * Hosts a single WebView screen that loads one of three things: a bundled asset page named by an
 * intent extra, a restored saved state, or a configured start URL. Its WebViewClient routes each
 * navigation. App links and the tel, mailto, geo, market and vnd.youtube schemes go to other apps
 * through intents, non-internal links leave the app when externalLinks is set, and everything else
 * loads in place. The WebChromeClient answers geolocation prompts and parks the WebView callback
 * in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult with request code 1
 * settles it. Page start and finish toggle the loading flag and a spinner on the refresh menu
 * item, while lifecycle methods pause, resume and save the WebView and cookie sync.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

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

public class Website434442 extends AndromoActivity {

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every page callback that touches it checks for
     * null first.
     */
    MenuItem refreshItem;

    int savedStateIndex = -1;

    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows geolocation only if every returned result is granted.
     */
    private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
    private int pendingRequestCode = -1;

    /**
     * Starts false; while false, links that miss the special-scheme checks in handleUrl load
     * inside the WebView instead of an external app.
     */
    private boolean externalLinks = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built in the middle of a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Starts false, which leaves WebView geolocation off in onCreate and makes the chrome client
     * deny every prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation callback while a permission dialog or system request is
     * open; it is invoked and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private final class UrlWebViewClient extends WebViewClient {

        /**
         * Last URL routed by handleUrl; an about:blank navigation replays it.
         */
        String lastUrl = "";

        /**
         * Returns whether startActivity succeeded. On failure it shows the given message unless
         * the resource id is 0. lastUrl is updated before the attempt, so a later about:blank
         * replay sees the special link even if no app could open it.
         */
        private boolean launchIntent(String action, Uri uri, int errorMsgResId) {
            boolean result = false;

            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (errorMsgResId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgResId, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        // Returns true when the URL was handled here instead of being loaded in the WebView
        private boolean handleUrl(WebView view, Uri uri) {
            // True tells the WebView not to load the URL itself; only the in-place branches set it
            // to false.
            boolean result = true;

            Uri httpUri = null;
            String urlString = null;

            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // App links are checked before any scheme test, so they take precedence over the tel,
            // mailto and other branches below.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Website434442.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // The boolean from launchIntent is ignored here; handleUrl still returns true, so
                // a tel link never loads in the WebView even when no dialer exists.
                launchIntent(Intent.ACTION_DIAL,
                             IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38),
                             R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                             IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
                             R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                             IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
                             R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                             IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38),
                             R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
            } else if (externalLinks) {
                try {
                    // Internal URLs fall through to result false and load in place; only
                    // non-internal ones are converted and handed to an external app.
                    if (!UriChecks.isInternal(uri)) {
                        httpUri = IntentUriBuilder.build(uri);
                        urlString = httpUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), urlString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = urlString;
                    } else {
                        result = false;
                        lastUrl = uriString;
                    }
                } catch (Exception e) {
                    // The failure message names the best string available: the original URI for
                    // internal links, the converted httpUri if it was built before the exception,
                    // otherwise the raw URI.
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    } else if (httpUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(httpUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                // This asset root loads in the WebView without updating lastUrl, so a later
                // about:blank still replays the previous target.
                result = false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // about:blank is never shown; result stays true and the last routed URL is
                // replayed instead. For example, after a tel link lastUrl has scheme tel, so
                // handleUrl runs again and re-launches the dialer; after an ordinary https page
                // the WebView reloads that page.
                boolean isSpecialLink = false;

                Uri uriLast = Uri.parse(lastUrl);
                if (uriLast != null) {
                    String lastScheme = uriLast.getScheme();
                    // Mirrors the schemes that handleUrl sends out by intent, plus andromo, so
                    // those targets are re-dispatched rather than loaded as pages.
                    isSpecialLink = "andromo".equals(lastScheme) ||
                                    "tel".equals(lastScheme) ||
                                    "mailto".equals(lastScheme) ||
                                    "geo".equals(lastScheme) ||
                                    "market".equals(lastScheme) ||
                                    "vnd.youtube".equals(lastScheme);
                }

                if (isSpecialLink) {
                    handleUrl(view, uriLast);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Any other URL loads in the WebView and becomes the replay target for
                // about:blank.
                result = false;
                lastUrl = uriString;
            }

            return result;
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24+ entry point; both overloads funnel into handleUrl so routing stays
            // identical across platform versions.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            boolean result = true;

            // A null or empty URL is blocked (true) rather than parsed; it is still stored in
            // lastUrl.
            if (urlString != null && !urlString.equals("")) {
                result = handleUrl(view, Uri.parse(urlString));
            } else {
                result = true;
                lastUrl = urlString;
            }

            return result;
        }

        @Override
        public void onLoadResource(WebView  view, String url) {
        }

        @Override
        public void onReceivedError(WebView  view, int  errorCode, String  description, String  failingUrl) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the action view removes the progress spinner that startRefreshAnimation put
            // on the refresh item, and the sync flushes cookies set during the page load.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class GeolocationChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the requested size, so a database estimated at 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website434442.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (android.support.v4.content.ContextCompat.checkSelfPermission(Website434442.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // Both permissions are already granted, so the origin is allowed at once; the
                    // final false means the WebView does not retain the decision.
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are kept so the answer can be given after the user
                    // responds to the dialog or the system request.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If the system says a rationale should be shown for either permission, a
                    // yes/no dialog explains the request before asking.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website434442.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website434442.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener requestClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes triggers the system request under code 1, whose result
                                // arrives in onRequestPermissionsResult; No denies the origin
                                // directly.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website434442.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button, for example with back,
                                // also denies the origin.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Website434442.this);
                        alertBuilder.setMessage(message).setPositiveButton(android.R.string.yes, requestClickListener).setNegativeButton(android.R.string.no, requestClickListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No rationale needed, so the system request is made directly under code
                        // 1.
                        ActivityCompat.requestPermissions(Website434442.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation disabled every origin is refused without touching permissions.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434442_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    // Calls a no-argument WebView method by name through reflection
    private void invokeWebViewMethod(String name) {
        // Does nothing while webView is null; a missing or failing method is swallowed, so
        // lifecycle calls never throw from here.
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException nsme) {
                // Ignore
            } catch (IllegalAccessException iae2) {
                // Ignore
            } catch (InvocationTargetException ite) {
                // Ignore
            }
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            // Replaces the refresh icon with the refresh_progress layout; onPageFinished restores
            // it by clearing the action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Website434442_activity_title);

        // Must run before CookieSyncManager.getInstance() is used in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        // Needs the webview_main layout from setContentView() to be in place by now, or webView1
        // would not be found.
        webView = (WebView)findViewById(R.id.webView1);
        // Both clients are attached before any load, so navigations and geolocation prompts from
        // the first page go through them.
        webView.setWebChromeClient(new GeolocationChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Allow Local Storage APIs
        webView.getSettings().setDatabaseEnabled(true);
        // DOM storage and the database API keep web storage in the app's own databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21+ mixed HTTP content is allowed in compatibility mode and third-party
            // cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Allow zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hand downloads to an external app, falling back to opening the URL
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Offers the file to any app that can view its MIME type; if none exists the URL
                // is opened through IntentLauncher instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent startupIntent = getIntent();
        if (startupIntent != null) {
            navigationPage = startupIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }

        // A navigation extra wins over saved state, which in turn wins over the default start URL
        // from resources.
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Website434442" + navigationPage;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website434442_webview_content));
            }
        }

        // Places a content ad into the layout's contentAdLayout container.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured here so the page callbacks can show or clear the spinner; startRefreshAnimation
        // covers a load that began before the menu existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        boolean bResult = false;

        switch (iKeyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back first walks the WebView history and only reaches the activity's default
                // handling when there is no earlier page.
                if (webView.canGoBack()) {
                    webView.goBack();
                    bResult = true;
                } else {
                    bResult = super.onKeyDown(iKeyCode, event);
                }
                break;
            default:
                bResult = super.onKeyDown(iKeyCode, event);
                break;
        }

        return bResult;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true only for the refresh item; other items return whatever the superclass
        // reports.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView work through reflection and stops cookie syncing; onResume undoes both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only a result that arrives while a geolocation prompt is waiting is handled
                // here.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allow = false;
                    // An empty result array, as from an interrupted request, leaves allow false
                    // and denies the origin.
                    if (grantResults.length > 0) {
                        allow = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allow = false;
                                break;
                            }
                        }
                    }

                    // The callback is answered once and then cleared, so a later result for code 1
                    // goes to the default branch.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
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
        // Restarts the WebView and cookie syncing stopped in onPause.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the history and page that onCreate restores when no navigation extra is present.
        webView.saveState(savedInstanceState);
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
        // Supplies the layout that holds webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
