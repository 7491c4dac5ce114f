/*
 * Hosts one WebView that shows either a page named by an intent extra under the app's assets, a
 * state saved earlier, or a home URL taken from a string resource. A WebViewClient subclass
 * decides for each navigation whether the WebView loads the link itself or whether an outside app
 * gets it through an intent. A WebChromeClient subclass answers storage quota requests and
 * location prompts; it shares the pending callback and origin fields with
 * onRequestPermissionsResult, which finishes any prompt that had to ask the user. Page start and
 * finish events switch the refresh menu item between a progress view and its icon, and the
 * lifecycle methods pause, resume and save the WebView along with cookie syncing.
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
import android.support.v7.app.AlertDialog;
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

public class Website434445 extends AndromoActivity {

    /**
     * Receives browser-side events from the WebView; onCreate attaches it before setting the
     * WebView client.
     */
    private final class WebChromeEventClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String name,
                                                  long databaseQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the size the page estimates it needs, so a database estimated at 5 MB
            // gets a 10 MB quota, whatever quota was in place before.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // The last argument of each invoke is false, so the WebView does not keep the answer
            // and the origin will be asked about again next time.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website434445.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website434445.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The answer can arrive later, from the dialog or from
                    // onRequestPermissionsResult, so the callback and origin are kept in fields;
                    // only one prompt is held at a time, and a newer prompt replaces an older one
                    // that has not been answered.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system says a reason should be shown for either permission, a yes/no
                    // dialog comes first; yes requests both permissions, while no or cancelling
                    // the dialog denies the origin straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website434445.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website434445.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the case handled in
                                        // onRequestPermissionsResult, or the stored callback is
                                        // never answered.
                                        ActivityCompat.requestPermissions(Website434445.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        new AlertDialog.Builder(Website434445.this).setMessage(msg).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website434445.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Routes every navigation through handleUrl and keeps the refresh spinner in step with page
     * loading.
     */
    private final class WebNavigationClient extends WebViewClient {
        /**
         * The last URL that was routed, which the about:blank branch in handleUrl uses to retry
         * that navigation.
         */
        String lastUrl = "";

        /**
         * Returns true when the WebView must not load the URI itself, because it was passed to
         * another app or already dealt with here, and false when the WebView should load it.
         * Branches are tried in order, so a tel link is dialed even when openExternally is set.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            boolean shouldIgnore = true;
            String url = null;
            String typedUrl = uri.toString();

            String scheme = uri.getScheme();
            // App links go to IntentLauncher; if it reports failure a toast names the URI, and the
            // result stays true either way.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Website434445.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // For tel, mailto, geo, market and vnd.youtube the result stays true whether or
                // not launchIntent found an app, so the WebView never tries to load these schemes.
                launchIntent(Intent.ACTION_DIAL,
                        IntentUriBuilder.build(uri,
                                IntentUriBuilder.DEFAULT_FLAGS | 0x38),
                        R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri,
                                IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
                        R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri,
                                IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20),
                        R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri,
                                IntentUriBuilder.MARKET_FLAGS | 0x38),
                        R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentUriBuilder.build(uri),
                        R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                Uri externalUri = null;
                try {
                    if (!UriChecks.isInternal(uri)) {
                        externalUri = IntentUriBuilder.build(uri);
                        url = externalUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), url);
                        } catch (ActivityNotFoundException ignored) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = url;
                    } else {
                        lastUrl = typedUrl;
                        shouldIgnore = false;
                    }
                } catch (Exception ignored) {
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = typedUrl;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriChecks.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = typedUrl;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(typedUrl)) {
                shouldIgnore = false;
            } else if ("about:blank".equalsIgnoreCase(typedUrl)) {
                Uri recoverUrl = Uri.parse(lastUrl);
                boolean shouldRecover = false;
                if (recoverUrl != null) {
                    String recoverScheme = recoverUrl.getScheme();
                    shouldRecover = "andromo".equals(recoverScheme) || "tel".equals(recoverScheme) || "mailto".equals(recoverScheme) || "geo".equals(recoverScheme) || "market".equals(recoverScheme) || "vnd.youtube".equals(recoverScheme);
                }
                if (shouldRecover) {
                    handleUrl(view, recoverUrl);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Every other URI loads in the WebView and becomes the URL to recover to.
                shouldIgnore = false;
                lastUrl = typedUrl;
            }

            return shouldIgnore;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Clears the loading flag, puts the refresh icon back and syncs cookies so they are
            // kept for the page just loaded.
            isPageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bmp) {

            // The flag lets onCreateOptionsMenu start the spinner if the menu is built after
            // loading has already begun.
            isPageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {

            // Used on API 24 and later; older versions call the String overload below, and both
            // end in handleUrl.
            return handleUrl(view, req.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            boolean shouldIgnore = true;

            // A null or empty URL is only recorded, and true keeps the WebView from loading it.
            if (url == null || url.equals("")) {
                lastUrl = url;
            } else {
                Uri uri = Uri.parse(url);
                shouldIgnore = handleUrl(view, uri);
            }

            return shouldIgnore;
        }

        /**
         * Records the URI as lastUrl before starting the activity, so about:blank recovery can
         * retry it. Returns true only when startActivity succeeded; on any exception it shows the
         * given message unless the message id is 0.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {

            boolean shouldIgnore = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                shouldIgnore = true;
            } catch (Exception ignored) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return shouldIgnore;
        }

    }

    /**
     * Both permissions are requested together, and onRequestPermissionsResult allows the origin
     * only when every one comes back granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    MenuItem refreshItem;
    int pageCounter = -1;
    private int lastPageIndex = -1;
    private boolean openExternally = false;
    WebView webView;
    private boolean isPageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomControlsEnabled = true;

    /**
     * Set by the chrome client while a location prompt waits for the user and cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Invokes a no-argument WebView method by name; failures are ignored
    private void invokeWebViewMethod(String methodName) {

        if (webView != null) {
            try {
                // getMethod with no parameter types finds only a public method that takes no
                // arguments.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh item's icon for the progress layout; before the options menu exists
     * refreshItem is null and nothing happens.
     */
    protected final void startRefreshAnimation() {

        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Website434445_activity_title);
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
        // Passes "material" as the second argument to the shared ParentChecker.
        return navigationHelper.isReachable(this, "material");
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

        // The title comes from the same string resource that getActivityTitleForAnalytics reports.
        setToolbarTitle(R.string.Website434445_activity_title);

        // Set up cookie manager for web view
        CookieSyncManager.createInstance(this);

        // Setup web view to handle navigation events
        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client is attached before geolocation is switched on, so location prompts
        // reach onGeolocationPermissionsShowPrompt.
        webView.setWebChromeClient(new WebChromeEventClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebNavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so for a package "a.b" the path is
        // "/data/data/a.b/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and later, mixed content is loaded in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives all zoom settings; the on-screen zoom buttons stay hidden while pinch
        // zoom follows the flag.
        webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomControlsEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

        // A download is first offered to any app that can view its URL and MIME type; if none
        // exists, the URL is handed to IntentLauncher.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Determine start page
        String startPage = "";
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The extra is read only when the activity has an intent; a missing extra gives null,
            // which the check below treats like an empty one.
            startPage = startIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }

        // If nav page extra is present then load that
        if (startPage != null && !startPage.equals("")) {
            String startUrl = "file:///android_asset/Website434445" + startPage;
            webView.loadUrl(startUrl);
        } else {
            // Check for saved webView state
            if (savedInstanceState != null) {
                // Saved state is used only when no page extra was given, so an explicit page
                // always wins over the restored history.
                webView.restoreState(savedInstanceState);
            } else {
                // Set web view to initial page.
                String homeUrl = getString(R.string.Website434445_webview_content);
                webView.loadUrl(homeUrl);
            }
        }

        // Request ad into the content ad layout
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so page events and startRefreshAnimation can change this item later.
        refreshItem = menu.findItem(R.id.refresh);

        if (isPageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    // Override KeyDown event for Website to navigate backwards, rather
    // than exiting the activity.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While the WebView has history, the back key steps back a page; only when there is none
        // does the activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean shouldIgnore;

        switch (item.getItemId()) {
            // Reloads the current page; the spinner comes from onPageStarted, not from here.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                shouldIgnore = true;
                break;

            default:
                shouldIgnore = super.onOptionsItemSelected(item);
                break;
        }

        return shouldIgnore;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The WebView's onPause is called by name through reflection, after which cookie syncing
        // stops until onResume starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // Allowed needs at least one result and all of them granted: an empty array,
                    // as when the request is interrupted, denies, and so does [GRANTED, DENIED].
                    boolean allowed = (grantResults.length > 0);
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            allowed = false;
                            break;
                        }
                    }
                    // The pending fields are cleared after answering, so a later result with
                    // nothing pending does not call the old callback again.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            }
            // Case 1 reaches its break only while a prompt is pending; otherwise control falls
            // through to here and the superclass handles the result.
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
        // The WebView's history goes into the same bundle that onCreate later restores when no
        // page extra is given.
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

        // This layout must contain the views webView1 and contentAdLayout, which onCreate looks up
        // by id.
        setContentView(R.layout.webview_main);
    }

}
