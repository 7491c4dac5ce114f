/*
 * Shows a single web page screen: it loads a bundled asset page chosen by a launch intent extra,
 * restored WebView state, or a default URL from resources. It then routes every link click through
 * UrlLoadingClient.handleUrl, which passes special schemes (and, when enabled, external links) to
 * other apps as intents and lets ordinary URLs load in place. ChromeClientHandler answers storage
 * quota and geolocation prompts. A geolocation prompt that needs a runtime permission is parked in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it. The
 * pageLoading flag, set by page start and finish, drives a progress view on the refresh menu item,
 * and lifecycle methods pause and resume the WebView and cookie syncing and save its history.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website434433 extends AndromoActivity {

    /**
     * Static and shared by every instance of this activity; only isParentReachable reads it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    WebView webView;

    MenuItem refreshMenuItem;

    int pendingRequestCode = -1;
    private int pendingCode = -1;

    /**
     * When true, handleUrl opens non-internal links in another app. With its false initial value
     * that branch is skipped, and such links reach the later branches and load inside the WebView.
     */
    private boolean externalLinksEnabled = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so a
     * menu built while a page is still loading still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClientHandler's prompt
     * handling. While false, every geolocation prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five settings in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport all follow it together.
     */
    private boolean zoomEnabled = true;

    /**
     * Looks up a public no-argument WebView method by name with reflection and calls it. A missing
     * method, access failure or exception thrown inside the method is caught and ignored, so this
     * is a no-op when webView is null or the method does not exist.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // No such method.
            } catch (IllegalAccessException e) {
                // Illegal Access.
            } catch (InvocationTargetException e) {
                // Invocation Target Exception
            }
        }
    }

    /**
     * Replaces the refresh item's icon with the refresh_progress layout. It does nothing until
     * onCreateOptionsMenu has stored refreshMenuItem, which is why that method checks pageLoading
     * again.
     */
    protected final void showLoadingIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434433_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the fixed "material"
        // argument.
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Website434433_activity_title);
        // Creates the CookieSyncManager singleton that onPause, onResume and onPageFinished later
        // fetch with getInstance, so it must run before any of them.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClientHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlLoadingClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database path built from the package name; a package "a.b" gives
        // "/data/data/a.b/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies exist only from API 21, so older devices skip
        // both calls.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden while pinch zoom follows zoomEnabled through the line
        // above.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Register a new DownloadListener to handle downloads
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Hands the download URL and its MIME type to any app that can view them. If no
                // app matches, the ActivityNotFoundException is caught and the bare URL is opened
                // through IntentLauncher instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // the user does not have an app to open this
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Stays empty when there is no launch intent; getStringExtra may also return null, and the
        // check below covers both.
        String initialUrl = "";
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            initialUrl = launchIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }
        if (initialUrl != null && !initialUrl.equals("")) {
            initialUrl = "file:///android_asset/Website434433" + initialUrl;
            webView.loadUrl(initialUrl);
        } else {
            // Without an extra, a recreated activity restores the history saved in
            // onSaveInstanceState; a fresh start loads the default URL from resources.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website434433_webview_content));
            }
        }
        // Loads an ad into the content ad layout after the WebView is fully configured.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches in its first case.
     */
    private static String[] LOCATION_PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Decides for every navigation whether the WebView loads it or the app handles it. lastUrl
     * remembers the most recent URL it handled so that an about:blank load can replay it.
     */
    private final class UrlLoadingClient extends WebViewClient {

        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Restores the refresh icon by clearing the action view, then pushes cookies to
            // storage once the page is done.
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
            }
            // For Cookies
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Older string-based overload. A non-empty URL is parsed and routed through handleUrl. A
         * null or empty URL is recorded in lastUrl and reported as handled, so the WebView loads
         * nothing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean loadingHandled = false;
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                loadingHandled = handleUrl(view, uri);
            } else {
                lastUrl = url;
                loadingHandled = true;
            }
            return loadingHandled;
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ overload; it routes the request's URI straight to handleUrl without the
            // empty-URL check.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true when the app consumed the URL, so the WebView must not load it, and false
         * when the WebView should load it. Branches are tested in order: app links first, then
         * fixed schemes, then the external-link branch. Because that branch catches everything
         * left when externalLinksEnabled is true, the asset, about:blank and plain-URL branches
         * are reached only when it is false.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            boolean loadingHandled = true;
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App links are launched as intents; on failure a toast shows the URI in display form.
            // Either way the URL counts as handled and is remembered.
            if (UriChecks.isAppLink(uri)) {

                if (!IntentLauncher.launch(Website434433.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();

            } else if ("tel".equals(scheme)) {
                // Dial intent built with the default flags plus extra bits. launchIntent's result
                // is ignored, so loadingHandled stays true and the WebView never loads the tel
                // link, even when no dialer exists.
                int flags = IntentUriBuilder.DEFAULT_FLAGS | 0x38;
                launchIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, flags), R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                int flags = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, flags), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                int flags = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, flags), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                // Market links start from the builder's market-specific flag set rather than the
                // defaults.
                int flags = IntentUriBuilder.MARKET_FLAGS | 0x38;
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, flags), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                // YouTube scheme links use the builder's default flags.
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
            } else if (externalLinksEnabled) {
                // Declared outside the try so the catch block can tell whether
                // IntentUriBuilder.build succeeded before the failure.
                Uri intentUri = null;
                try {
                    // Links not judged internal are opened in another app. Internal ones are
                    // remembered and handed back to the WebView by returning false.
                    if (!UriChecks.isInternal(uri)) {
                        String url;
                        intentUri = IntentUriBuilder.build(uri);
                        url = intentUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), url);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = url;
                    } else {
                        lastUrl = urlString;
                        loadingHandled = false;
                    }
                } catch (Exception ex) {
                    // failed to create intent out of full URL
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else {
                        if (intentUri != null) {
                            // uri parsed but invalid intent
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                    UriChecks.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = intentUri.toString();
                        } else {
                            // failed to parse url itself
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                    UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
                        }
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // don't do anything
                loadingHandled = false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // about:blank replays the last handled URL. If it used one of the listed special
                // schemes it is dispatched again through handleUrl, so a tel link followed by
                // about:blank reopens the dialer; otherwise lastUrl is loaded into the view.
                Uri lastUri = Uri.parse(lastUrl);
                // re-handle the last URL if it used one of the special schemes
                boolean specialScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)) {
                        specialScheme = true;
                    }
                }
                if (specialScheme) {
                    // The recursive call's result is discarded; the about:blank load itself is
                    // always reported as handled.
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // full url that is not platform specific URLs
                lastUrl = urlString;
                loadingHandled = false;
            }
            return loadingHandled;
        }

        /**
         * Records lastUrl before trying, so about:blank can replay the URL even when the launch
         * fails. Returns true only when startActivity did not throw. An errorMessage of 0
         * suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            boolean loadingHandled = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                loadingHandled = true;
            } catch (Exception ex) {
                // Error opening intent url
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return loadingHandled;
        }

    }

    private final class ChromeClientHandler extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size and ignores the current and total quota; an estimate
            // of 5 MB yields a 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {

            // Geolocation permissions coming from this app's Manifest will only be valid for devices with
            // API_VERSION < 23. On API 23 and above, we must check for permissions, and possibly
            // ask for them.
            if (geolocationEnabled) {
                // Both location permissions are already held, so the origin is allowed
                // immediately; the false third argument means the decision is not retained.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website434433.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Website434433.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stores the callback and origin so the dialog listeners or
                    // onRequestPermissionsResult can answer this prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system asks for a rationale, a dialog explains the request first.
                    // Yes requests the permissions, while No or cancelling denies the origin right
                    // away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website434433.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website434433.this,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int witch) {
                                switch (witch) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 routes the answer to the geolocation case
                                        // of onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Website434433.this,
                                                LOCATION_PERMISSIONS, 1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website434433.this);
                        dialogBuilder.setMessage(message);
                        dialogBuilder.setPositiveButton(android.R.string.yes, onClickListener);
                        dialogBuilder.setNegativeButton(android.R.string.no, onClickListener);
                        dialogBuilder.setOnCancelListener(onCancelListener);
                        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Website434433.this, LOCATION_PERMISSIONS,
                                1);
                    }

                }
            } else {
                // Geolocation disabled: deny without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }


    /**
     * Hold a geolocation prompt awaiting the user's answer; onRequestPermissionsResult invokes and
     * then clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Captured so the page callbacks can swap its action view. If a load began before the menu
        // existed, the spinner is shown now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;
        // The back key walks the WebView's own history first; only when there is no earlier page
        // does the activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // The refresh item reloads the current page, and the item is reported as
                    // consumed even when webView is null.
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, then stops cookie syncing until onResume starts
        // it again.
        invokeWebViewMethod("onPause");
        // For Cookies
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // If request is cancelled, the result arrays are empty.
                    boolean granted = grantResults.length > 0;
                    for (int i = 0; i < grantResults.length && granted; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                    // Answers the waiting prompt, then clears both fields so a later result cannot
                    // reuse them.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            // Reached for other request codes, and by fall-through for code 1 when no prompt is
            // pending, so the parent class still sees those results.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView through reflection and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        // For Cookies
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the same bundle that onCreate restores when no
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

    protected void setContentView() {
        // Supplies the layout in which onCreate finds webView1 and contentAdLayout.
        setContentView(R.layout.webview_main);
    }
}
