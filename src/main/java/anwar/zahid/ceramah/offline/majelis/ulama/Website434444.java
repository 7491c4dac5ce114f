/*
 * Shows a web page or a bundled asset page in a WebView inside a toolbar activity with a banner
 * ad, and sends some link taps to other apps. onCreate sets up the WebView, attaches ChromeClient,
 * WebClient and a download listener, then picks the start page from an intent extra, from saved
 * state or from a string resource. For each navigation, WebClient.handleUrl decides whether the
 * WebView loads it or an intent handles it, and keeps the last URL in lastUrl so that a later
 * about:blank load can be rerouted. ChromeClient grows the storage quota and links web geolocation
 * prompts to runtime permissions. It parks the callback in fields that onRequestPermissionsResult
 * answers and clears. Page start and finish callbacks set pageLoading and turn the refresh item's
 * spinner on and off.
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

/**
 * An activity that displays html content in a {@link WebView web view}.
 */
public class Website434444 extends AndromoActivity {
    /**
     * Fine and coarse location are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    WebView webView;
    MenuItem refreshItem;
    int pendingState = -1;
    private int unusedCode = -1;

    /**
     * Starts false, so handleUrl skips its external-link branch unless this is changed.
     */
    private boolean externalLinksEnabled = false;
    private boolean pageLoading = false;
    /**
     * Starts false, so onCreate leaves geolocation off in the WebView settings and ChromeClient
     * denies every geolocation prompt at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Set only while a permission request or rationale dialog is pending, so the answer can reach
     * the page that asked.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    /**
     * Calls a no-argument WebView method by name through reflection. Any lookup, access or
     * invocation failure is swallowed, so a method the platform lacks becomes a silent no-op.
     */
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(name).invoke(this.webView);
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }

    /**
     * Replaces the refresh item with a progress layout. Before the menu is created this does
     * nothing, and onCreateOptionsMenu catches up later using pageLoading.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434444_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource, not from code.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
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
        setToolbarTitle(R.string.Website434444_activity_title);
        // The cookie sync manager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own data directory, built from the package
        // name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later, mixed HTTP content on HTTPS pages is allowed in compatibility
            // mode, and third-party cookies are accepted for this WebView.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives pinch zoom, overview mode and wide viewport together. The on-screen
        // zoom buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            // Downloads are handed to any app that can view the URL with its MIME type. If none
            // exists, the URL goes to IntentLauncher.openUrl.
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website434444.this.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    IntentLauncher.openUrl(Website434444.this.webView.getContext(), url);
                }
            }
        });
        // An empty extra counts the same as a missing one. Only then does saved WebView history,
        // or else the default content string, decide the page.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Website434444_webview_content));
            }
        } else {
            String url = "file:///android_asset/Website434444" + navigationPage;
            this.webView.loadUrl(url);
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu existed, the spinner is started here.
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = true;
        // Back walks back through WebView history first and leaves the
        // activity only when there is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            eventConsumed = super.onKeyDown(keyCode, event);
        }
        return eventConsumed;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh reloads the current page. The spinner then shows again through
                // onPageStarted.
                if (this.webView != null) {
                    this.webView.reload();
                }
                break;
            default:
                eventConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return eventConsumed;
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing. onResume undoes both in the reverse order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // When no geolocation callback is pending, this case falls through to the superclass
            // handler.
            case 1:
                if (this.geolocationCallback != null && this.geolocationOrigin != null) {
                    boolean granted = false;
                    // Access is granted only if the results array is non-empty and every entry is
                    // granted. An empty array, as from a cancelled request, counts as denied.
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // The answer is not retained (last argument false), so the page is asked again
                    // next time. Clearing the fields lets a later prompt start fresh.
                    this.geolocationCallback.invoke(this.geolocationOrigin, granted, false);
                    this.geolocationCallback = null;
                    this.geolocationOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle, which onCreate restores when no navigation
        // page was passed.
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        /**
         * Each overflow doubles the estimate: an estimated 5 MB database gets a 10 MB quota.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            long newQuota = 2 * estimatedDatabaseSize;
            quotaUpdater.updateQuota(newQuota);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Website434444.this.geolocationEnabled) {
                // Both permissions must already be held before access is granted without asking
                // the user.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website434444.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Website434444.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are parked so that onRequestPermissionsResult or the
                    // dialog buttons can answer later.
                    Website434444.this.geolocationCallback = callback;
                    Website434444.this.geolocationOrigin = origin;
                    // When the system says a rationale should be shown, the user sees a yes/no
                    // dialog first. Yes requests the permissions, while No or cancel denies the
                    // page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website434444.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website434444.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String rationale = Website434444.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website434444.this, Website434444.locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Website434444.this.geolocationCallback.invoke(Website434444.this.geolocationOrigin, false, false);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Website434444.this.geolocationCallback.invoke(Website434444.this.geolocationOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website434444.this)
                                .setMessage(rationale)
                                .setPositiveButton(android.R.string.yes, clickListener)
                                .setNegativeButton(android.R.string.no, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Website434444.this, Website434444.locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation switched off, the page is always refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class WebClient extends WebViewClient {
        /**
         * The last URL handled or loaded. The about:blank branch of handleUrl uses it to decide
         * what to do.
         */
        String lastUrl = "";

        /**
         * Returns true when the navigation was dealt with here, so the WebView must not load it,
         * and false to let the WebView load it. The branches are tried in order: app links, then
         * tel, mailto, geo, market and vnd.youtube intents, then external links when enabled, and
         * last the about:blank rerouting.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean handled = true;

            String scheme = uri.getScheme();
            // The previous value is captured before any branch overwrites lastUrl, because the
            // about:blank branch needs it.
            String oldLastUrl = this.lastUrl;

            String newLastUrl = uri.toString();
            String intentUriString = null;

            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Website434444.this, uri)) {
                    Toast.makeText(Website434444.this.getApplicationContext(), Website434444.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // App links are always consumed, whether the launch worked or a failure toast was
                // shown.
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                launchIntent("android.intent.action.DIAL", IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
            } else if (Website434444.this.externalLinksEnabled) {
                Uri intentUri = null;
                try {
                    // When external links are on, non-internal URIs open in another app and are
                    // consumed, while internal ones load in the WebView.
                    if (!UriChecks.isInternal(uri)) {
                        intentUri = IntentUriBuilder.build(uri);
                        intentUriString = intentUri.toString();
                        try {
                            IntentLauncher.openUrl(view.getContext(), intentUriString);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(Website434444.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = intentUriString;
                    } else {
                        handled = false;
                        this.lastUrl = newLastUrl;
                    }
                } catch (Exception e) {
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(Website434444.this.getApplicationContext(), Website434444.this.getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = newLastUrl;
                    } else if (intentUri != null) {
                        Toast.makeText(Website434444.this.getApplicationContext(), Website434444.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = intentUriString;
                    } else {
                        Toast.makeText(Website434444.this.getApplicationContext(), Website434444.this.getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = newLastUrl;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(newLastUrl)) {
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(newLastUrl)) {
                Uri lastUri = Uri.parse(oldLastUrl);
                boolean lastUriIsSpecial = false;
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    if ("andromo".equals(lastUriScheme)
                            || "tel".equals(lastUriScheme)
                            || "mailto".equals(lastUriScheme)
                            || "geo".equals(lastUriScheme)
                            || "market".equals(lastUriScheme)
                            || "vnd.youtube".equals(lastUriScheme)) {
                        lastUriIsSpecial = true;
                    }
                }
                if (lastUriIsSpecial) {
                    handleUrl(view, lastUri);
                } else {
                    // we retain the oldValue for this.lastUrl
                    view.loadUrl(oldLastUrl);
                }
            } else {
                // Any other URL is loaded by the WebView and becomes the new lastUrl.
                handled = false;
                this.lastUrl = newLastUrl;
            }
            return handled;
        }

        /**
         * lastUrl is recorded before the launch, so it is updated even if the launch fails. The
         * result is true only when the activity started. An errorMessageResId of 0 suppresses the
         * failure toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageResId) {
            boolean result = false;
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Website434444.this.startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(Website434444.this.getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag and removes the spinner, then flushes cookies to storage so they
         * outlive the process.
         */
        public final void onPageFinished(WebView view, String url) {
            Website434444.this.pageLoading = false;
            if (Website434444.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Website434444.this.refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * onCreateOptionsMenu reads this flag if the menu is built while the page is still
         * loading.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Website434444.this.pageLoading = true;
            Website434444.this.startRefreshAnimation();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean eventConsumed = false;
            // A null or empty URL is consumed without loading, and that value is stored in
            // lastUrl.
            if (url == null || url.equals("")) {
                eventConsumed = true;
                this.lastUrl = url;
            } else {
                Uri intentUri = Uri.parse(url);
                eventConsumed = handleUrl(view, intentUri);
            }
            return eventConsumed;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }
}
