/*
 * Shows one WebView screen that loads one of three things: a bundled asset page named in the
 * launching intent, a saved WebView state, or a configured start URL. It also offers a toolbar
 * refresh action that shows a progress view while a page loads. The nested WebViewClient routes
 * each navigation. App links and tel, mailto, geo, market and vnd.youtube links go to other apps
 * through intents. Other pages load in the WebView unless externalLinks is set. The nested
 * WebChromeClient answers storage-quota and geolocation prompts. A geolocation prompt that needs
 * runtime permission is parked in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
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

public class Website434431 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, which is the code
     * onRequestPermissionsResult matches to finish a pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every place that starts or stops the progress
     * view checks it first.
     */
    MenuItem refreshItem;
    int lastRequestCode = -1;
    private int restoreIndex = -1;

    /**
     * When true, handleUrl opens links that UriChecks does not treat as internal in another app
     * instead of loading them in the WebView.
     */
    private boolean externalLinks = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built in the middle of a load still shows progress.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; while it is false, every site prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings in onCreate, so they are turned on or off
     * together.
     */
    private boolean zoomEnabled = true;

    /**
     * Filled only while a runtime permission request is outstanding; onRequestPermissionsResult
     * invokes the callback and clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434431_activity_title);
    }

    /**
     * Replaces the refresh item's view with the progress layout; onPageFinished restores it by
     * setting a null action view.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same bundle, so onCreate can restore it when the
        // intent names no navigation page.
        webView.saveState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap the item's view later; if a load is already running,
        // progress is shown right away.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Website434431_activity_title);
        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any URL is loaded, so the first navigation already goes
        // through UrlClient and ChromeClient.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // HTML5 Support
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the app's package name under the app data folder.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and per-WebView third-party cookie settings are used only on API 21
        // and above.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // When zoomEnabled is true, pinch zoom works but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands each download URL and its MIME type to a matching app through ACTION_VIEW; if no
        // app matches, it falls back to IntentLauncher.openUrl with the URL alone.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for both null and empty.
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String absoluteUrl = "file:///android_asset/Website434431" + navigationPage;
            webView.loadUrl(absoluteUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website434431_webview_content));
        }

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause; WebView.onPause is called by name through reflection, and if
        // it cannot be found or invoked, nothing happens.
        invokeWebViewMethod("onPause");
        // Stops cookie syncing while paused; onResume starts it again, so the two calls stay
        // paired.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Refresh reloads the current page, and onPageStarted then shows the progress view; every
        // other item goes to the superclass.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // While the WebView has history, Back steps back through its pages; only on its first page
        // does the key reach the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Best-effort call to a public, no-argument WebView method chosen by name. It returns early
     * before the WebView exists, and it swallows lookup, access and invocation failures.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) return;
        try {
            java.lang.reflect.Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The break sits inside the if, so a code-1 result with no pending prompt falls through to
        // the superclass handler.
        switch (requestCode) {
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // An empty result array counts as denied, and granting needs every entry to be
                    // granted; for example, {GRANTED, DENIED} gives false.
                    boolean allPermissionGranted = false;
                    if (grantResults.length > 0) {
                        allPermissionGranted = true;
                        for (int pr : grantResults) {
                            if (pr != PackageManager.PERMISSION_GRANTED) {
                                allPermissionGranted = false;
                                break;
                            }
                        }
                    }
                    // The last argument is false, so the WebView does not keep the decision and
                    // can prompt again later.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionGranted, false);
                    // Cleared so a later code-1 result with no prompt waiting goes to the
                    // superclass instead.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private final class UrlClient extends WebViewClient {
        /**
         * Holds the last URL this client handled or let through; the about:blank branch uses it to
         * recover the page the user was on.
         */
        String lastUrl = "";

        /**
         * Stores the URI in lastUrl before trying, so a failed launch is still remembered. Returns
         * true only if startActivity succeeds; on any exception it shows errorResId as a toast,
         * unless errorResId is 0.
         */
        private boolean launchIntent(String action, Uri uri, int errorResId) {
            boolean result = false;

            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                result = true;
            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        /**
         * Returns true when the WebView must not load the URI itself because it was sent elsewhere
         * or replaced, and false to let the WebView load it. Checks run in this order: app links,
         * native schemes, externalLinks, the webkit asset URL, about:blank, then the default.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            boolean result = true;
            String uriString = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Website434431.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Each native scheme passes its own flag set to IntentUriBuilder.build and its own
                // message for when no app can open it; launchIntent's return value is ignored, so
                // the WebView never loads these URIs.
                launchIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
            } else if (externalLinks) {
                Uri modifiedUri = null;
                try {
                    if (UriChecks.isInternal(uri)) {
                        result = false;
                        lastUrl = uriString;
                    } else {
                        modifiedUri = IntentUriBuilder.build(uri);

                        uriString = modifiedUri.toString();

                        try {
                            IntentLauncher.openUrl(view.getContext(), uriString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = uriString;
                    }
                } catch (Exception e) {
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    } else if (modifiedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(modifiedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                result = false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri previousUri = Uri.parse(lastUrl);
                boolean nativeScheme = false;

                if (previousUri != null) {
                    String prevScheme = previousUri.getScheme();

                    // Schemes that are handled outside the WebView, including 'andromo'
                    nativeScheme = ("andromo".equals(prevScheme) ||
                            "tel".equals(prevScheme) ||
                            "mailto".equals(prevScheme) ||
                            "geo".equals(prevScheme) ||
                            "market".equals(prevScheme) ||
                            "vnd.youtube".equals(prevScheme));
                }

                if (nativeScheme) {
                    // Handle the last URL again instead of the blank page
                    handleUrl(view, previousUri);
                } else {
                    // Otherwise load the last URL
                    view.loadUrl(lastUrl);
                }
            } else {
                // Any other URL loads in the WebView and becomes the new lastUrl.
                result = false;
                lastUrl = uriString;
            }

            return result;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlText) {
            boolean result = true;

            // A null or empty URL is blocked, and that same value is stored in lastUrl.
            if ((urlText == null) || urlText.equals("")) {
                result = true;
                lastUrl = urlText;
            } else {
                Uri uri = Uri.parse(urlText);
                result = handleUrl(view, uri);
            }

            return result;
        }

        /**
         * Newer WebViews call this overload; it sends the request's Uri through the same handleUrl
         * routing.
         */
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean result = false;
            Uri urlText = request.getUrl();

            result = handleUrl(view, urlText);

            return result;
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse result = null;

            result = super.shouldInterceptRequest(view, url);

            return result;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Sets the flag before showing progress, so a menu created during the load also shows
            // it.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            // Syncs cookies after every finished page, not only when the activity pauses.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated it needs; for example, an estimate of 5 MB
            // gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            final Activity context = Website434431.this;

            if (geolocationEnabled) {
                boolean geoAvailable = false;
                // The site is allowed at once only when both fine and coarse location are already
                // granted.
                if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    geoAvailable = true;
                }
                if (geoAvailable) {
                    callback.invoke(origin, true, false);
                } else {
                    // Parked here so onRequestPermissionsResult can answer the site after the
                    // system dialog closes.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system says to explain either permission, a dialog asks first. Yes
                    // requests both permissions with code 1, while No or cancel denies the site
                    // directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Explain to the user why the location is needed
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(context, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                        builder.setMessage(message).setPositiveButton(android.R.string.yes, okListener).setNegativeButton(android.R.string.no, okListener).setOnCancelListener(cancelListener).create().show();

                    } else {
                        // No explanation is needed, so both permissions are requested at once with
                        // code 1.
                        ActivityCompat.requestPermissions(context, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is off, so every origin is denied and the decision is not kept.
                callback.invoke(origin, false, false);
            }
        }
    }
}
