/*
 * Shows web content in an embedded WebView, loading a bundled asset page named by an intent extra,
 * a restored session or a default URL from resources, in that order of preference. A chrome client
 * answers storage quota and geolocation prompts, parking a pending location callback in fields
 * until the permission result or dialog answer arrives. A URL client decides which links the
 * WebView loads itself and which go to other apps, remembering the last URL it routed so a blank
 * page can re-dispatch it. Page start and finish events drive a refresh spinner in the options
 * menu, while lifecycle callbacks pause, resume and save the WebView and cookie syncing.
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

public class Website434426 extends AndromoActivity {

    WebView webView;
    MenuItem refreshItem;

    int storedIndex = -1;
    private int pendingIndex = -1;
    /**
     * When true, links that reach the external branch of handleUrl and are not internal open in
     * another app instead of in this WebView; the special schemes are checked before this flag.
     */
    private boolean openExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
     * start the spinner.
     */
    private boolean pageLoading = false;
    /**
     * While false, every geolocation prompt is denied at once and the WebView geolocation setting
     * is left alone in onCreate.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * The pending prompt's callback and origin are kept between asking for permission and getting
     * the answer, then cleared once it is delivered.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(String name) {
        // The method is looked up by name through reflection, and lookup or invocation failures
        // are swallowed so the lifecycle callbacks continue.
        if (webView != null) { try { WebView.class.getMethod(name).invoke(webView); } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) { } }
    }

    // Accepts a file URL only if its path has no parent or current directory segments.
    private static boolean isAssetPageUrl(String url) {
        // Only file URLs qualify, and a null path is rejected before splitting.
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null) { return false; }
        // Backslashes are turned into slashes first, so "a\..\b" is caught the same as "a/../b";
        // for ".../Website434426/x/../y.html" the ".." segment returns false, while empty segments
        // from leading slashes pass.
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment) || ".".equals(segment)) { return false; }
        }
        return true;
    }

    protected final void startRefreshAnimation() {
        // The refresh item is null until onCreateOptionsMenu runs; onPageFinished removes this
        // progress view again by setting a null action view.
        if (refreshItem != null) { android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress); }
    }

    private final class ChromeClient extends WebChromeClient {
        
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) { quotaUpdater.updateQuota(estimatedSize * 2); }
        
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                // When both location permissions are already held the origin is allowed, with
                // retain false so the choice is not remembered.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website434426.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website434426.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking because the answer comes back later, either in
                    // onRequestPermissionsResult or in the dialog listeners below.
                    locationCallback = callback;
                    locationOrigin = origin;
                    // The system request goes out directly when no rationale is needed for either
                    // permission; otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website434426.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website434426.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website434426.this, locationPermissions, 1);
                    } else {
                        String text = getString(R.string.location_permission_request);
                        // Yes forwards to the system request, whose result lands in
                        // onRequestPermissionsResult; No denies the stored origin right away.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { switch (which) { case DialogInterface.BUTTON_POSITIVE: ActivityCompat.requestPermissions(Website434426.this, locationPermissions, 1); break; case DialogInterface.BUTTON_NEGATIVE: locationCallback.invoke(locationOrigin, false, false); break; default: break; } } };
                        // Cancelling the dialog also denies, so the page is not left waiting for
                        // an answer.
                        new android.support.v7.app.AlertDialog.Builder(Website434426.this).setMessage(text).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { locationCallback.invoke(locationOrigin, false, false); } }).create().show();
                    }
                }
            }
        }
    }

    private final class UrlHandlingClient extends WebViewClient {

        /**
         * The last URL routed through handleUrl, read back when about:blank is intercepted.
         */
        String currentUrl = "";
        
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload delegates to handleUrl with the request's URI.
            return handleUrl(view, request.getUrl());
        }
        
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is recorded as current and its load is suppressed.
            if (urlString == null || urlString.equals("")) {
                currentUrl = urlString;
                return true;
            } else {
                return handleUrl(view, Uri.parse(urlString));
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself; the branches are tested in
         * order, and an ordinary page reaches the last branch and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean handled = false;
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App links go to another activity; a failed launch shows a toast, yet the load is
            // still consumed.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Website434426.this, uri)) Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                handled = true;
                currentUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                handled = launchIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
                handled = true;
            } else if ("mailto".equals(scheme)) {
                handled = launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x08 | 0x20), R.string.no_email_clients_configured);
                handled = true;
            } else if ("geo".equals(scheme)) {
                handled = launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x08 | 0x20), R.string.no_app_found_to_open_map_location);
                handled = true;
            } else if ("market".equals(scheme)) {
                handled = launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
                handled = true;
            } else if ("vnd.youtube".equals(scheme)) {
                handled = launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
                handled = true;
            } else if (openExternally) {
                handled = true;
                Uri intentUri = null;
                try {
                    // Internal URLs stay in the WebView: handled is reset to false after recording
                    // the URL.
                    if (!UriChecks.isInternal(uri)) {
                        intentUri = IntentUriBuilder.build(uri);
                        String urlAsString = intentUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), urlAsString);
                        } catch (ActivityNotFoundException ex) { Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show(); }
                        currentUrl = urlAsString;
                    } else {
                        currentUrl = urlString;
                        handled = false;
                    }
                } catch (Exception ex) {
                    // The failure toast uses the intent URI when it was built, the display form
                    // for internal URIs, and the raw URI otherwise.
                    String failedUrl = null;
                    if (UriChecks.isInternal(uri)) {
                        failedUrl = UriChecks.formatForDisplay(UriChecks.toDisplayString(uri));
                        currentUrl = urlString;
                    } else if (intentUri != null) {
                        failedUrl = UriChecks.toDisplayString(intentUri);
                        currentUrl = intentUri.toString();
                    } else {
                        failedUrl = UriChecks.toDisplayString(uri);
                        currentUrl = urlString;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, failedUrl), Toast.LENGTH_SHORT).show();
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                handled = true;
                boolean invalidUrl = false;
                Uri invalidUri = Uri.parse(currentUrl);
                if (invalidUri != null) {
                    String invalidScheme = invalidUri.getScheme();
                    // If the previous URL had one of these schemes it is routed through handleUrl
                    // again, e.g. a prior "tel:" link reopens the dialer; otherwise it is reloaded
                    // into the view.
                    invalidUrl = "andromo".equals(invalidScheme) || "tel".equals(invalidScheme) || "mailto".equals(invalidScheme) || "geo".equals(invalidScheme) || "market".equals(invalidScheme) || "vnd.youtube".equals(invalidScheme);
                }
                if (invalidUrl) {
                    handleUrl(view, invalidUri);
                } else {
                    view.loadUrl(currentUrl);
                }
            } else {
                // Plain URLs are only recorded and left for the WebView to load.
                currentUrl = urlString;
            }

            return handled;
        }

        /**
         * currentUrl is updated before the attempt, so it reflects the URL even when no activity
         * can handle it; a message of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int message) {
            boolean handled;
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                handled = true;
            } catch (Exception ex) {
                handled = false;
                if (message != 0) { Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show(); }
            }
            return handled;
        }
        
        @SuppressWarnings("deprecation")
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }
        
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) { return super.shouldInterceptRequest(view, url); }
        
        @Override
        public final void onLoadResource(WebView view, String urlString) { }
        
        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and the spinner, then flushes cookies through the sync
            // manager created in onCreate.
            pageLoading = false;
            if (refreshItem != null) { android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null); }
            CookieSyncManager.getInstance().sync();
        }
        
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Website434426_activity_title);

        // The sync manager is created before any of the getInstance calls in onPageFinished,
        // onResume and onPause.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) { webView.getSettings().setGeolocationEnabled(true); }
        webView.setWebViewClient(new UrlHandlingClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies are set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { webView.getSettings().setPluginState(WebSettings.PluginState.ON); }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to an activity that can view its URL and MIME type; when none
        // exists the URL is opened through IntentLauncher instead.
        webView.setDownloadListener(new DownloadListener() { public void onDownloadStart(String pURL, String pUserAgent, String pContentDisposition, String pMimetype, long pContentLength) { Intent intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType(Uri.parse(pURL), pMimetype); try { Website434426.this.startActivity(intent); } catch (ActivityNotFoundException e) { IntentLauncher.openUrl(webView.getContext(), pURL); } } });
        
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be absent, leaving pageName null; the check below guards against that.
            pageName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }
        
        if (pageName != null && !pageName.equals("") && isAssetPageUrl("file:///android_asset/Website434426" + pageName)) {
            String url = "file:///android_asset/Website434426" + pageName;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website434426_webview_content));
        }
        // An ad is requested into the content ad container after the page load has been started.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The page may already be loading when the menu is built, so the spinner is started here
        // too.
        if (pageLoading) { startRefreshAnimation(); }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back walks the WebView history first and only leaves the screen when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading triggers onPageStarted, which starts the spinner again.
                if (webView != null) { webView.reload(); }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused and cookie syncing stops while the activity is not in the
        // foreground; onResume undoes both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Code 1 is acted on only while a geolocation prompt is pending.
                if (locationCallback != null && locationOrigin != null) {
                    boolean granted = false;
                    // Permission counts as granted only when the results are non-empty and every
                    // entry is granted, so an empty array denies.
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    locationCallback.invoke(locationOrigin, granted, false);
                    // Clearing the pair lets a later result with code 1 fall through to the
                    // default handling.
                    locationCallback = null;
                    locationOrigin = null;
                    break;
                }
                // Without a pending geolocation request, fall through to the default handling.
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
        // Paired with restoreState in onCreate, used when no asset page was requested.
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
        // The layout must contain the webView1 and contentAdLayout views looked up in onCreate.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434426_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker with the "material"
        // key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One checker instance is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
}
