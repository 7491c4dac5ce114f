/*
 * Hosts a WebView screen that shows bundled HTML pages and hands links the WebView should not load
 * itself to other apps. onCreate configures the WebView and attaches ChromeViewClient, which
 * handles database quota and geolocation prompts, and PageViewClient, which routes links and
 * tracks load progress. It then picks the start page from an intent extra, saved state or a string
 * resource. The activity and PageViewClient share pageLoading and refreshItem, so the refresh item
 * shows a spinner during a load whether the menu or the page comes first. ChromeViewClient stores
 * a pending geolocation callback and origin, which onRequestPermissionsResult or the rationale
 * dialog answers later.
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

public class Html55776 extends AndromoActivity {
    /**
     * Both entries must already be granted before a geolocation prompt is allowed without asking,
     * and the whole array is what gets requested under request code 1.
     */
    private static String[] LOCATION_PERMISSIONS = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until the options menu is created, which is why showRefreshing and onPageFinished
     * check it before touching the action view.
     */
    MenuItem refreshItem;
    /**
     * -1 means no mode chosen yet; onCreate fills it from the theme resource id only in that case.
     */
    int activityMode = -1;
    private int lastIndex = -1;
    /**
     * While false, links whose scheme is not one of the fixed special schemes skip the
     * custom-scheme branch of handleUrl and reach the later branches.
     */
    private boolean handleCustomScheme = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load can still show the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Read both when configuring WebView settings and when a page asks for location; while it is
     * false every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Held from the moment location permission is requested until the answer arrives;
     * onRequestPermissionsResult acts only when both this and pendingGeoOrigin are set, and clears
     * both afterwards.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Invokes a WebView method by reflection if the platform version provides it.
     * If method does not exist, does nothing.
     *
     * @param methodName the name of the WebView method to invoke
     */
    private void invokeWebViewMethod(final String methodName) {
        // getMethod looks up a public no-argument method by name, so the call compiles on any SDK
        // and skips versions lacking it; access and invocation failures are swallowed the same way
        // as a missing method.
        if (webView != null) {
            try {
                //noinspection ConstantConditions
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Shows that we're loading a page
     */
    protected final void showRefreshing() {
        // The menu may not exist yet when a page starts loading; onCreateOptionsMenu repeats this
        // step once it does.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Returns this activity's title to be used for analytics reporting
     *
     * @return this activity's title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Html55776_activity_title));
    }

    /**
     * Returns this activity's type to be used for analytics reporting
     *
     * @return this activity's type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ("HTML Archive");
    }

    /**
     * Indicates whether this activity handles a custom window color
     *
     * @return true to apply custom colors
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Gets the parent activities
     *
     * @return an array containing the names of this activity's parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Indicates that this activity is not a detail activity
     *
     * @return false
     */
    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * Checks whether or not this activity's parent is reachable
     *
     * @return true if parent is reachable
     */
    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    /**
     * Indicates whether this activity's toolbar is enabled
     *
     * @return true if toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * @see Activity#onCreate(Bundle)
     */
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activityMode == -1) {
            // Only filled when still unset, so a value already assigned before onCreate is kept.
            activityMode = ThemeUtils.getThemeResId(this);
        }

        setToolbarTitle(R.string.Html55776_activity_title);

        // Creates the CookieSyncManager instance that onResume, onPause and onPageFinished later
        // fetch with getInstance, so this must run before any of them.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeViewClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes to the app's own databases directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content and third-party cookie settings exist only from Lollipop on, so older
        // versions keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT > 7) {
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom is on, the on-screen buttons are hidden by the next
        // line, and pages lay out on a wide viewport zoomed out to fit the screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is handed to whichever app can view the URL with its MIME type; when
                // none can, IntentLauncher.openUrl is tried with the bare URL instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html55776.this.startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Start page order: a non-empty NAVIGATION_PAGE extra wins, then state saved by
        // onSaveInstanceState, then the default URL from the string resource.
        String page = "";
        Intent intent = getIntent();

        if (intent != null) {
            page = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }

        if ((page == null) || (page.equals(""))) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html55776_webview_content));
            }
        } else {
            String url = "file:///android_asset/Html55776" + page;
            webView.loadUrl(url);
        }

        // The ad is loaded into contentAdLayout after the WebView is set up, so it cannot delay
        // the start page being requested.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * @see Activity#onCreateOptionsMenu(Menu) Activity.onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so showRefreshing and onPageFinished can swap this item's action view between the
        // progress layout and none.
        refreshItem = menu.findItem(R.id.refresh);

        // A page that started before the menu existed found refreshItem null, so its spinner is
        // applied here.
        if (pageLoading) {
            showRefreshing();
        }

        return (super.onCreateOptionsMenu(menu));
    }

    /**
     * @see Activity#onDestroy() Activity.onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * @see Activity#onKeyDown(int, KeyEvent) Activity.onKeyDown(int, KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // The back key first steps back through WebView history; only when there is no earlier
        // page does the default key handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return (handled);
    }

    /**
     * @see Activity#onOptionsItemSelected(MenuItem) Activity.onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case (R.id.refresh): {
                if (webView != null) {
                    // Reloading fires onPageStarted again, which brings the spinner back until
                    // onPageFinished.
                    webView.reload();
                }

                consumed = true;
                break;
            }

            default: {
                consumed = super.onOptionsItemSelected(item);
                break;
            }
        }

        return (consumed);
    }

    /**
     * @see Activity#onPause() Activity.onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView in step with the activity where the platform provides
        // WebView.onPause; onResume undoes both steps.
        invokeWebViewMethod("onPause");
        // Sync is stopped while paused and restarted in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // geolocation
            case (1): {
                // Request code 1 is used only by the location requests below. With no pending
                // callback this case has no break, so control falls into default and the result
                // goes to the superclass.
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    // Granted only when at least one result arrived and each is
                    // PERMISSION_GRANTED: {GRANTED, GRANTED} gives true, {GRANTED, DENIED} gives
                    // false, and an empty array gives false.
                    boolean granted = (grantResults.length > 0);

                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }

                    // The third argument false keeps the WebView from remembering the answer, so
                    // the page will ask again next time; the fields are cleared so a later code-1
                    // result without a prompt goes to the superclass.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * @see Activity#onResume() Activity.onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * @see Activity#onSaveInstanceState(Bundle) Activity.onSaveInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Restored in onCreate only when the intent carries no NAVIGATION_PAGE extra.
        webView.saveState(bundle);
    }

    /**
     * @see Activity#onStart() Activity.onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * @see Activity#onStop() Activity.onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Sets this activity's content view.
     */
    @Override
    protected void setContentView() {
        // The layout must provide webView1 and contentAdLayout, both looked up in onCreate.
        setContentView(R.layout.webview_main);
    }

    private final class ChromeViewClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater) {
            // Grants twice the size the page estimates it needs; an estimate of 5 MB yields a 10
            // MB quota.
            updater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions already held: the page is allowed at once without any dialog.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html55776.this, LOCATION_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html55776.this, LOCATION_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so the dialog listeners or onRequestPermissionsResult can answer the
                    // page after the user decides.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // check whether rationale should be shown for the permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html55776.this, LOCATION_PERMISSIONS[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Html55776.this, LOCATION_PERMISSIONS[1])) {
                        // provide additional rationale to the user. This would happen if the user denied the
                        // request previously, but didn't check the "Don't ask again" checkbox

                        final String prompt = getString(R.string.location_permission_request);

                        // display UI with rationale
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            // Yes starts the system permission request, whose result arrives in
                            // onRequestPermissionsResult; No denies the page right away.
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case (DialogInterface.BUTTON_NEGATIVE): {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }

                                    case (DialogInterface.BUTTON_POSITIVE): {
                                        ActivityCompat.requestPermissions(Html55776.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    }
                                }
                            }
                        };

                        // Dismissing the dialog without pressing a button counts as a denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        (new android.support.v7.app.AlertDialog.Builder(Html55776.this).setMessage(prompt).setPositiveButton(android.R.string.yes, buttonListener).setNegativeButton(android.R.string.no, buttonListener).setOnCancelListener(cancelListener)).create().show();
                    } else {
                        // geolocation permission has not been granted yet. Request it directly.
                        ActivityCompat.requestPermissions(Html55776.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                // With geolocation off, every origin is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageViewClient extends WebViewClient {
        /**
         * Last URL this client handled or let through; the about:blank branch replays it, and
         * startExternalActivity also updates it.
         */
        String lastUrl = "";

        /**
         * Handles URLs that we know the webview cannot
         *
         * @param view view to load content into
         * @param uri the uri to be loaded
         *
         * @return true if the URL was specially handled
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // Returning true tells the WebView not to load the URL; only branches that clear this
            // flag let it load. Branches are tried in order: app links, fixed schemes,
            // custom-scheme handling, then two special URLs and a plain-load default.
            boolean handled = true;
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            String target = null;
            Uri externalUri = null;

            // An app link is launched through IntentLauncher, a toast with its display form
            // appears on failure, and lastUrl is recorded either way.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentLauncher.launch(Html55776.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // Each fixed scheme is rebuilt as an intent URI with its own flag set and sent to
                // an external app; the string id is the toast shown when no app accepts it.
                startExternalActivity(Intent.ACTION_DIAL, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 0x38), R.string.dialer_not_available);
            } else if ("mailto".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentUriBuilder.build(uri, IntentUriBuilder.MARKET_FLAGS | 0x38), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                startExternalActivity(Intent.ACTION_VIEW, IntentUriBuilder.build(uri), R.string.no_app_found_to_open_url);
            } else if (handleCustomScheme) {
                try {
                    // Only non-internal URIs are rebuilt and opened elsewhere; internal ones are
                    // recorded and left for the WebView to load.
                    if (!UriChecks.isInternal(uri)) {
                        externalUri = IntentUriBuilder.build(uri);
                        target = externalUri.toString();

                        try {
                            IntentLauncher.openUrl(view.getContext(), target);
                        } catch (android.content.ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = target;
                    } else {
                        lastUrl = uriString;
                        handled = false;
                    }
                } catch (Exception e) {
                    // The toast names the most specific URI available: the internal one, else the
                    // rebuilt external URI if building got that far, else the original.
                    if (UriChecks.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = target;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                // This exact asset URL loads normally and, unlike the default branch, leaves
                // lastUrl unchanged.
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // about:blank is replaced by the last URL: if that used a listed special scheme,
                // such as a tel: link, it is routed through handleUrl again, otherwise it is
                // loaded into the WebView.
                Uri saved = Uri.parse(lastUrl);
                boolean handleUrl = false;

                if (saved != null) {
                    String savedScheme = saved.getScheme();
                    handleUrl = ("andromo".equals(savedScheme) || "tel".equals(savedScheme) || "mailto".equals(savedScheme) || "geo".equals(savedScheme) || "market".equals(savedScheme) || "vnd.youtube".equals(savedScheme));
                }

                if (handleUrl) {
                    handleUrl(view, saved);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Any other URL is recorded and loaded by the WebView itself.
                lastUrl = uriString;
                handled = false;
            }

            return (handled);
        }

        /**
         * Starts an external activity if possible
         *
         * @param action the action
         * @param uri the URI to pass to the activity
         * @param errorStringId the ID of the error string, or 0 for no message
         *
         * @return true if the action was handled
         */
        private boolean startExternalActivity(String action, Uri uri, int errorStringId) {
            boolean handled = false;
            // Recorded before the attempt so the about:blank branch can replay the link even when
            // no app accepted it.
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                handled = true;
            } catch (Exception e) {
                // An errorStringId of 0 suppresses the toast, leaving only the false return.
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
            }

            return (handled);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the spinner set by onPageStarted and flushes cookies gathered during the
            // load.
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks the load first so a menu created during it also shows the spinner.
            pageLoading = true;
            showRefreshing();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @SuppressWarnings("deprecation")
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return (super.shouldInterceptRequest(view, url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later call this overload; both overloads end in handleUrl, so routing is
            // the same on every version.
            return (handleUrl(view, request.getUrl()));
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled;

            // A null or empty URL is consumed and never loaded, and lastUrl takes that value.
            if ((url != null) && (!url.equals(""))) {
                handled = handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                handled = true;
            }

            return (handled);
        }
    }
}
