/*
 * Hosts one WebView page and routes its navigation, downloads, geolocation prompts and refresh
 * menu. onCreate configures the view and loads, in this order of precedence, an asset page named
 * by the NAVIGATION_PAGE extra, the saved WebView state, or the URL in a string resource.
 * UrlLoadingWebViewClient decides for each navigation whether the WebView loads it or an outside
 * app gets an intent, and records the last target in lastUrl. WebChromeHandler parks a geolocation
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it.
 * The page callbacks set pageLoading, which lets the refresh item show progress even when the menu
 * is created mid-load.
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

public class Website434436 extends AndromoActivity {
    /**
     * Requested together under request code 1; onRequestPermissionsResult grants the origin only
     * when every entry in this pair is granted.
     */
    private static final String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    int unusedCounter = -1;
    private int pendingRequestCode = -1;
    /**
     * When true, handleUrl sends each URI that UriChecks.isInternal rejects to an outside app
     * instead of loading it here.
     */
    private boolean openExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it to
     * restore the spinner if the menu is built while a page is loading.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false
     * every origin is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    WebView webView;
    /**
     * Held between a geolocation prompt and its answer; only onRequestPermissionsResult clears it
     * and pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * lastUrl keeps the most recent navigation target so an about:blank page can be retried; it
     * starts empty.
     */
    private final class UrlLoadingWebViewClient extends WebViewClient {
        String lastUrl;

        private UrlLoadingWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * Returns true when the navigation is consumed here, so the WebView does not load it, and
         * false to let the WebView load it. The checks run in a fixed order: app links, fixed
         * schemes, external mode, the asset root, about:blank, then the default.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            boolean handledScheme;
            String externalUrl = null;
            String scheme = uri.getScheme();
            String url = uri.toString();
            // An app link goes to IntentLauncher; on failure a toast names the link, and lastUrl
            // is updated either way.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Website434436.this, uri)) {
                    Toast.makeText(Website434436.this.getApplicationContext(), Website434436.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Each fixed scheme goes through launchIntent, which records lastUrl and toasts on
                // failure; true is returned whether or not an app was found, so the WebView never
                // tries to load these schemes itself.
                launchIntent("android.intent.action.DIAL", IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
                return true;
            }
            if (Website434436.this.openExternally) {
                Uri externalUri = null;
                try {
                    // A URI that isInternal accepts stays in the WebView (false below); any other
                    // is rebuilt by IntentUriBuilder and handed to an outside app.
                    if (!UriChecks.isInternal(uri)) {
                        externalUri = IntentUriBuilder.build(uri);
                        externalUrl = externalUri.toString();
                        try {
                            // A missing handler is reported by toast but still counts as handled.
                            IntentLauncher.openUrl(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Website434436.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    }
                    this.lastUrl = url;
                    return false;
                } catch (Exception e2) {
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(Website434436.this.getApplicationContext(), Website434436.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(Website434436.this.getApplicationContext(), Website434436.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                    } else {
                        Toast.makeText(Website434436.this.getApplicationContext(), Website434436.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    }
                    return true;
                }
            }
            // The asset root loads in the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                // Re-handle or reload the last URL that led to the blank page
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    handledScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme);
                } else {
                    handledScheme = false;
                }
                if (handledScheme) {
                    handleUrl(webView, lastUri);
                } else {
                    webView.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Default: the WebView loads the URL and it becomes the retry target.
            this.lastUrl = url;
            return false;
        }

        /**
         * lastUrl is set before the launch so a following about:blank can retry it; an
         * errorMessageId of 0 suppresses the toast. handleUrl ignores the returned value.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Website434436.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override // android.webkit.WebViewClient
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override // android.webkit.WebViewClient
        public final void onPageFinished(WebView webView, String url) {
            // Removing the action view turns the spinner back into the plain refresh icon, and the
            // sync writes cookies from this page to storage.
            Website434436.this.pageLoading = false;
            if (Website434436.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Website434436.this.refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override // android.webkit.WebViewClient
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            Website434436.this.pageLoading = true;
            // Puts the progress layout on the refresh item if the menu exists yet.
            Website434436.this.showRefreshProgress();
        }

        @Override // android.webkit.WebViewClient
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        @Override // android.webkit.WebViewClient
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            // Defers to the default, so every resource loads normally.
            return super.shouldInterceptRequest(webView, url);
        }

        @Override // android.webkit.WebViewClient
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // API 24 and later pass a request object; both overloads end in handleUrl.
            Uri url = webResourceRequest.getUrl();
            return handleUrl(webView, url);
        }

        @Override // android.webkit.WebViewClient
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed so nothing loads, and it is stored as lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }
    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // Looked up by name through reflection; a missing method or a failed call is swallowed, so
        // pause and resume forwarding is best-effort.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (IllegalAccessException e) {
            } catch (NoSuchMethodException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    private final class WebChromeHandler extends WebChromeClient {
        private WebChromeHandler() {
        }

        @Override // android.webkit.WebChromeClient
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, for example an estimate of 4,000,000 bytes yields a
            // quota of 8,000,000.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override // android.webkit.WebChromeClient
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Website434436.this.geolocationEnabled) {
                // Both fine and coarse location must already be granted
                // to allow without asking.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website434436.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website434436.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // With both permissions held the origin is allowed; the false last argument
                    // tells WebView not to retain the decision, so later prompts come here again.
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any dialog or system request so the dialog listeners and
                // onRequestPermissionsResult can answer the page later.
                Website434436.this.pendingGeoCallback = callback;
                Website434436.this.pendingGeoOrigin = origin;
                // When the system says a rationale should be shown, a dialog explains the request
                // first; otherwise the system request is made directly below.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website434436.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Website434436.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Website434436.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                // The negative button denies the origin. The positive button
                                // re-issues the system request with code 1.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Website434436.this.pendingGeoCallback.invoke(Website434436.this.pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website434436.this, Website434436.LOCATION_PERMISSIONS, 1);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override // android.content.DialogInterface.OnCancelListener
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Dismissing the dialog without a button denies the origin, as the
                            // negative button does; neither path clears the pending fields.
                            Website434436.this.pendingGeoCallback.invoke(Website434436.this.pendingGeoOrigin, false, false);
                        }
                    };
                    // Both buttons share one listener, which tells them apart by the which
                    // argument.
                    new android.support.v7.app.AlertDialog.Builder(Website434436.this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Website434436.this, Website434436.LOCATION_PERMISSIONS, 1);
                return;
            }
            // Geolocation disabled: the page is refused without asking the user.
            callback.invoke(origin, false, false);
        }
    }

    protected final void showRefreshProgress() {
        if (this.refreshItem != null) {
            // Swaps the refresh icon for the progress layout; onPageFinished restores the icon.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434436_activity_title);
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
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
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
    public void onCreate(Bundle bundle) {
        String pageUrl;
        // The base class runs first, so the layout holding webView1 is expected to be in place
        // before findViewById.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Website434436_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new WebChromeHandler());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlLoadingWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under this app's own data directory, built from the package
        // name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // In compatibility mode a secure page may load some insecure
            // subresources.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Built-in zoom stays active for gestures while the on-screen zoom buttons are hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are offered to an app that views the URL with its MIME type; if none exists,
        // the URL goes to IntentLauncher.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override // android.webkit.DownloadListener
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website434436.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(Website434436.this.webView.getContext(), url);
                }
            }
        });
        Intent intent = getIntent();
        // getStringExtra may return null, so the test below checks for both null and empty.
        String navigationPage = "";
        if (intent != null) {
            navigationPage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            pageUrl = "file:///android_asset/Website434436" + navigationPage;
            this.webView.loadUrl(pageUrl);
        } else if (bundle != null) {
            // Restores the state saved by onSaveInstanceState, including the back history.
            this.webView.restoreState(bundle);
        } else {
            pageUrl = getString(R.string.Website434436_webview_content);
            this.webView.loadUrl(pageUrl);
        }
        // Places a content ad in the layout's ad container after the page has started loading.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so page callbacks can swap its action view; if a load is already under
        // way the spinner is shown at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back walks the WebView history first and falls through to the activity only when there
        // is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Reload fires onPageStarted, which puts the spinner on this item.
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView pause and cookie syncing stop together, and onResume restarts both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 without a pending callback falls through to default and goes to the base class.
        switch (requestCode) {
            case 1:
                if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
                    boolean granted;
                    // Every result must equal PERMISSION_GRANTED (0): [0, 0] allows the origin,
                    // [0, -1] denies it, and an empty array (an interrupted request) denies it.
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int result : grantResults) {
                            if (result != 0) {
                                granted = false;
                                break;
                            }
                        }
                    } else {
                        granted = false;
                    }
                    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
                    // Clearing both fields means a late or repeated result for code 1 goes to the
                    // base class instead of invoking a used callback.
                    this.pendingGeoCallback = null;
                    this.pendingGeoOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Pairs with restoreState in onCreate, which uses this only when no navigation extra is
        // present.
        this.webView.saveState(bundle);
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
}
