/*
 * Shows bundled HTML content in a WebView and sends links it should not load itself to other apps.
 * onCreate configures the WebView and picks the first page: an asset page named in the launching
 * intent, then saved history, then a default address from resources. WebNavigationClient routes
 * each navigation by scheme and keeps lastUrl so a later about:blank can be replayed, while
 * ChromeEventClient answers geolocation prompts through the runtime permission flow. The prompt's
 * callback and origin are parked in fields until onRequestPermissionsResult answers them. The
 * pageLoading flag, set by page callbacks, lets the options menu show the refresh spinner even
 * when the menu is built after a load has begun.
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
import java.lang.reflect.Method;

/**
 * Represents the webview projects
 *
 */
public class Html66289 extends AndromoActivity {

    /**
     * Request code that ties a permission result back to the pending geolocation prompt in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 1;

    /**
     * Both location permissions are requested together, and the prompt is allowed only if every
     * returned result is granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    WebView webView;
    MenuItem refreshMenuItem;

    int offset = -1;
    private int currIndex = -1;
    /**
     * When true, handleUrlLoading hands non-internal links to other apps instead of loading them
     * in the WebView.
     */
    private boolean openExternalLinks = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * load begun before the menu existed still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and the chrome client denies every
     * prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Together with geoOrigin, set only while a permission request or rationale dialog is
     * outstanding; cleared once onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;


    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing method or a
     * failing call is swallowed, and nothing happens before webView is assigned.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Swaps the refresh item's icon for the progress layout; onPageFinished sets the action view
     * back to null to restore the icon.
     */
    protected final void updateRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html66289_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
     * Handlers and Events Definitions
     */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html66289_activity_title);
        // The sync manager must exist before the getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeEventClient());
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebNavigationClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Path built from the package name, e.g. package "a.b" gives "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed content compatibility and third-party cookies are set only on API 21 and later.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works but the on-screen buttons stay hidden, and
        // overview mode with a wide viewport starts pages zoomed out to fit the screen width.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to another app via ACTION_VIEW with the server's MIME type; if no app takes
        // that type, the URL is opened generically instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException ex) {
                    IntentLauncher.openUrl(Html66289.this.webView.getContext(), url);
                }
            }
        });

        // Starts empty so a missing intent and a missing extra both fall through to the checks
        // below.
        String googleMapsRedirect = "";

        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            googleMapsRedirect = callingIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }

        if (googleMapsRedirect != null && !googleMapsRedirect.equals("")) {
            String pageAddress = "file:///android_asset/Html66289" + googleMapsRedirect;
            webView.loadUrl(pageAddress);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html66289_webview_content));
        }

        // Places a content ad in the layout's ad container.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can toggle the spinner on this item.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back walks the WebView history first and is consumed; only with no history does the key
        // reach the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Reports the item as handled even when there is no WebView to reload.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return  handled;
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Pauses the WebView and stops cookie syncing while hidden; onResume reverses both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION:
                // Answers only when a prompt is pending; otherwise the case falls through into
                // default and the result goes to the superclass.
                if (this.geoCallback != null && this.geoOrigin != null) {
                    boolean allowed = false;
                    // An empty results array counts as denial; e.g. [GRANTED, DENIED] stops at the
                    // second entry and gives false.
                    if (grantResults.length > 0) {
                        allowed = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                        }
                    }

                    // The last argument false means the WebView does not remember the decision;
                    // clearing the fields keeps a later result from answering an old prompt.
                    this.geoCallback.invoke(this.geoOrigin, allowed, false);
                    this.geoCallback = null;
                    this.geoOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores WebView history so onCreate can restore it when no page extra is given.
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
        setContentView(R.layout.webview_main);
   }

    private final class ChromeEventClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: deny when geolocation is off, ask for permission when either
            // location permission is missing, or allow at once when both are granted.
            if (geolocationEnabled == false) {
                // disallow
                callback.invoke(origin, false, false);
            } else if (!(android.support.v4.content.ContextCompat.checkSelfPermission(Html66289.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                       !(android.support.v4.content.ContextCompat.checkSelfPermission(Html66289.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // if location permission is required
                geoCallback = callback;
                // Parked so the dialog listeners or onRequestPermissionsResult can answer the
                // prompt later.
                geoOrigin = origin;

                // A rationale dialog comes first when the system says an explanation should be
                // shown for either permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html66289.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html66289.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener dialogAction = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Yes starts the system request; its answer arrives in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Html66289.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // No and cancel both deny without asking the system.
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelAction = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html66289.this);
                    builder.setMessage(message)
                           .setPositiveButton(android.R.string.yes, dialogAction)
                           .setNegativeButton(android.R.string.no, dialogAction)
                           .setOnCancelListener(cancelAction);

                    builder.create().show();
                } else {
                    // If permission has never been requested or denied by system, then
                    // request permission from user
                    ActivityCompat.requestPermissions(Html66289.this, locationPermissions, PERMISSION_REQUEST_LOCATION);
                }
            } else {
                // allow immediately
                callback.invoke(origin, true, false);
            }
        }
    }

    /**
     * Routes each navigation; lastUrl is shared by its methods so an about:blank load can be
     * replayed against the previous target.
     */
    private final class WebNavigationClient extends WebViewClient {

        String lastUrl = "";

        /**
         * Returns true when the WebView must not load the URL itself. Checks run in order: app
         * link, the five special schemes, external-link mode, then the default branch.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            boolean handled = true;
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are always launched outside and never loaded here; a toast reports a
            // launch that failed.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Html66289.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                handled = true;
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Each special scheme is rebuilt with its own flag set and started with its
                // action; handled stays true whether or not an app was found.
                launchIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
            } else if (openExternalLinks) {
                Uri intentUri = null;
                String intentUrl;
                try {
                    if (!UriChecks.isInternal(uri)) {
                        intentUri = IntentUriBuilder.build(uri);
                        intentUrl = intentUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), intentUrl);
                            handled = true;
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        // Records the rebuilt URL rather than the one the page asked for.
                        url = intentUrl;
                        lastUrl = url;
                    } else {
                        lastUrl = url;
                        handled = false;
                    }
                } catch (Exception ex) {
                    if (UriChecks.isInternal(uri)) {
                        lastUrl = url;
                        Toast.makeText( getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        url = intentUri.toString();
                        lastUrl = url;
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                    } else {
                        lastUrl = url;
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // This exact asset URL is always left for the WebView to load.
                if ("file:///android_asset/webkit/".equals(url)) {
                    handled = false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    uri = Uri.parse(lastUrl);
                    boolean launchAsIntent = false;
                    if (uri != null) {
                        scheme = uri.getScheme();
                        if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
                            || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)) {

                            launchAsIntent = true;
                        }
                    }

                    if (launchAsIntent) {
                        handleUrlLoading(view, uri);
                        handled = true;
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    // Ordinary links load in the WebView and become the new lastUrl.
                    lastUrl = url;
                    handled = false;
                }
            }

            return handled;
        }

        /**
         * Records the URI in lastUrl before trying, so an about:blank that follows can replay it;
         * returns whether an activity started, and shows the toast only for a non-zero message id.
         */
        private boolean launchIntent(String navigationAction, Uri uri, int errorMessage) {
            boolean handled = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(navigationAction, uri);
                startActivity(intent);
                handled = true;
            } catch (Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            return handled;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Removes the spinner view to bring back the refresh icon and flushes cookies to
            // storage.
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the spinner if the menu exists; otherwise onCreateOptionsMenu shows it using
            // pageLoading.
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Request-based overload; passes the request's URI to the same router as the string
         * overload.
         */
        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            // A null or empty URL is blocked and recorded as lastUrl; anything else is parsed and
            // routed.
            if (url != null && !url.equals("")) {
                handled = handleUrlLoading(view, Uri.parse(url));
            } else {
                lastUrl = url;

                // don't navigate to a blank page
                handled = true;
            }

            return handled;
        }
    }
}
