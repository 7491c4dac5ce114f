/*
 * Shows a bundled HTML archive in a WebView, with a toolbar, a refresh menu item and a bottom
 * banner ad. onCreate configures the WebView and installs two clients: ChromeClient grows database
 * quota and answers geolocation prompts, and AppWebViewClient decides which URLs open in other
 * apps and which load in place. The start page comes from a navigation-page extra, then saved
 * state, then a string resource. The loading flag and refreshItem are shared by page callbacks and
 * menu creation, so the progress spinner is right in either order. A deferred geolocation answer
 * waits in pendingGeoCallback and pendingGeoOrigin until the dialog or onRequestPermissionsResult
 * resolves it.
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

public class Html66281 extends AndromoActivity {

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTitleForAnalytics() { return getString(R.string.Html66281_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

    /**
     * Answers WebView requests for more storage and for location access, putting off the location
     * answer while runtime permission is requested.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice WebView's estimated database size, e.g. a 5 MB estimate
            // gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        /**
         * Each branch answers the callback either now or later, from the dialog, its cancel
         * listener or onRequestPermissionsResult. The third argument false means WebView does not
         * remember the decision and will prompt again.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to allow the origin at
                // once.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html66281.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html66281.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Kept in fields because the answer arrives in a later callback; a second
                    // prompt before then overwrites this pair.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When no rationale is wanted for either permission, the request goes straight
                    // out; request code 1 is the one onRequestPermissionsResult matches.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html66281.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html66281.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html66281.this, LOCATION_PERMISSIONS, 1);
                    } else {
                        // Otherwise an explanation comes first: Yes sends the permission request,
                        // while No or cancelling the dialog denies the origin.
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html66281.this, LOCATION_PERMISSIONS, 1);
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
                        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html66281.this);
                        dialog.setMessage(message)
                                .setPositiveButton(android.R.string.yes, dialogListener)
                                .setNegativeButton(android.R.string.no, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                // geolocationEnabled starts false, and in that state every origin is denied.
                callback.invoke(origin, false, false);
            }
        }

        private ChromeClient() {
        }

    }

    /**
     * onRequestPermissionsResult allows the origin only if every entry in this request is granted.
     */
    private static String LOCATION_PERMISSIONS[] = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Routes each navigation to another app or back to the WebView, and drives the loading flag
     * and the refresh spinner.
     */
    private final class AppWebViewClient extends WebViewClient {

        /**
         * Last URL this client routed or tried to launch; about:blank replays it.
         */
        String lastUrl = "";

        /**
         * Returns true when the app has taken the URL, so WebView must not load it, and false to
         * let WebView load it. Tests run in order: app links, the native schemes, external-link
         * mode, the asset webkit URL, about:blank, and last any other URL.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean handled = true;
            final String scheme = uri.getScheme();
            String strUri = uri.toString();

            // App links go through IntentLauncher. A failed launch shows a toast, and lastUrl is
            // still recorded.
            if (UriChecks.isAppLink(uri)) {
                if (IntentLauncher.launch(Html66281.this, uri) == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with the number instead of loading in the page.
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
                Uri extUri = null;
                String extUrl = null;
                try {
                    if (UriChecks.isInternal(uri)) {
                        lastUrl = strUri;
                        handled = false;
                    } else {
                        // extUri is set before the launch, so the catch below can tell whether the
                        // failure came before or after building it.
                        extUri = IntentUriBuilder.build(uri);
                        extUrl = extUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), extUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = extUrl;
                    }
                } catch (Exception e) {
                    lastUrl = strUri;
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (extUri != null) {
                        lastUrl = extUrl;
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(extUri)), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(strUri)) {
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(strUri)) {
                // Re-handle the previous URL if it used one of the app-handled schemes
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    boolean wasNativeScheme = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme);
                    if (wasNativeScheme) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Any other URL loads in the WebView and becomes lastUrl.
                lastUrl = strUri;
                handled = false;
            }
            return handled;
        }

        /**
         * Newer WebView versions call this overload and pass the request's URL through the same
         * routing.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * The string overload blocks a null or empty URL (returns true) and stores it as lastUrl
         * without routing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = true;
            if (url == null || url.equals("")) {
                lastUrl = url;
            } else {
                Uri uri = Uri.parse(url);
                handled = handleUrl(view, uri);
            }
            return handled;
        }

        /**
         * lastUrl is set before the attempt, so an about:blank replay works even when the launch
         * fails. Returns whether startActivity succeeded; errMsgId 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errMsgId) {
            boolean handled = false;

            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                handled = true;
            } catch (Exception e) {
                if (errMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errMsgId, Toast.LENGTH_SHORT).show();
                }
            }
            return handled;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears loading and removes the spinner, then flushes cookies through the
            // CookieSyncManager created in onCreate.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Setting loading lets a menu created after this point still show the spinner.
            loading = true;
            startRefreshing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    // Calls a no-argument WebView method by name through reflection
    private void invokeWebViewMethod(String name) {
        // A null webView is a no-op. getMethod finds only public methods, and a missing method or
        // failed call is ignored.
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (java.lang.reflect.InvocationTargetException e) {
            }
        }
    }

    int unusedIndex = -1;
    /**
     * Set in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * depend on onCreate having run.
     */
    WebView webView;
    private int pendingIndex = -1;
    private boolean externalLinks = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Null until the options menu is created, which is why startRefreshing and onPageFinished
     * check it.
     */
    MenuItem refreshItem;

    /**
     * Set together when a geolocation answer is deferred and cleared together after the permission
     * result.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html66281_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(Html66281.this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        // The WebView's geolocation setting is turned on only when the flag is true; ChromeClient
        // checks the same flag.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path sits in the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // On Lollipop and later, mixed content uses compatibility mode and this WebView accepts
        // third-party cookies.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are enabled on API levels above 7.
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled is true, so pinch zoom, overview mode and wide viewport are on, while the
        // on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type. If none
        // exists, the bare URL goes to IntentLauncher.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String startPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            startPage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }
        // A start-page extra takes priority over saved state, and the content string resource is
        // used only when neither is present.
        if (startPage != null && !startPage.equals("")) {
            String nuri = "file:///android_asset/Html66281" + startPage;
            webView.loadUrl(nuri);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html66281_webview_content));
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.BOTTOM_BANNER);
    }

    /**
     * Swaps the refresh item's view for a progress layout; onPageFinished puts it back by setting
     * the action view to null.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * The menu can be built after a page has started loading, so the loading flag restores the
     * spinner here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back first steps through WebView history, and the activity handles it only when there is
        // none.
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
                if (webView != null) {
                    // A reload triggers onPageStarted, which shows the spinner again.
                    webView.reload();
                }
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
        // The WebView is paused and resumed by name through reflection, and cookie syncing stops
        // while the activity is paused and restarts on resume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores WebView history in the bundle; onCreate restores it only when no start-page extra
        // is given.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the location request. The origin is allowed only when results are
            // non-empty and every one is granted, so an empty result counts as denied. With no
            // pending callback, this case falls through to the default and passes the result to
            // super.
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted = false;
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // The fields are cleared after answering so a later result cannot answer the
                    // same prompt twice.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
