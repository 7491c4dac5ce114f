/*
 * Hosts one WebView screen that shows a bundled asset page, a restored session or a default
 * address, and sends link taps either to the WebView or to other apps. NavigationClient decides
 * for each URL whether the WebView loads it or an intent is fired, and it records lastUrl so a
 * blank page can replay the link that led to it. ChromeClient enlarges storage quotas and runs the
 * location permission flow. That flow keeps the WebView's callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it. Page start and finish events set
 * the loading flag and the refresh item's progress view, and lifecycle methods pause, resume and
 * save the WebView together with cookie syncing.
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website434430 extends AndromoActivity {
    WebView webView;
    int pageIndex = -1;
    MenuItem refreshItem;
    
    private int refreshIndex = -1;
    /**
     * When true, links that UriChecks does not treat as internal are handed to an outside app
     * instead of loading here; this is checked only after the special schemes.
     */
    private boolean externalLinks = false;
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether location prompts reach
     * the permission flow; while false, every page request for location is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds five zoom-related WebView settings in onCreate, so turning it off disables pinch zoom,
     * overview mode and the wide viewport together.
     */
    private boolean zoomEnabled = true;

    /**
     * Both permissions are requested together under request code 1, and onRequestPermissionsResult
     * grants location only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Holds the WebView's answer callback between the prompt and the permission result; null means
     * no request is waiting.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    
    /**
     * Routes every navigation through handleUrl and keeps the last routed URL, which the
     * about:blank branch uses to repeat that navigation.
     */
    private final class NavigationClient extends WebViewClient {

        // Last URL seen by the navigation handler
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView loads nothing, and it is stored as
            // lastUrl.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
        
        /**
         * Request-based overload used on API 24 and later; it uses the same routing as the string
         * overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * Returns true when the WebView must not load the URL itself and false to let it load. The
         * branches are tested in order, so a tel, mailto, geo, market or vnd.youtube link always
         * becomes an intent, even when externalLinks is true.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean overridden = true;
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                String urlForDialog = null;

                // If the launch fails, a toast shows the link in display form; lastUrl is updated
                // whether or not the launch succeeded.
                if (!IntentLauncher.launch(Website434430.this, uri)) {
                    urlForDialog = UriChecks.toDisplayString(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, urlForDialog), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();

            } else if ("tel".equals(scheme)) {
                // The extra flags are OR-ed onto the builder's default flags before the URI is
                // rebuilt; ACTION_DIAL opens the dialer with the number filled in but does not
                // place the call.
                int flags = IntentUriBuilder.DEFAULT_FLAGS | 0x38;
                uri = IntentUriBuilder.build(uri, flags);
                startActivityForUri(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);

            } else if ("mailto".equals(scheme)) {
                int flags = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;
                uri = IntentUriBuilder.build(uri, flags);
                startActivityForUri(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);

            } else if ("geo".equals(scheme)) {
                int flags = IntentUriBuilder.DEFAULT_FLAGS | 8 | 0x20;
                uri = IntentUriBuilder.build(uri, flags);
                startActivityForUri(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                
            } else if ("market".equals(scheme)) {
                // Market links start from MARKET_FLAGS rather than DEFAULT_FLAGS before the extra
                // bits are added.
                int flags = IntentUriBuilder.MARKET_FLAGS | 0x38;
                uri = IntentUriBuilder.build(uri, flags);
                startActivityForUri(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);

            } else if ("vnd.youtube".equals(scheme)) {
                uri = IntentUriBuilder.build(uri);
                startActivityForUri(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                
            } else if (externalLinks) {
                // Open external links in an ACTION_VIEW intent in a browser
                Uri bareUri = null;
                String urlString = null;

                try {
                    // Only links outside the app leave the WebView; internal ones fall through to
                    // normal loading with overridden set to false.
                    if (!UriChecks.isInternal(uri)) {
                        bareUri = IntentUriBuilder.build(uri);
                        urlString = bareUri.toString();

                        try {
                            // A missing handler is caught here and only shows a toast, so lastUrl
                            // is still set below; any other exception goes to the outer catch.
                            IntentLauncher.openUrl(view.getContext(), urlString);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = urlString;
                        
                    } else {
                        // Use default handling
                        lastUrl = url;
                        overridden = false;
                    }

                } catch (Exception e) {
                    // The toast text depends on how far the try got: the formatted internal URI,
                    // the rebuilt URI if it was built, or else the original URI.
                    String urlForDialog = null;
                    
                    if (UriChecks.isInternal(uri)) {
                        urlForDialog = UriChecks.formatForDisplay(UriChecks.toDisplayString(uri));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, urlForDialog), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (bareUri != null) {
                        urlForDialog = UriChecks.toDisplayString(bareUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, urlForDialog), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else {
                        urlForDialog = UriChecks.toDisplayString(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, urlForDialog), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
                
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // This asset URL is loaded normally and, unlike the default branch, does not
                // change lastUrl.
                overridden = false;
                
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Replay the last URL that led to a blank page

                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    String scheme1 = uri.getScheme();
                    boolean recognizedScheme = false;
                    
                    // If the URL before the blank page used one of the listed schemes, handleUrl
                    // runs again so its intent fires again; otherwise the WebView reloads that
                    // URL. For example, a lastUrl of "tel:123" redials, while an http lastUrl is
                    // simply loaded again.
                    if ("andromo".equals(scheme1)
                            || "tel".equals(scheme1) || "mailto".equals(scheme1)
                            || "geo".equals(scheme1) || "market".equals(scheme1)
                            || "vnd.youtube".equals(scheme1)) {
                        recognizedScheme = true;
                    } else {
                        recognizedScheme = false;
                    }
                    
                    if (recognizedScheme) {
                        // The recursive result is ignored, so this branch still reports the blank
                        // page as overridden.
                        handleUrl(view, uri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    
                } else {
                    view.loadUrl(lastUrl);
                }
                
            } else {
                // Use default handling
                lastUrl = url;
                overridden = false;
            }
            
            return overridden;
        }

        /**
         * Sets lastUrl before trying the intent, so it changes even when no app can handle it. Any
         * exception counts as failure, and a failureTextId of 0 suppresses the toast.
         */
        private boolean startActivityForUri(String action, Uri uri, int failureTextId) {
            boolean success = false;
            
            lastUrl = uri.toString();
            
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                success = true;
            } catch (Exception anfe) {
                if (failureTextId != 0) {
                    Toast.makeText(getApplicationContext(), failureTextId, Toast.LENGTH_SHORT).show();
                }
            }
            
            return success;
        }
    
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the busy state and removes the progress view from the refresh item, then
            // flushes cookies so the finished page's cookies are saved.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Sets loading before the animation call so that a menu created later
            // (onCreateOptionsMenu) can restart the spinner.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate; for example, an estimatedSize of 3,000,000 bytes
            // raises the quota to 6,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With location enabled, the result depends on both runtime permissions: if both are
            // held, access is allowed at once; otherwise the system is asked first, with or
            // without an explanation dialog.
            if (geolocationEnabled) {
                // Request the location permissions the first time a script asks for the location.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website434430.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        || (android.support.v4.content.ContextCompat.checkSelfPermission(Website434430.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                    // Save the callback until the permission result arrives
                    pendingGeoCallback = callback;
                    // Saved so the asynchronous permission result can answer this same origin
                    // later.
                    pendingGeoOrigin = origin;
                    
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website434430.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website434430.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // The rationale dialog appears only when the system says an explanation is
                        // warranted, usually after an earlier refusal.
                        final String message = getString(R.string.location_permission_request);

                       // Ask via dialog
                       DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               switch (which) {
                                   case DialogInterface.BUTTON_POSITIVE:
                                       // Only a "yes" leads to the system request; its answer
                                       // arrives in onRequestPermissionsResult under code 1.
                                       ActivityCompat.requestPermissions(Website434430.this, locationPermissions, 1);
                                       break;

                                   case DialogInterface.BUTTON_NEGATIVE:
                                       // A "no" or a cancelled dialog refuses location for this
                                       // origin without remembering the choice; the pending fields
                                       // are not cleared here.
                                       pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                       break;
                               }
                           }
                       };

                       DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                               pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                           }
                       };

                       android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website434430.this);
                       builder.setMessage(message).setPositiveButton(android.R.string.yes, dialogClickListener).setNegativeButton(android.R.string.no, dialogClickListener).setOnCancelListener(cancelListener).create().show();

                        // No explanation needed, we can request the permission.
                    } else {
                        // No explanation is needed, so the permissions are requested directly and
                        // answered later through code 1.
                        ActivityCompat.requestPermissions(Website434430.this, locationPermissions, 1);
                    }
                } else {
                    // Both permissions are already held, so location is allowed without retaining
                    // the decision in the WebView.
                    callback.invoke(origin, true, false);
                }

            } else {
              // Location is turned off for this screen, so every origin is refused.
              callback.invoke(origin, false, false);

            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is handled here only while a callback is pending; otherwise control falls through
        // to the default case and the base class.
        switch (requestCode) {
            case 1: {
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    boolean granted = true;
                    // An empty result array, as when the request is interrupted, counts as denied;
                    // for example, results of [GRANTED, DENIED] also give false.
                    if (grantResults.length > 0) {
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    } else {
                        granted = false;
                    }
                    
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    // Cleared so a later result without a new prompt is passed to the base class
                    // instead of answering a stale callback.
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
     * A single instance shared by all instances of this screen, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Calls a public no-argument WebView method by name through reflection. If the method is
     * missing or the call throws, the exception is swallowed and nothing happens.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
                
            } catch (NoSuchMethodException nsme) {
                
            } catch (IllegalAccessException nsme) {
                
            } catch (InvocationTargetException nsme) {
                
            }
        }
    }
    
    /**
     * Replaces the refresh item's view with the progress layout; before the menu exists this does
     * nothing, and onCreateOptionsMenu repeats the call if loading is still true.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website434430_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Status bar color not updated for webview pages
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string resource array rather than being hard-coded.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed unchanged to the shared checker, which decides whether
        // the up navigation target can be reached.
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
        setToolbarTitle(R.string.Website434430_activity_title);
        
        // Must run before any CookieSyncManager.getInstance() call in onPageFinished, onPause or
        // onResume.
        CookieSyncManager.createInstance(this);
        
        // The view comes from the layout set in setContentView, which loads R.layout.webview_main.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        
        // Set for HTML5 APIs
        if (geolocationEnabled) {
            // The WebView setting is applied only when the field is true; the prompt handler
            // checks the same field.
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Set up navigation handler
        webView.setWebViewClient(new NavigationClient());
        
        // Set for HTML5 APIs
        webView.getSettings().setJavaScriptEnabled(true);
        // Together with JavaScript and DOM storage, these settings let pages open windows and use
        // web databases stored under the app package's databases directory.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed content mode and the third-party cookie switch exist only from API 21, so they
        // are guarded by a version check.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Handle mixed content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom settings; the on-screen zoom controls stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom gestures follow zoomEnabled, but the on-screen zoom buttons are always
        // off.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Allow downloading files.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are offered to an app that can view that MIME type; if none exists,
                // the URL is opened through IntentLauncher instead.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Get page index
        String pageIndex = "";
        // This String local shadows the int field of the same name; only the local is read here.
        Intent intent = getIntent();
        if (intent != null) {
            pageIndex = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE");
        }

        // Load page from Assets
        if ((pageIndex != null) && !pageIndex.equals("")) {
            String pageUrl = "file:///android_asset/Website434430" + pageIndex;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            // With no extra, a recreated activity restores its history from the state written by
            // onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        } else {
            // On a fresh start the address comes from a string resource.
            webView.loadUrl(getString(R.string.Website434430_webview_content));
        }

        // Load ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page start and finish events can change the item's action view.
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
        boolean eventConsumed = false;
        
        // The back key walks the WebView history first; only when there is nothing to go back to
        // does the base class handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            eventConsumed = true;
        }

        if (!eventConsumed) {
            eventConsumed = super.onKeyDown(keyCode, event);
        }

        return eventConsumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // Reloading fires onPageStarted, which shows the progress view again.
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
        // The WebView is paused and cookie syncing stops while the screen is not in the
        // foreground; onResume reverses both.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The base state is saved first, then the WebView adds its history, which onCreate
        // restores when no page extra is given.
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
        
        // This is the layout that defines the webView1 and contentAdLayout views used in onCreate.
        setContentView(R.layout.webview_main);
    }

}
