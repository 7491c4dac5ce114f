/*
 * Shows a web page in a WebView inside a toolbar activity, loading a bundled asset page named by
 * an intent extra, the saved WebView state or a URL held in a string resource. A chrome client
 * grows storage quotas and answers geolocation prompts, parking the WebView's callback in fields
 * until the runtime permission result for request code 1 reaches onRequestPermissionsResult. A
 * WebViewClient routes each navigation: fixed schemes and app links go to other apps through
 * intents, and other links stay in the WebView or go out depending on openExternalLinks. Page
 * start and finish toggle a progress view on the refresh menu item, and the lifecycle methods
 * pause and resume the WebView and cookie syncing and save its state.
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

public class Website434453 extends AndromoActivity
{
    /**
     * Both location permissions are requested together with request code 1; the result handler
     * treats the request as granted only if every returned entry is granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    WebView webView;
    int unusedCounter = -1;
    MenuItem refreshMenuItem;
    private int pendingRequestCode = -1;
    /**
     * While false, handleUrl skips the external-links branch, so ordinary web links reach the
     * final branch and load inside the WebView.
     */
    private boolean openExternalLinks = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built in the middle of a load shows the progress view at once.
     */
    private boolean pageLoading = false;
    /**
     * While false, geolocation is not enabled in the settings and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds five zoom and viewport settings in onCreate, so pinch zoom, overview mode and wide
     * viewport switch on or off together.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the pending geolocation callback and origin between the prompt and the permission
     * result; onRequestPermissionsResult nulls both after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing method or a failed call is swallowed, so the step becomes a no-op, and nothing
     * happens before the WebView exists.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh item for a progress layout; does nothing until the menu exists, which is
     * why onCreateOptionsMenu checks pageLoading again.
     */
    protected void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website434453_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Website434453_activity_title);

        // CookieSyncManager must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        // onKeyDown and onSaveInstanceState use webView without a null check, so this lookup must
        // find the view in the content layout.
        webView = (WebView)this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlOverrideClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept under this app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies use APIs from API level 21 on, so older
        // devices keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Built-in pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden
        // either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands each download to an app that can view the URL with its MIME type; if no activity
        // accepts that pair, falls back to opening the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });
        String nav = "";
        Intent intent = this.getIntent();
        // getStringExtra yields null when the extra is absent, which the null check below covers.
        if (intent != null) {
            nav = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }
        if (nav != null && !nav.equals("")) {
            String url = "file:///android_asset/Website434453" + nav;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(this.getString(R.string.Website434453_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy()  {
        super.onDestroy();
    }

    /**
     * The back key first walks the WebView history; only when there is no earlier page does it
     * fall through to the normal back handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reloading fires onPageStarted, which puts the progress view on the refresh item until the
     * page finishes.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause()  {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume reverses both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * For request code 1 with a pending prompt, answers the WebView: an empty result array, as
     * from an interrupted request, counts as denied, and for example [GRANTED, DENIED] gives
     * false. If no prompt is pending, the code falls through to the inherited handling.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (geoCallback != null && geoOrigin != null) {
                    boolean allPermissionsGranted = false;
                    if (grantResults.length > 0) {
                        allPermissionsGranted = true;
                        for (int i : grantResults) {
                            if (i != PackageManager.PERMISSION_GRANTED) {
                                allPermissionsGranted = false;
                                break;
                            }
                        }
                    }
                    // The last argument false tells the WebView not to keep the decision, so the
                    // next geolocation request on the page prompts again.
                    geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // No pending geolocation request: fall through to the default handling
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    protected void onResume()  {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle that onCreate hands to restoreState when no
        // navigation extra is present.
        webView.saveState(outState);
    }

    protected void onStart()  {
        super.onStart();
    }

    protected void onStop()  {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Chrome client that enlarges web database quotas and turns WebView geolocation prompts into
     * Android runtime permission requests.
     */
    private final class PermissionChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size; for example an estimate of 5 MB sets a quota of 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website434453.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website434453.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website434453.this, "android.permission.ACCESS_FINE_LOCATION") ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website434453.this, "android.permission.ACCESS_COARSE_LOCATION"))
                    {
                        // Yes starts the permission request, whose result arrives in
                        // onRequestPermissionsResult; No and cancelling the dialog deny the origin
                        // straight away.
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int clicked) {
                                switch (clicked) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website434453.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        String msg = getString(R.string.location_permission_request);

                        new android.support.v7.app.AlertDialog.Builder(Website434453.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.yes, onClickListener)
                                .setNegativeButton(android.R.string.no, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Website434453.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * lastUrl records the most recently handled URL so that an about:blank navigation can replay
     * it.
     */
    private final class UrlOverrideClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Used from API level 24 on; the string variant below serves older devices and swallows
         * null or empty URLs by returning true.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;

            if (url != null && !url.equals("")) {
                result = handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                result = true;
            }

            return result;
        }

        /**
         * Returns true when the navigation has been handled here and the WebView must not load it,
         * false to let the WebView load it. The branch order matters: app links first, then the
         * fixed schemes, then the external-links branch, which when enabled catches every
         * remaining URL, including about:blank.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean result = true;
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Website434453.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

            } else if ("tel".equals(scheme)) {
                // Each fixed scheme is rebuilt by IntentUriBuilder with its own flag set and
                // handed to launchIntent, which shows the given message when no app can take it.
                Uri telUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38);
                launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);

            } else if ("mailto".equals(scheme)) {
                Uri emailUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
                launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);

            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);

            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);

            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentUriBuilder.build(uri);
                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);

            } else if (openExternalLinks) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    if (!UriChecks.isInternal(uri)) {
                        intentUri = IntentUriBuilder.build(uri);
                        intentUrl = intentUri.toString();

                        try {
                            IntentLauncher.openUrl(view.getContext(), intentUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = intentUrl;
                    } else {
                        lastUrl = uriString;
                        result = false;
                    }
                } catch (Exception e) {
                    if (UriChecks.isInternal(uri)) {
                        String filteredUri = UriChecks.formatForDisplay(UriChecks.toDisplayString(uri));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, filteredUri), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                }

            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                result = false;

            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    if ("andromo".equals(lastUriScheme) ||
                            "tel".equals(lastUriScheme) ||
                            "mailto".equals(lastUriScheme) ||
                            "geo".equals(lastUriScheme) ||
                            "market".equals(lastUriScheme) ||
                            "vnd.youtube".equals(lastUriScheme))
                    {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Every other URL is recorded and loaded by the WebView.
                lastUrl = uri.toString();
                result = false;
            }

            return result;
        }

        /**
         * Records the URI before trying, so lastUrl changes even when no app accepts it; any
         * exception shows the message unless its id is 0, and callers here ignore the returned
         * flag.
         */
        private boolean launchIntent(String action, Uri uri, int errMsgStringId) {
            boolean result = false;
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (errMsgStringId != 0) {
                    Toast.makeText(getApplicationContext(), errMsgStringId, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, removes the progress view and flushes cookies to storage
            // once the page is done.
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading before the menu may exist, so a menu created later still shows
            // progress.
            pageLoading = true;
            startRefreshing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            return response;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }
}
