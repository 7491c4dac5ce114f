/*
 * Hosts a web page screen around one WebView with JavaScript, storage, zoom and cookies turned on,
 * loading a bundled asset path from the start intent, a saved state, or a default content URL, in
 * that order. NavigationClient decides for each navigation whether the WebView loads the URL
 * itself or hands it to another app through an intent, and keeps the last URL so an about:blank
 * load can replay it. ChromeClient answers storage quota and geolocation prompts; when location
 * permissions are missing it parks the callback and origin in fields that
 * onRequestPermissionsResult completes under request code 1. The pageLoading flag, set by page
 * start and finish callbacks, lets the refresh menu item show progress even if the menu is built
 * after loading began.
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

public class Website434454 extends AndromoActivity {

    /**
     * Requested together under request code 1; a geolocation prompt is approved only when both are
     * granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentReachability = new ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int sentinelValue = -1;
    private int pendingIndex = -1;
    private boolean externalLinks = false;
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient refuses every page
     * prompt at once, without asking for permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom, overview and wide viewport settings in onCreate; the on-screen zoom buttons
     * stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the geolocation callback between the prompt and the permission result;
     * onRequestPermissionsResult consumes it only when this and pendingOrigin are both non-null.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    // Invokes a no-argument WebView method by reflection, ignoring failures.
    private void callWebViewMethod(String methodName) {
        // Before onCreate assigns webView this is a no-op, so lifecycle calls that come early
        // cannot throw here.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Swaps the refresh item's action view for the progress layout; onPageFinished restores it by
     * setting a null view. If the menu does not exist yet nothing happens, and onCreateOptionsMenu
     * catches up through pageLoading.
     */
    protected final void startLoadingAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434454_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Website434454_activity_title);

        // The shared CookieSyncManager instance must exist before onPause, onResume and
        // onPageFinished call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new NavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and the third-party cookie switch exist only from Lollipop onward,
        // hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are passed to other apps: first as a view intent carrying both URL and MIME
        // type, and if no activity accepts that pair, through IntentLauncher.openUrl with the URL
        // alone.
        webView.setDownloadListener(
                new DownloadListener() {
                    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                        Intent viewIntent = new Intent("android.intent.action.VIEW");
                        viewIntent.setDataAndType(Uri.parse(url), mimetype);
                        try {
                            startActivity(viewIntent);
                        } catch (ActivityNotFoundException e) {
                            IntentLauncher.openUrl(webView.getContext(), url);
                        }
                    }
                });

        String url = "";
        Intent startIntent = getIntent();
        if (startIntent != null) {
            url = startIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }

        if (url != null && !url.equals("")) {
            String url2 = "file:///android_asset/Website434454" + url;
            webView.loadUrl(url2);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website434454_webview_content));
        }

        // Ads go into the contentAdLayout container of the layout set by setContentView.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Covers a menu created while a page is already loading, when onPageStarted found
        // refreshItem still null.
        if (pageLoading) {
            startLoadingAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled;
        // Back walks the WebView history first; only when there is no history, or for any other
        // key, does the superclass handle it. webView must already be set by onCreate.
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
            handled = super.onKeyDown(keyCode, keyEvent);
        } else {
            webView.goBack();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reload triggers onPageStarted, which shows the progress view; the item
                    // counts as handled even when webView is null.
                    webView.reload();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing; onResume undoes both in the same pattern.
        callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches both requests made in ChromeClient. With no pending callback the
        // case falls through to the default branch and the superclass gets the result.
        switch (requestCode) {
            case 1:
                if (pendingCallback != null && pendingOrigin != null) {
                    boolean allPermissionsGranted = true;
                    // An empty result array, as from an interrupted request, counts as a denial.
                    // Otherwise every entry must be PERMISSION_GRANTED.
                    if (grantResults.length > 0) {
                        int length = grantResults.length;
                        int i = 0;
                        // Stops at the first denied entry: {GRANTED, DENIED} leaves the loop at i
                        // = 1 with the flag false, while {GRANTED, GRANTED} runs i to 2 and keeps
                        // it true.
                        while (true) {
                            if (i >= length) {
                                break;
                            } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                allPermissionsGranted = false;
                                break;
                            } else {
                                i++;
                            }
                        }
                    } else {
                        allPermissionsGranted = false;
                    }
                    // The third argument false tells the WebView not to retain the decision, so
                    // the page's next request prompts again.
                    pendingCallback.invoke(pendingOrigin, allPermissionsGranted, false);
                    // Clearing both fields means a later result with code 1 and no new prompt goes
                    // to the superclass instead of a stale callback.
                    pendingCallback = null;
                    pendingOrigin = null;
                    return;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when no navigation extra is
        // present.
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

    /**
     * Answers the WebView's storage quota and geolocation requests on behalf of the activity.
     */
    private final class ChromeClient extends WebChromeClient {

        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota,
            // whatever the current quota is.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Three outcomes: refuse at once when geolocation is off, allow at once when both
            // permissions are already held, otherwise ask the user and finish later.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Website434454.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website434454.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Stored before any dialog or request so the dialog buttons, the cancel listener
                // and onRequestPermissionsResult can all reach the same callback.
                pendingCallback = callback;
                pendingOrigin = origin;
                // When the system says a rationale should be shown, a yes/no dialog comes first
                // and the permission request waits for the positive button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website434454.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website434454.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Choosing no refuses the page's request without asking the
                                    // system for permissions.
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The answer arrives in onRequestPermissionsResult, which
                                    // completes and clears the pending callback.
                                    ActivityCompat.requestPermissions(Website434454.this, locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Website434454.this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Dismissing the dialog by other means refuses the request just as the
                        // negative button does.
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingCallback.invoke(pendingOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // No rationale is needed, so the system permission dialog is shown directly.
                ActivityCompat.requestPermissions(Website434454.this, Website434454.locationPermissions, 1);
            }
        }
    }

    /**
     * Routes each navigation either to the WebView or to another app, and remembers the last URL
     * it dealt with.
     */
    private final class NavigationClient extends WebViewClient {
        /**
         * Read by the about:blank branch of handleUrl to reload or re-dispatch the previous
         * target.
         */
        String lastUrl = "";

        private NavigationClient() {
        }

        /**
         * Returns true when the URL was dealt with here and the WebView must not load it, false to
         * let the WebView load it. Checks run in order: app links, the special schemes,
         * external-link mode, the webkit asset folder, about:blank, then plain loading.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String url = null;
            boolean shouldOverride = true;
            String scheme = uri.getScheme();
            String uriToString = uri.toString();
            // App links always count as handled; a failed launch only shows a toast, and lastUrl
            // is still updated.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Website434454.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Each special scheme gets its own intent action, flag set and failure message;
                // launchIntent records the built URI in lastUrl.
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
                Uri uri2 = null;
                try {
                    if (!UriChecks.isInternal(uri)) {
                        uri2 = IntentUriBuilder.build(uri);
                        url = uri2.toString();
                        try {
                            IntentLauncher.openUrl(webView.getContext(), url);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = url;
                    } else {
                        lastUrl = uriToString;
                        shouldOverride = false;
                    }
                } catch (Exception e) {
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriToString;
                    } else if (uri2 != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri2)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriToString;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(uriToString)) {
                shouldOverride = false;
            } else if ("about:blank".equalsIgnoreCase(uriToString)) {
                // Replays the previous target: if lastUrl was "tel:123", the dialer is launched
                // again through handleUrl; a URL with any other scheme is loaded into the WebView.
                // The about:blank load itself is always overridden.
                Uri parse = Uri.parse(lastUrl);
                boolean isAndromo = false;
                if (parse != null) {
                    String scheme2 = parse.getScheme();
                    if ("andromo".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) || "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2)) {
                        isAndromo = true;
                    }
                }
                if (isAndromo) {
                    handleUrl(webView, parse);
                } else {
                    webView.loadUrl(lastUrl);
                }
            } else {
                lastUrl = uriToString;
                shouldOverride = false;
            }
            return shouldOverride;
        }

        /**
         * lastUrl is set before the launch, so a failed launch still records the URI. A resource
         * id of 0 suppresses the toast; callers here ignore the returned success flag.
         */
        private boolean launchIntent(String action, Uri uri, int failureToastResId) {
            boolean success = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                success = true;
            } catch (Exception e) {
                if (failureToastResId != 0) {
                    Toast.makeText(getApplicationContext(), failureToastResId, Toast.LENGTH_SHORT).show();
                }
            }
            return success;
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the loading flag and progress view, then flushes cookies to storage after
            // each finished page.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            pageLoading = true;
            startLoadingAnimation();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used on newer platform versions, where the request object supplies the URI directly.
         */
        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * String overload for older platform versions; a null or empty URL is consumed without
         * loading and stored as lastUrl.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled;
            if (url == null || url.equals("")) {
                lastUrl = url;
                handled = true;
            } else {
                handled = handleUrl(view, Uri.parse(url));
            }
            return handled;
        }
    }

}
