/*
 * Hosts a WebView screen that loads one of three things: a bundled asset page named by an intent
 * extra, a restored history, or a default URL from resources. The UrlClient intercepts each
 * navigation and hands app links and the dial, mail, map, store and video schemes to outside
 * activities. It keeps the last URL so that a later about:blank can replay or reload it. The
 * ChromeClient grants database quota and routes the page's location requests, parking the WebView
 * callback and origin in activity fields until onRequestPermissionsResult answers them. Page start
 * and finish callbacks toggle the loading flag and the refresh item's progress view, while the
 * lifecycle methods pause and resume the WebView and cookie syncing.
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

public class Website434428 extends AndromoActivity {
    /**
     * Requested together with request code 1, the code that onRequestPermissionsResult matches
     * when answering a pending location prompt.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private int lastRequestCode = -1;
    /**
     * When true, handleUrl sends every URL not caught by the earlier scheme checks through the
     * internal test, opening non-internal ones outside the WebView.
     */
    private boolean externalOpenEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load still shows progress.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
     * every origin asking for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending location request, stored with geoOrigin between the prompt and the permission
     * result, which invokes the callback and then clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    WebView webView;
    MenuItem refreshItem;
    int navigationCount = -1;

    // Invokes a no-argument WebView method by name; failures are ignored.
    private void callWebView(String method) {
        // Before onCreate assigns webView this is a no-op.
        if (webView == null) {
            return;
        }

        try {
            // Looked up by name through reflection, so a name the running platform lacks throws
            // NoSuchMethodException, which is swallowed below like the other failures.
            Method wvm = WebView.class.getMethod(method);
            wvm.invoke(webView);
        }
        catch (NoSuchMethodException e) {
        }
        catch (IllegalAccessException e) {
        }
        catch (InvocationTargetException e) {
        }
    }

    /**
     * Swaps the refresh icon for a progress layout; before the menu exists refreshItem is null,
     * which is why onCreateOptionsMenu repeats this when a load is already running.
     */
    protected final void showLoading() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website434428_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clients and settings are applied before any loadUrl or restoreState, so the first page
     * already runs through UrlClient and the chosen settings.
     */
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        String action;
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Website434428_activity_title);

        // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);

        this.webView = ((WebView) this.findViewById(R.id.webView1));
        this.webView.setWebChromeClient(new Website434428.ChromeClient());

        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new Website434428.UrlClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database directory is assembled by hand from the package name rather than asked from
        // the context.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        this.webView.getSettings().setDatabasePath(databasePath);
        this.webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and above, mixed content is loaded in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads become a VIEW intent carrying the server's MIME type; if no activity accepts
        // that type, the URL is passed to IntentLauncher.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Website434428.this.startActivity(intent);
                }
                catch (ActivityNotFoundException exception) {
                    IntentLauncher.openUrl(Website434428.this.webView.getContext(), url);
                }

            }
        });
        String navigationPage = "";
        intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent; the null check below covers
            // that case.
            navigationPage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            action = "file:///android_asset/Website434428" + navigationPage;
            this.webView.loadUrl(action);
        }
        else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        }
        else {
            this.webView.loadUrl(this.getString(R.string.Website434428_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BOTTOM_BANNER);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap its action view between the icon and the progress
        // layout.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.showLoading();
        }

        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        // Back steps back through the WebView history first and only
        // reaches the activity when no history remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            retValue = true;
        }
        else {
            retValue = super.onKeyDown(keyCode, event);
        }

        return retValue;
    }

    /**
     * Refresh reports the item as consumed even when there is no WebView to reload.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    this.webView.reload();
                }

                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    protected void onPause() {
        super.onPause();
        // The WebView is paused before cookie syncing stops; onResume restarts both.
        this.callWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Only request code 1 with a pending callback and origin is handled here; otherwise case 1 has
     * no break and falls into the default branch, reaching the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (this.geoCallback != null && this.geoOrigin != null) {
                    boolean granted = false;
                    // Granted only if at least one result came back and every entry is 0: {0, 0}
                    // grants, {0, -1} denies, and an empty array from a cancelled request denies.
                    if (grantResults.length > 0) {
                        granted = true;
                        int[] results = grantResults;
                        int count = grantResults.length;

                        for (int index = 0; index < count; ++index) {
                            int result = results[index];
                            if (result != 0) {
                                granted = false;
                                break;
                            }
                        }
                    }

                    // The last argument false tells the WebView not to retain the decision, so the
                    // origin is asked again on its next request.
                    this.geoCallback.invoke(this.geoOrigin, granted, false);
                    // Cleared so a later permission result cannot invoke an already answered
                    // callback.
                    this.geoCallback = null;
                    this.geoOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    protected void onResume() {
        super.onResume();
        this.callWebView("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same bundle that onCreate later passes to
        // restoreState when no navigation extra is present.
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // onCreate finds webView1 and contentAdLayout by id, so this layout must provide both.
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Answers the page's storage quota and location requests on behalf of the activity.
     */
    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        public final void onExceededDatabaseQuota(String origin, String dbName, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: an estimate of 5 MB yields a 10 MB quota. The
            // current and total quota values are not consulted.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (Website434428.this.geolocationEnabled) {
                // Only when both fine and coarse location are already granted is the origin
                // allowed at once.
                if (ContextCompat.checkSelfPermission(Website434428.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website434428.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored before any request, because the answer arrives later in
                    // onRequestPermissionsResult or in the dialog listeners.
                    Website434428.this.geoCallback = callback;
                    Website434428.this.geoOrigin = origin;
                    // If no rationale is needed for either permission, the system dialog is shown
                    // directly; otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website434428.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Website434428.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Website434428.this, Website434428.locationPermissions, 1);
                    }
                    else {
                        String alertMessage = Website434428.this.getString(R.string.location_permission_request);
                        // The same listener serves both buttons: negative denies the origin,
                        // and positive asks the system for both location permissions.
                        android.content.DialogInterface.OnClickListener dialogPositiveListener = new android.content.DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Website434428.this.geoCallback.invoke(Website434428.this.geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The outcome returns through onRequestPermissionsResult
                                        // with request code 1.
                                        ActivityCompat.requestPermissions(Website434428.this, Website434428.locationPermissions, 1);
                                }

                            }
                        };
                        // Dismissing the dialog with back or an outside touch denies the origin,
                        // like the negative button.
                        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Website434428.this.geoCallback.invoke(Website434428.this.geoOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Website434428.this)).setMessage(alertMessage).setPositiveButton(android.R.string.yes, dialogPositiveListener).setNegativeButton(android.R.string.no, dialogPositiveListener).setOnCancelListener(dialogCancelListener).create().show();
                    }
                }
            }
            else {
                // With geolocation disabled the origin is denied at once, without a permission
                // request.
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it,
     * remembering the last URL seen.
     */
    private final class UrlClient extends WebViewClient {
        /**
         * Starts empty; it is updated on most branches, and about:blank reads it to return to the
         * previous page.
         */
        String lastUrl;

        private UrlClient() {
            this.lastUrl = "";
        }

        /**
         * Returns true when the WebView must not load the URI and false to let it load. The checks
         * run in order: app link, tel, mailto, geo, market, vnd.youtube, then every other URI.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean handled;
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are launched through IntentLauncher, with a toast if that fails; either
            // way the WebView does not load them.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Website434428.this, uri)) {
                    String message = Website434428.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri));
                    int duration = Toast.LENGTH_SHORT;
                    Toast.makeText(Website434428.this.getApplicationContext(), message, duration).show();
                }

                handled = true;
                this.lastUrl = uri.toString();
            }
            else if ("tel".equals(scheme)) {
                // The result of startExternalIntent is ignored: handled is true even when no app
                // answers, so the WebView never tries to load these schemes itself.
                this.startExternalIntent("android.intent.action.DIAL", IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
                handled = true;
            }
            else if ("mailto".equals(scheme)) {
                this.startExternalIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
                handled = true;
            }
            else if ("geo".equals(scheme)) {
                this.startExternalIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
                handled = true;
            }
            else if ("market".equals(scheme)) {
                this.startExternalIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
                handled = true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                this.startExternalIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
                handled = true;
            }
            else {
                if (Website434428.this.externalOpenEnabled) {
                    Uri appUri = null;
                    String appUrl = null;
                    handled = true;

                    try {
                        // Non-internal URIs are rebuilt and opened outside; internal ones fall
                        // back to normal loading with handled reset to false.
                        if (!UriChecks.isInternal(uri)) {
                            appUri = IntentUriBuilder.build(uri);
                            appUrl = appUri.toString();

                            try {
                                IntentLauncher.openUrl(view.getContext(), appUrl);
                            }
                            catch (ActivityNotFoundException exception) {
                                Toast.makeText(Website434428.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }

                            this.lastUrl = appUrl;
                        }
                        else {
                            this.lastUrl = url;
                            handled = false;
                        }
                    }
                    catch (Exception e) {
                        // Any exception while building or opening the URI picks the toast text
                        // from the internal URI, the built URI, or the original, in that order.
                        if (UriChecks.isInternal(uri)) {
                            String message = Website434428.this.getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri)));
                            int duration = Toast.LENGTH_SHORT;
                            Toast.makeText(Website434428.this.getApplicationContext(), message, duration).show();
                            this.lastUrl = url;
                        }
                        else if (appUri != null) {
                            String message = Website434428.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(appUri));
                            int duration = Toast.LENGTH_SHORT;
                            Toast.makeText(Website434428.this.getApplicationContext(), message, duration).show();
                            this.lastUrl = appUrl;
                        }
                        else {
                            String message = Website434428.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri));
                            int duration = Toast.LENGTH_SHORT;
                            Toast.makeText(Website434428.this.getApplicationContext(), message, duration).show();
                            this.lastUrl = url;
                        }
                    }
                }
                else if ("file:///android_asset/webkit/".equals(url)) {
                    // This exact asset URL loads in the WebView without updating lastUrl.
                    handled = false;
                }
                else if ("about:blank".equalsIgnoreCase(url)) {
                    // Re-dispatch the previous URL if it was an externally handled scheme, otherwise reload it.
                    Uri parsedLastUrl = Uri.parse(this.lastUrl);
                    // Example: after a lastUrl of "tel:123", about:blank runs handleUrl again and
                    // redials; after an http page it reloads that page instead.
                    boolean reloadLastPage = false;
                    if (parsedLastUrl != null) {
                        String lastScheme = parsedLastUrl.getScheme();
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)) {
                            reloadLastPage = true;
                        }
                    }

                    if (reloadLastPage) {
                        this.handleUrl(view, parsedLastUrl);
                    }
                    else {
                        view.loadUrl(this.lastUrl);
                    }

                    handled = true;
                }
                else {
                    // Ordinary URLs load in the WebView and become the new lastUrl.
                    handled = false;
                    this.lastUrl = url;
                }
            }

            return handled;
        }

        /**
         * Records lastUrl before trying, so even a failed launch can be replayed from about:blank.
         * Returns whether startActivity completed, and an errorMessageResId of 0 suppresses the
         * toast.
         */
        private boolean startExternalIntent(String action, Uri uri, int errorMessageResId) {
            boolean ok = false;
            this.lastUrl = uri.toString();

            try {
                Intent exception = new Intent(action, uri);
                Website434428.this.startActivity(exception);
                ok = true;
            }
            catch (Exception exception) {
                if (errorMessageResId != 0) {
                    Toast.makeText(Website434428.this.getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
            }

            return ok;
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView webView, String url) {
            // Clearing the flag and the progress view restores the plain refresh icon; cookies are
            // then flushed to storage.
            Website434428.this.loading = false;
            if (Website434428.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Website434428.this.refreshItem, (android.view.View) null);
            }

            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Flag set first, so a menu created during this load shows progress through
            // onCreateOptionsMenu.
            Website434428.this.loading = true;
            Website434428.this.showLoading();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The request-based overload is only called on API 24 and above; older versions use the
         * string overload below, and both route to handleUrl.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean urlHandled;
            // A null or empty URL is blocked from loading and still stored as lastUrl.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                boolean handled = this.handleUrl(view, uri);
                urlHandled = handled;
            }
            else {
                this.lastUrl = url;
                urlHandled = true;
            }

            return urlHandled;
        }
    }
}
