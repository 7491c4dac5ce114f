/*
 * Shows one web page in a WebView inside a toolbar activity, with JavaScript, DOM storage, zoom,
 * cookies and an ad below the content. onCreate sets up the WebView and picks what to load: an
 * asset page named by an intent extra, the saved WebView state, or a URL from a string resource.
 * PageViewClient sends every navigation through handleUrl, which hands special schemes and app
 * links to other apps, and flips the shared loading flag that drives the refresh spinner on
 * refreshItem. ChromeClient answers geolocation prompts, parking the callback and origin in fields
 * until onRequestPermissionsResult or the rationale dialog settles them. The pause and resume
 * hooks pause and resume the WebView and cookie syncing.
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
import android.support.annotation.NonNull;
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

public class Website434420 extends AndromoActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Fine and coarse location are requested together, and the result counts as granted only if
     * every entry comes back granted.
     */
    private static String locationPermissions[] = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so all instances share it; only isParentReachable uses it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int spareIndex = -1;
    private int pendingIndex = -1;
    /**
     * While false, handleUrl skips the internal/external split, so ordinary web links reach its
     * last branch and load inside the WebView.
     */
    private boolean externalLinksEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Read in onCreate and in the geolocation prompt; while false, every page request for location
     * is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * The callback and origin are held together between a geolocation prompt and the permission
     * outcome; the result handler acts only when both are non-null.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing method or a failed call is ignored, and nothing happens while webView is null.
     */
    private void callWebViewMethod(@NonNull String methodName) {
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // No such method. Ignore.
            } catch (IllegalAccessException e) {
                // Ignore.
            } catch (InvocationTargetException e) {
                // Ignore.
            }
        }
    }

    /**
     * Swaps the refresh item's view for the progress layout; onPageFinished undoes it by setting a
     * null action view. Before the menu exists refreshItem is null, so the call does nothing and
     * onCreateOptionsMenu catches up through loading.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434420_activity_title);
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
        // Reachability of the parent screen is delegated to the shared checker with the key
        // "material".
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Website434420_activity_title);

        // The sync manager has to exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any URL is loaded, so the first page's navigations and
        // prompts already go through them.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());

        // Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // HTML5 API flags
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own data folder, built from the package name.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content compatibility and third-party cookies exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives the five zoom and viewport settings together; the on-screen zoom
        // buttons stay hidden while pinch zoom still works.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads leave the WebView: a view intent with the URL and MIME type is tried first,
        // and if no activity takes it the URL is passed to IntentLauncher.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website434420.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(Website434420.this.webView.getContext(), url);
                }
            }
        });

        // A null intent yields "", while an intent without the extra yields null; the next check
        // treats both as no page chosen.
        final String navigationPage = getIntent() != null ? getIntent().getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE") : "";
        if (navigationPage == null || navigationPage.equals("")) {
            // With no page chosen, a recreated activity restores the WebView's saved history; a
            // fresh start loads the default URL from resources.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website434420_webview_content));
            }
        } else {
            final String url = "file:///android_asset/" + "Website434420" + navigationPage;
            webView.loadUrl(url);
        }

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // The content ad is placed in the layout's ad container, separate from the WebView.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can start and stop the spinner on this item later.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back first walks the WebView's history; only when there is none does the activity handle
        // the key.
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
        boolean result;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The refresh item is reported as handled even when there is no WebView to reload.
                if (webView != null) {
                    webView.reload();
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused through reflection, then cookie syncing stops; onResume does the
        // reverse in the same order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_FINE_LOCATION:
                // Only a prompt still waiting is settled here; otherwise control falls through to
                // super. Empty results give false, and one denied entry also gives false:
                // [GRANTED, DENIED] ends with callbackValue false.
                if (pendingLocationCallback != null && pendingLocationOrigin != null) {
                    boolean callbackValue = false;
                    if (grantResults.length > 0) {
                        callbackValue = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                callbackValue = false;
                                break;
                            }
                        }
                    }

                    // The last argument false asks the WebView not to remember the decision, so
                    // the next prompt comes back here.
                    pendingLocationCallback.invoke(pendingLocationOrigin, callbackValue, false);
                    // Clearing both fields means a later result with this code, with nothing
                    // pending, goes on to super.
                    pendingLocationCallback = null;
                    pendingLocationOrigin = null;
                    break;
                } // else fall-through to default

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        // WebView history is saved into the same bundle that onCreate passes to restoreState.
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
     * Handles storage quota and geolocation requests coming from page scripts.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                  long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate: an estimated 5 MB becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Location is granted at once only when both fine and coarse permissions are already
            // held; otherwise the request is parked and the user is asked.
            if (geolocationEnabled) {
                // Check if we have location permission
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website434420.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (android.support.v4.content.ContextCompat.checkSelfPermission(Website434420.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, because the dialog listeners and
                    // onRequestPermissionsResult read these fields rather than the locals.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // A rationale dialog comes first when the system says either permission needs
                    // an explanation; otherwise permissions are requested directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website434420.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website434420.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Yes starts the same permission request as the direct path,
                                    // and No denies the page right away.
                                    case DialogInterface.BUTTON_POSITIVE: //ok
                                        ActivityCompat.requestPermissions(Website434420.this, locationPermissions, REQUEST_ACCESS_FINE_LOCATION);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE: //cancel
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;

                                    // No neutral button is set on the builder, so this case and
                                    // the default do nothing.
                                    case DialogInterface.BUTTON_NEUTRAL: //dismiss
                                    default:
                                        // Nothing.
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside tap denies the page, like
                        // No.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website434420.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.yes, listener)
                                .setNegativeButton(android.R.string.no, listener)
                                .setOnCancelListener(cancelListener);

                        builder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website434420.this, locationPermissions, REQUEST_ACCESS_FINE_LOCATION);
                    }
                }
            } else {
                // Geolocation is turned off, so the page is always refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it, and
     * tracks lastUrl and the loading state.
     */
    private final class PageViewClient extends WebViewClient {
        /**
         * Last URL routed by handleUrl or launchIntent; an about:blank navigation replays it.
         */
        String lastUrl = "";

        /**
         * Returns true when the URL is consumed here and false to let the WebView load it. Checks
         * run in order: app links, the tel, mailto, geo, market and vnd.youtube schemes, the
         * external-link split, the webkit asset page, about:blank, then everything else.
         */
        private boolean handleUrl(@NonNull WebView view, @NonNull Uri parsedUri) {
            boolean result; // True if the URL was handled here, false to let the WebView load it.
            String urlScheme = parsedUri.getScheme();
            final String urlString = parsedUri.toString();

            // App links are always consumed: launched outside when possible, with a toast when the
            // launch fails.
            if (UriChecks.isAppLink(parsedUri)) {
                // Try to open the link outside the WebView.
                if (!IntentLauncher.launch(Website434420.this, parsedUri)) {
                    Toast.makeText(Website434420.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = parsedUri.toString();
                result = true;
            } else if ("tel".equals(urlScheme)) {
                // A phone number was clicked. Launch the dialer to call.
                launchIntent(Intent.ACTION_DIAL, IntentUriBuilder.build(parsedUri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
                // The scheme branches call launchIntent, which shows its own toast on failure, and
                // they report the URL as handled whether or not the launch worked.
                result = true;
            } else if ("mailto".equals(urlScheme)) {
                // An e-mail link was clicked. Launch the e-mail client to send an e-mail.
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(parsedUri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
                result = true;
            } else if ("geo".equals(urlScheme)) {
                // A map location link was clicked. Launch the map app to handle.
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(parsedUri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
                result = true;
            } else if ("market".equals(urlScheme)) {
                // A Market link was clicked. Launch the market app to handle.
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(parsedUri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
                result = true;
            } else if ("vnd.youtube".equals(urlScheme)) {
                // A YouTube link was clicked.
                launchIntent(Intent.ACTION_VIEW, IntentUriBuilder.build(parsedUri), R.string.no_app_found_to_open_url);
                result = true;
            } else if (externalLinksEnabled) {
                Uri launchUri = null;
                try {
                    if (UriChecks.isInternal(parsedUri)) {
                        lastUrl = urlString;
                        result = false; // Let the WebView handle it.
                    } else {
                        // Launch an intent to try to deal with it.
                        launchUri = IntentUriBuilder.build(parsedUri);
                        lastUrl = launchUri.toString();

                        try {
                            IntentLauncher.openUrl(view.getContext(), lastUrl);
                        } catch (ActivityNotFoundException e) {
                            // There's no activity to handle this URL.
                            Toast.makeText(Website434420.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        result = true;
                    }
                } catch (Exception e) {
                    if (UriChecks.isInternal(parsedUri)) {
                        Toast.makeText(Website434420.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(parsedUri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                        result = true;
                    } else if (launchUri != null) {
                        Toast.makeText(Website434420.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = launchUri.toString();
                        result = true;
                    } else {
                        Toast.makeText(Website434420.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                        result = true;
                    }
                }

            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                result = false; // Let the WebView handle it.
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Check if the last URL is a custom one handled by us.
                final boolean customUrl;
                parsedUri = Uri.parse(lastUrl);
                if (parsedUri != null)
                    urlScheme = parsedUri.getScheme();
                if ("andromo".equals(urlScheme)
                        || "tel".equals(urlScheme)
                        || "mailto".equals(urlScheme)
                        || "geo".equals(urlScheme)
                        || "market".equals(urlScheme)
                        || "vnd.youtube".equals(urlScheme)) {
                    customUrl = true;
                } else {
                    customUrl = false;
                }

                if (customUrl) {
                    // It's a custom URL (handled by us).
                    // Handle it.
                    handleUrl(view, parsedUri);
                } else {
                    // It's a normal URL (not a custom one).
                    // Load the URL.
                    view.loadUrl(lastUrl);
                }
                result = true; // Don't let the WebView handle it.
            } else {
                // All other checks have failed, so let's allow the WebView to handle it.
                lastUrl = urlString;
                result = false; // Let the WebView handle it.
            }

            return result;
        }

        /**
         * lastUrl is set before the attempt, so it holds this URI even when the launch fails. Any
         * exception counts as failure, and the toast is skipped when errorResource is 0.
         */
        private boolean launchIntent(String action, @NonNull Uri uri, int errorResource) {
            boolean result;
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (errorResource != 0) {
                    Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                }
                result = false;
            }

            return result;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state, removes the spinner and flushes cookies to storage once a
            // page has finished.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading first so a menu created during the load also starts the spinner.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Simple pass-through
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 24 and later deliver the URL already parsed, so it goes straight to handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result; // True if the URL was handled here, false to let the WebView load it.

            // A null or empty URL is consumed as "same page" with no navigation, and lastUrl takes
            // that value.
            if (url == null || url.equals("")) {
                // Treat an empty URL as "same page" and do nothing.
                lastUrl = url;
                result = true;
            } else {
                result = handleUrl(view, Uri.parse(url));
            }

            return result;
        }

    }
}
