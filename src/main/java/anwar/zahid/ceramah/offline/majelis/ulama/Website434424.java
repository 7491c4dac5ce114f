/*
 * Shows one web screen in a WebView, loading a bundled asset page named in the launching intent, a
 * restored session, or a configured start page, in that order of preference. onCreate sets up
 * JavaScript, storage, zoom and cookie settings, then installs two inner clients: WebUrlClient
 * decides for each navigation whether the WebView loads the URL or another app handles it, and
 * ChromeEventClient answers storage quota and geolocation prompts. Page start and finish flip the
 * shared loading flag, which drives the refresh spinner on the menu item whether the menu is built
 * before or during a load. A geolocation prompt that needs runtime permission parks its callback
 * and origin in fields until onRequestPermissionsResult answers and clears them.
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

public class Website434424 extends AndromoActivity {

    /**
     * Set once in onCreate from the layout; the two clients, the lifecycle hooks, the Back key
     * handler and the menu handlers all act on this same instance.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so startRefreshAnimation and onPageFinished check
     * it; a page can start loading before the menu exists.
     */
    MenuItem refreshItem;


    int selectedIndex = -1;
    private int lastIndex = -1;
    /**
     * When true, handleUrl hands ordinary links to outside apps instead of loading them here; no
     * code in this class sets it to true, so ordinary links load inside the WebView.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to put the
     * spinner back when the menu is built in the middle of a load.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeEventClient; while false, every page request for location is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all five zoom and viewport settings in onCreate, so pinch zoom, overview
     * mode and wide viewport are switched together.
     */
    private boolean zoomEnabled = true;

    // Methods: WebViews

    private void invokeWebViewMethod(String name){
        // Call a no-argument WebView method by name if it exists; failures are ignored.
        if (webView != null) {
            // getMethod only finds public methods, inherited ones included; when any of the three
            // exceptions below is thrown the WebView is simply left as it was.
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore it if it is missing
            } catch (IllegalAccessException e) {
                // ignore it if it cannot be accessed
            } catch (InvocationTargetException e) {
                // ignore it if there is a problem calling it
            }
        }
    }

    private static boolean isInAssetFolder(String url) {
        // The decoded path must not step out of the page's asset folder.
        String path = Uri.parse(url).getPath();
        // Uri.getPath returns null for opaque URIs such as "mailto:x", and those are treated as
        // outside the folder.
        if (path == null) {
            return false;
        }
        // Splits on forward or back slashes and rejects any ".." segment. Example:
        // "/sub/page.html" gives "", "sub", "page.html" and passes, while "/sub/../../x" contains
        // ".." and is rejected.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing; onResume undoes both.
        // Both rely on CookieSyncManager.createInstance having run in onCreate.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume(){
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * A geolocation prompt waiting on the permission dialog; set by ChromeEventClient and invoked
     * then cleared in onRequestPermissionsResult, or invoked by the rationale dialog when the user
     * declines.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Methods: Activity

    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434424_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Website434424_activity_title);


        // Must run before any CookieSyncManager.getInstance call in onResume, onPause or
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);


        // The chrome client is installed in every case; the WebView geolocation setting is only
        // turned on when geolocationEnabled is true.
        webView.setWebChromeClient(new ChromeEventClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebUrlClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under this app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie settings exist only from API 21, so older
        // devices keep the defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons are always hidden; when zoom is enabled, only pinch gestures
        // zoom.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView: the URL is handed to another app with its MIME
        // type, and if none accepts it IntentLauncher.openUrl opens the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String enablePath = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the check below handles.
            enablePath = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }
        // If we have a path provided from an embedded webview or deeplink
        if (enablePath != null && !enablePath.equals("")
                && isInAssetFolder("file:///android_asset/Website434424" + enablePath)) {
            enablePath = "file:///android_asset/Website434424" + enablePath;
            webView.loadUrl(enablePath);
        } else if (savedInstanceState != null) {

            // Restore the state of the WebView
            webView.restoreState(savedInstanceState);
        } else {

            // Load webview with a start page
            webView.loadUrl(getString(R.string.Website434424_webview_content));
        }



        // Loads a content ad into the layout container that holds the WebView screen.
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView back/forward list; onCreate restores it only when no navigation path
        // extra is present.
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
        webView.saveState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page is already loading when the menu is built, the spinner is shown right away
        // instead of waiting for the next onPageStarted.
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    // Methods: Helpers (Private)

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            // Replaces the refresh icon with a progress layout; onPageFinished sets the action
            // view back to null to restore the icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Methods: Activity events

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // The Back key first walks the WebView history; only when there is no page history
            // does the default handling run.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The refresh item is consumed here; any other item is passed to the base class.
        boolean retValue = true;

        switch (item.getItemId()) {

            case R.id.refresh:
                // Reload the web page
                if (webView != null) {
                    // Reloading fires onPageStarted, which sets loading and shows the spinner.
                    webView.reload();
                }
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the requestPermissions calls in ChromeEventClient; other codes go
            // straight to the base class.
            case 1:
                if (geoCallback != null && geoOrigin != null) {
                    // Location is allowed only when results are present and every entry is
                    // granted; an empty result array counts as a denial. Example: [GRANTED,
                    // DENIED] gives false.
                    boolean isAllowed = false;

                    if (grantResults.length > 0) {
                        isAllowed = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                isAllowed = false;
                            }
                        }
                    }
                    // The last argument false tells the WebView not to remember this decision, so
                    // the page will be asked again later.
                    geoCallback.invoke(geoOrigin, isAllowed, false);
                    // Clearing the pending prompt means a later result with code 1 and nothing
                    // pending falls through to the base class.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // No pending geolocation request: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Classes: Embedded

    private final class WebUrlClient extends WebViewClient {

        /**
         * The last URL this client handled or passed to another app; the about:blank branch of
         * handleUrl uses it to replay that navigation.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the load: clears loading, restores the refresh icon and flushes cookies to
            // storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            Website434424.this.startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            boolean overrideLoading;

            // An empty or null URL is consumed without loading, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                overrideLoading = handleUrl(view, Uri.parse(url));
            }
            return overrideLoading;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            boolean overrideLoading;

            // On API 24 and above the request's URI goes to the same handleUrl as the string
            // overload.
            overrideLoading = handleUrl(view, request.getUrl());

            return overrideLoading;
        }

        private boolean handleUrl(final WebView view, final Uri url) {
            // Returning true means this client consumed the URL; only the branches that set false
            // let the WebView load it. The order of checks matters: app links first, then the
            // special schemes, then external opening, then the asset and about:blank cases, then
            // normal loading.
            boolean overrideLoading = true;

            final String protocol = url.getScheme();
            final String uriString = url.toString();

            // Links recognised as app links are launched as intents; a failed launch only shows a
            // toast, and the URL is still recorded.
            if (UriChecks.isAppLink(url)) {
                if(!IntentLauncher.launch(Website434424.this, url)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.toDisplayString(url)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
            } else if ("tel".equals(protocol)) {
                // Each special scheme is rebuilt by IntentUriBuilder with its own flag set and
                // started through startActivityForUri, which shows the given message when no app
                // can take it.
                int flags = IntentUriBuilder.DEFAULT_FLAGS | 0x38;
                startActivityForUri(Intent.ACTION_DIAL, IntentUriBuilder.build(url, flags),
                        R.string.dialer_not_available);
            } else if ("mailto".equals(protocol)) {
                int flags = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;
                startActivityForUri(Intent.ACTION_VIEW, IntentUriBuilder.build(url, flags),
                        R.string.no_email_clients_configured);
            } else if ("geo".equals(protocol)) {
                int flags = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;
                startActivityForUri(Intent.ACTION_VIEW, IntentUriBuilder.build(url, flags),
                        R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(protocol)) {
                int flags = IntentUriBuilder.MARKET_FLAGS | 0x38;
                startActivityForUri(Intent.ACTION_VIEW, IntentUriBuilder.build(url, flags),
                        R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(protocol)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentUriBuilder.build(url), R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    // Non-internal URLs are rebuilt as intent URIs and opened outside; internal
                    // ones are left for the WebView to load.
                    if (!UriChecks.isInternal(url))
                    {
                        // Not an intent URL: build an intent URI and open it externally
                        intentUri = IntentUriBuilder.build(url);
                        intentUrl = intentUri.toString();
                        overrideLoading = true;
                        try {
                            IntentLauncher.openUrl(view.getContext(), intentUrl);
                        } catch (android.content.ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = intentUrl;
                    } else {
                        // Intent URL: let the WebView load it
                        lastUrl = uriString;
                        overrideLoading = false;
                    }
                } catch (Exception e) {
                    // The toast names the most specific URL available: the original for an
                    // internal URL, the built intent URI if building succeeded, otherwise the
                    // original again.
                    if (UriChecks.isInternal(url)) {
                        // This was already an intent URL
                        Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(url))),
                            Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    } else if (intentUri != null) {
                        Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.toDisplayString(intentUri)),
                            Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                    } else {
                        Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.toDisplayString(url)),
                            Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                // This exact asset URL loads in the WebView without changing lastUrl.
                overrideLoading = false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean loadLast = false;
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    loadLast = "andromo".equals(lastUriScheme)
                        || "tel".equals(lastUriScheme)
                        || "mailto".equals(lastUriScheme)
                        || "geo".equals(lastUriScheme)
                        || "market".equals(lastUriScheme)
                        || "vnd.youtube".equals(lastUriScheme);
                }

                // On about:blank, retry the last URL: special schemes go back through
                // handleUrl, anything else is loaded in the WebView.
                if (loadLast) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Any other URL is recorded and loaded in the WebView.
                lastUrl = uriString;
                overrideLoading = false;
            }
            return overrideLoading;
        }

        private boolean startActivityForUri(String action, Uri url, int errorMessage) {
            boolean handled = true;
            // lastUrl is set before launching, so even a failed launch can be replayed by the
            // about:blank branch.
            lastUrl = url.toString();
            try {
                Intent intent = new Intent(action, url);
                startActivity(intent);
            } catch (Exception ex) {
                handled = false;
                // A message id of 0 suppresses the toast; any exception from building or starting
                // the intent counts as not handled.
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(),
                            errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return handled;
        }

    }

    private final class ChromeEventClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated. Example: an estimate of 1,000,000 bytes
            // raises the quota to 2,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions already granted: the page is allowed at once and nothing is
                // stored.
                if (ContextCompat.checkSelfPermission(Website434424.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website434424.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, so the answer can reach the page later from
                    // onRequestPermissionsResult or from the dialog listeners.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // If the system suggests explaining either permission, a yes/no dialog comes
                    // first; otherwise the request goes straight to the system dialog.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            Website434424.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(
                            Website434424.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website434424.this, locationPermissions, 1);
                    } else {
                        String explainMessage = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining in the dialog denies the stored prompt without
                                        // asking the system for permission.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Accepting starts the real permission request, answered
                                        // later in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Website434424.this, locationPermissions, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a choice is treated as a denial.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website434424.this)
                                .setMessage(explainMessage)
                                .setPositiveButton(android.R.string.yes, dialogListener)
                                .setNegativeButton(android.R.string.no, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                // With geolocation disabled, every prompt is answered with a denial and not
                // remembered.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds webView1 and contentAdLayout, which onCreate looks up by
        // id.
        setContentView(R.layout.webview_main);
    }
}
